/*
 * Drives the goods screens end to end on Robolectric: the goods list fragment hosted by GoodsHost,
 * the add and edit goods screens, and the category list with its add and edit screens. openList
 * logs in as a seller and hosts the list. openAdd and openTypeList click through to the next
 * screen, take its started intent from the shadow and build it. Each screen's result code is then
 * passed back by hand with receiveResult, and that is what triggers every reload here.
 * openTypeList stores its intent in typeListIntent, so it must run before a test hands the
 * category list's result back. Pictures come from pickPicture, which plays the album and crop
 * screens by writing files where the intents ask.
 */
package com.talnolia.client.android.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.ui.AddCommodityActivity;
import com.talnolia.client.android.seller.ui.AddCommodityTypeActivity;
import com.talnolia.client.android.seller.ui.CommodityListFragment;
import com.talnolia.client.android.seller.ui.CommodityTypeListActivity;
import com.talnolia.client.android.seller.ui.EditCommodityActivity;
import com.talnolia.client.android.seller.ui.EditCommodityTypeActivity;
import com.talnolia.client.android.seller.ui.LoginActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoodsTest extends SellerTestBase {

	/**
	 * The text colour a chosen category row must have. The other rows are asserted to be
	 * 0xFF5E5E5E.
	 */
	private static final int HIGHLIGHT = 0xFFF15B54;
	/**
	 * Set by openTypeList and used later to hand the category list's result back to the add
	 * screen.
	 */
	private Intent typeListIntent;

	/**
	 * The first category loads 2 goods. Choosing the second shows 1 and moves the highlight. The
	 * price dialog then saves 8 and 7, and an empty third category shows the tip.
	 */
	@Test
	public void goodsListShowsCategoriesSwitchesAndChangesPrice() throws Exception {
		GoodsHost host = openList();
		ListView left = host.findViewById(R.id.leftTypeListView);
		ListView right = host.findViewById(R.id.rightGoodsListView);
		await(() -> right.getAdapter().getCount() == 2);
		assertEquals("饮料", text(left, 0, R.id.goodsTypeName));
		assertEquals(HIGHLIGHT, color(left, 0));
		left.performItemClick(row(left, 1), 1, 1);
		await(() -> right.getAdapter().getCount() == 1);
		assertEquals("原味薯片", text(right, 0, R.id.goodsName));
		assertEquals(HIGHLIGHT, color(left, 1));
		assertEquals(0xFF5E5E5E, color(left, 0));
		row(right, 0).findViewById(R.id.changePriceBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.originNewPrice)).setText("8");
		((TextView) dialog.findViewById(R.id.memberNewPrice)).setText("7");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The list shows the member price with its unit. The server stores both prices with two
		// decimals, so "7" becomes "7.00".
		await(() -> "7元/袋".equals(text(right, 0, R.id.memberGoodsPrice)));
		assertEquals("7.00", server.getGoods("203").getString("tuangou_price"));
		assertEquals("8.00", server.getGoods("203").getString("original_price"));
		left.performItemClick(row(left, 2), 2, 2);
		TextView tip = host.findViewById(R.id.noGoodsTip);
		// For a category with no goods, the tip replaces the list rather than showing an empty
		// list.
		await(() -> shown(tip) && !shown(right));
		assertEquals("没有该分类的商品信息", tip.getText().toString());
	}

	@Test
	public void priceDialogRefusesAnEmptyOriginalOrMemberPrice() throws Exception {
		GoodsHost host = openList();
		ListView right = host.findViewById(R.id.rightGoodsListView);
		await(() -> right.getAdapter().getCount() == 2);
		// Each entry holds the original price, the member price and the toast the empty one must
		// cause.
		String[][] tries = { { "", "1", "请输入新的原价" }, { "3", "", "请输入新的会员价" } };
		for (String[] t : tries) {
			row(right, 0).findViewById(R.id.changePriceBtn).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((TextView) dialog.findViewById(R.id.originNewPrice)).setText(t[0]);
			((TextView) dialog.findViewById(R.id.memberNewPrice)).setText(t[1]);
			clickDialog(AlertDialog.BUTTON_POSITIVE);
			assertEquals(t[2], ShadowToast.getTextOfLatestToast());
			// a post would have opened the loading dialog
			assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		}
		// Nothing was posted: the server price and the shown member price are still the seeded
		// ones.
		assertEquals("2.50", server.getGoods("201").getString("original_price"));
		assertEquals("2.00元/瓶", text(right, 0, R.id.memberGoodsPrice));
	}

	@Test
	public void addGoodsWithPickedPictureReturnsAndListReloads() throws Exception {
		GoodsHost host = openList();
		Intent addIntent = openAdd(host);
		AddCommodityActivity add = Robolectric.buildActivity(AddCommodityActivity.class, addIntent).setup().get();
		Spinner types = add.findViewById(R.id.goodsTypeSpinner);
		Spinner promotions = add.findViewById(R.id.promotionSpinner);
		// Both spinners must be filled, with 3 categories and 3 promotions, before the form is
		// used.
		await(() -> types.getCount() == 3 && promotions.getCount() == 3);
		File cropped = pickPicture(add, false);
		assertTrue(shown(add.findViewById(R.id.goodsPic)));
		// The crop wrote a picture 2000 pixels wide, yet the file now decodes at 1000, so the
		// screen rewrote it scaled down in place.
		assertEquals(1000, BitmapFactory.decodeStream(new FileInputStream(cropped)).getWidth());
		add.findViewById(R.id.uploadBtn).performClick();
		ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.progressBar);
		await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// The upload dialog's bar must have passed 90 by the time success is shown.
		assertTrue(progress.getProgress() > 90);
		((TextView) add.findViewById(R.id.goodsName)).setText("苏打水");
		((TextView) add.findViewById(R.id.originalPrice)).setText("4");
		((TextView) add.findViewById(R.id.tuangouPrice)).setText("3.5");
		((TextView) add.findViewById(R.id.goodsUnit)).setText("瓶");
		// Promotion index 1 is stored as ZK95. The category stays at the first one, 101.
		promotions.setSelection(1);
		add.findViewById(R.id.btnReport).performClick();
		await(add::isFinishing);
		assertEquals(Constant.RESU_NEED_REFRESH_GOODS_LIST, shadowOf(add).getResultCode());
		JSONObject goods = server.findGoods("苏打水");
		assertEquals("101", goods.getString("commodity_type"));
		assertEquals("ZK95", goods.getString("promotion_property"));
		// The stored attachment is byte for byte the scaled file, so what was uploaded is the
		// rewritten picture.
		assertTrue(Arrays.equals(Files.readAllBytes(cropped.toPath()), server.getAttachment(goods.getString("imgsbox_add_ids"))));
		// Passing the result to the list reloads the chosen category, which now holds 3 goods.
		shadowOf(host).receiveResult(addIntent, Constant.RESU_NEED_REFRESH_GOODS_LIST, null);
		ListView right = host.findViewById(R.id.rightGoodsListView);
		await(() -> right.getAdapter().getCount() == 3);
	}

	@Test
	public void addFormChecksInOrderAndRefusesAPictureOver800K() throws Exception {
		AddCommodityActivity add = Robolectric.buildActivity(AddCommodityActivity.class, openAdd(openList())).setup().get();
		await(() -> ((Spinner) add.findViewById(R.id.goodsTypeSpinner)).getCount() == 3);
		int[] fields = { R.id.goodsName, R.id.originalPrice, R.id.tuangouPrice, R.id.goodsUnit };
		String[] tips = { "请填写商品标题", "请填写商品原价", "请填写商品会员价", "请填写商品计量单位", "请选择商品图片" };
		for (int i = 0; i < tips.length; i++) {
			add.findViewById(R.id.btnReport).performClick();
			assertEquals(tips[i], ShadowToast.getTextOfLatestToast());
			if (i < fields.length) {
				((TextView) add.findViewById(fields[i])).setText("1");
			}
		}
		// A noisy 2000 by 2000 crop is too large: the file is deleted and no preview is shown.
		File cropped = pickPicture(add, true);
		assertEquals("您截取的图片大小超出了限制(800K),请重新截图", ShadowToast.getTextOfLatestToast());
		assertFalse(cropped.exists() || shown(add.findViewById(R.id.goodsPic)));
		// A picture that is picked but not uploaded fails the upload check instead.
		pickPicture(add, false);
		add.findViewById(R.id.btnReport).performClick();
		assertEquals("请上传商品图片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editGoodsTakesPictureAndPostsSellWayWithOnePrice() throws Exception {
		GoodsHost host = openList();
		ListView left = host.findViewById(R.id.leftTypeListView);
		ListView right = host.findViewById(R.id.rightGoodsListView);
		await(() -> right.getAdapter().getCount() == 2);
		left.performItemClick(row(left, 1), 1, 1);
		await(() -> right.getAdapter().getCount() == 1);
		row(right, 0).findViewById(R.id.editBtn).performClick();
		Intent editIntent = shadowOf(host).getNextStartedActivity();
		EditCommodityActivity edit = Robolectric.buildActivity(EditCommodityActivity.class, editIntent).setup().get();
		Spinner types = edit.findViewById(R.id.goodsTypeSpinner);
		await(() -> types.getCount() == 3);
		// The positive button of the source dialog chooses the camera, and the negative one (in
		// pickPicture) chooses the album.
		edit.findViewById(R.id.picChooseBtn).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera's output path gets an 800 by 480 picture, as a camera would write, before its
		// result arrives.
		picture(new File(photo.getPath()), 800, 480, false);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(edit).getNextStartedActivity();
		// The crop screen is started after the camera, and a 500 by 300 picture is written to its
		// output.
		File cropped = picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 500, 300, false);
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(shown(edit.findViewById(R.id.goodsPic)));
		edit.findViewById(R.id.uploadBtn).performClick();
		await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) edit.findViewById(R.id.goodsName)).setText("海苔");
		// Category index 1 is stored as 102. Sell way index 2 is stored as INOUT.
		types.setSelection(1);
		((TextView) edit.findViewById(R.id.originalPrice)).setText("9.9");
		((TextView) edit.findViewById(R.id.goodsUnit)).setText("包");
		((Spinner) edit.findViewById(R.id.sellWaySpinner)).setSelection(2);
		edit.findViewById(R.id.btnReport).performClick();
		await(edit::isFinishing);
		assertEquals(Constant.RESU_NEED_REFRESH_GOODS_LIST, shadowOf(edit).getResultCode());
		JSONObject goods = server.findGoods("海苔");
		assertEquals("102", goods.getString("commodity_type"));
		assertEquals("INOUT", goods.getString("sell_way"));
		// Only the original price was typed, and the member price is saved equal to it, both as
		// "9.90".
		assertEquals("9.90", goods.getString("tuangou_price"));
		assertEquals("9.90", goods.getString("original_price"));
		assertTrue(Arrays.equals(Files.readAllBytes(cropped.toPath()), server.getAttachment(goods.getString("imgsbox_add_ids"))));
		// the list started the edit screen for its result, so saving reloads the chosen category
		shadowOf(host).receiveResult(editIntent, Constant.RESU_NEED_REFRESH_GOODS_LIST, null);
		// The reloaded second category now holds the edited goods as its second row.
		await(() -> right.getAdapter().getCount() == 2);
		assertEquals("海苔", text(right, 1, R.id.goodsName));
	}

	/**
	 * Adds a category, deletes one, then backs out of each screen. Each back sets a result that
	 * makes the caller reload: the add screen's spinner, then the list's categories.
	 */
	@Test
	public void typeListAddsAndDeletesAndEveryCallerReloads() throws Exception {
		GoodsHost host = openList();
		Intent addIntent = openAdd(host);
		AddCommodityActivity add = Robolectric.buildActivity(AddCommodityActivity.class, addIntent).setup().get();
		Spinner types = add.findViewById(R.id.goodsTypeSpinner);
		await(() -> types.getCount() == 3);
		CommodityTypeListActivity list = openTypeList(add);
		ListView rows = list.findViewById(R.id.goodsTypeList);
		assertEquals("零食", text(rows, 1, R.id.typeName));
		// Rows show the sell way as text: the second category is out-of-store only, the first both
		// ways.
		assertEquals("仅店外", text(rows, 1, R.id.sellWayName));
		assertEquals("店内&店外", text(rows, 0, R.id.sellWayName));
		list.findViewById(R.id.btnAdd).performClick();
		Intent typeAddIntent = shadowOf(list).getNextStartedActivity();
		AddCommodityTypeActivity typeAdd = Robolectric.buildActivity(AddCommodityTypeActivity.class, typeAddIntent).setup().get();
		typeAdd.findViewById(R.id.btnSave).performClick();
		// Saving a new category with no name is refused.
		assertEquals("请填写分类名称", ShadowToast.getTextOfLatestToast());
		((TextView) typeAdd.findViewById(R.id.typeName)).setText("冻品");
		((TextView) typeAdd.findViewById(R.id.typeOrder)).setText("4");
		((Spinner) typeAdd.findViewById(R.id.sellWaySpinner)).setSelection(1);
		typeAdd.findViewById(R.id.btnSave).performClick();
		await(typeAdd::isFinishing);
		assertEquals(Constant.RESU_ADD_GOODS_TYPE_SUCC, shadowOf(typeAdd).getResultCode());
		// Sell way index 1 is stored as OUT.
		assertEquals("OUT", server.findCommodityType("冻品").getString("sell_way"));
		shadowOf(list).receiveResult(typeAddIntent, Constant.RESU_ADD_GOODS_TYPE_SUCC, null);
		await(() -> rows.getAdapter().getCount() == 4 && shown(rows));
		// Deleting the third row (日用品) moves the new category up to position 2.
		row(rows, 2).findViewById(R.id.deleteTypeBtn).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		await(() -> rows.getAdapter().getCount() == 3 && shown(rows));
		assertNull(server.findCommodityType("日用品"));
		assertEquals("冻品", text(rows, 2, R.id.typeName));
		back(list);
		// Backing out of the category list always reports RESU_NEED_REFRESH here, after the adds
		// and deletes above.
		assertEquals(Constant.RESU_NEED_REFRESH, shadowOf(list).getResultCode());
		shadowOf(add).receiveResult(typeListIntent, Constant.RESU_NEED_REFRESH, null);
		// Handing that result to the add screen reloads its spinner, which now has the new
		// category at position 2.
		await(() -> "冻品".equals(types.getItemAtPosition(2)));
		back(add);
		// Backing out of the add screen asks the list to reload everything, categories included.
		assertEquals(Constant.RESU_NEED_REFRESH_GOODS_LIST_ALL, shadowOf(add).getResultCode());
		shadowOf(host).receiveResult(addIntent, Constant.RESU_NEED_REFRESH_GOODS_LIST_ALL, null);
		ListView left = host.findViewById(R.id.leftTypeListView);
		await(() -> left.getAdapter().getCount() == 3 && "冻品".equals(text(left, 2, R.id.goodsTypeName)));
	}

	/**
	 * The edit screen opens filled from the row, refuses an empty name, and saves by the row's
	 * type_id.
	 */
	@Test
	public void editTypeShowsItsValuesRefusesEmptyNameAndSavesById() throws Exception {
		AddCommodityActivity add = Robolectric.buildActivity(AddCommodityActivity.class, openAdd(openList())).setup().get();
		CommodityTypeListActivity list = openTypeList(add);
		ListView rows = list.findViewById(R.id.goodsTypeList);
		row(rows, 1).findViewById(R.id.changeOrderBtn).performClick();
		Intent editIntent = shadowOf(list).getNextStartedActivity();
		EditCommodityTypeActivity edit = Robolectric.buildActivity(EditCommodityTypeActivity.class, editIntent).setup().get();
		TextView name = edit.findViewById(R.id.typeName);
		Spinner sellWay = edit.findViewById(R.id.sellWaySpinner);
		assertEquals("零食", name.getText().toString());
		assertEquals("2", ((TextView) edit.findViewById(R.id.typeOrder)).getText().toString());
		// Index 1 of the sell way spinner matches the second category's out-of-store sell way.
		assertEquals(1, sellWay.getSelectedItemPosition());
		name.setText("");
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("请填写分类名称", ShadowToast.getTextOfLatestToast());
		name.setText("膨化食品");
		sellWay.setSelection(2);
		edit.findViewById(R.id.btnSave).performClick();
		await(edit::isFinishing);
		assertEquals(Constant.RESU_ADD_GOODS_TYPE_SUCC, shadowOf(edit).getResultCode());
		JSONObject type = server.findCommodityType("膨化食品");
		// The renamed category keeps id 102, so the edit updated the row rather than adding one.
		assertEquals("102", type.getString("type_id"));
		assertEquals("INOUT", type.getString("sell_way"));
		shadowOf(list).receiveResult(editIntent, Constant.RESU_ADD_GOODS_TYPE_SUCC, null);
		await(() -> "膨化食品".equals(text(rows, 1, R.id.typeName)) && shown(rows));
		assertEquals("店内&店外", text(rows, 1, R.id.sellWayName));
	}

	/**
	 * The server drops the summary of category 103 before the reload.
	 */
	@Test
	public void typeRowsReadBeforeARowLackingAFieldAreShownFresh() throws Exception {
		GoodsHost host = openList();
		Intent addIntent = openAdd(host);
		AddCommodityActivity add = Robolectric.buildActivity(AddCommodityActivity.class, addIntent).setup().get();
		CommodityTypeListActivity list = openTypeList(add);
		ListView rows = list.findViewById(R.id.goodsTypeList);
		// from now on the server sends 日用品 without its summary
		server.setField("commodityTypes", "type_id", "103", "type_summary", null);
		row(rows, 1).findViewById(R.id.changeOrderBtn).performClick();
		Intent editIntent = shadowOf(list).getNextStartedActivity();
		EditCommodityTypeActivity edit = Robolectric.buildActivity(EditCommodityTypeActivity.class, editIntent).setup().get();
		((TextView) edit.findViewById(R.id.typeName)).setText("膨化食品");
		edit.findViewById(R.id.btnSave).performClick();
		await(edit::isFinishing);
		shadowOf(list).receiveResult(editIntent, Constant.RESU_ADD_GOODS_TYPE_SUCC, null);
		await(() -> shown(rows));
		// The reload reports the missing field through a toast with the exception's message.
		assertEquals("org.json.JSONException: No value for type_summary", ShadowToast.getTextOfLatestToast());
		// Rows read before the bad one show fresh values, so the renamed second row shows its new
		// name.
		assertEquals("膨化食品", shownText(rows, 1, R.id.typeName));
		back(list);
		shadowOf(add).receiveResult(typeListIntent, Constant.RESU_NEED_REFRESH, null);
		back(add);
		shadowOf(host).receiveResult(addIntent, Constant.RESU_NEED_REFRESH_GOODS_LIST_ALL, null);
		ListView left = host.findViewById(R.id.leftTypeListView);
		// The goods list's categories end with the same two rows, the second renamed.
		await(() -> left.getChildCount() == 2 && "膨化食品".equals(shownText(left, 1, R.id.goodsTypeName)));
	}

	/**
	 * A picture picked again after its upload needs a new upload, on both the add and the edit
	 * screen.
	 */
	@Test
	public void aPictureChosenAgainMustBeUploadedAgainBeforeSaving() throws Exception {
		AddCommodityActivity add = Robolectric.buildActivity(AddCommodityActivity.class, openAdd(openList())).setup().get();
		await(() -> ((Spinner) add.findViewById(R.id.goodsTypeSpinner)).getCount() == 3);
		pickPicture(add, false);
		add.findViewById(R.id.uploadBtn).performClick();
		await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		pickPicture(add, false);
		for (int id : new int[] { R.id.goodsName, R.id.originalPrice, R.id.tuangouPrice, R.id.goodsUnit }) {
			((TextView) add.findViewById(id)).setText("1");
		}
		add.findViewById(R.id.btnReport).performClick();
		assertEquals("请上传商品图片", ShadowToast.getTextOfLatestToast());

		// The edit screen is built here without an intent.
		EditCommodityActivity edit = Robolectric.buildActivity(EditCommodityActivity.class).setup().get();
		await(() -> ((Spinner) edit.findViewById(R.id.goodsTypeSpinner)).getCount() == 3);
		pickPicture(edit, false);
		edit.findViewById(R.id.uploadBtn).performClick();
		await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		pickPicture(edit, false);
		for (int id : new int[] { R.id.goodsName, R.id.originalPrice, R.id.goodsUnit }) {
			((TextView) edit.findViewById(id)).setText("1");
		}
		edit.findViewById(R.id.btnReport).performClick();
		assertEquals("请上传商品图片", ShadowToast.getTextOfLatestToast());
		// Neither screen saved anything under the name "1".
		assertNull(server.findGoods("1"));
	}

	/** The text of a row as the list shows it (not as the adapter would bind it anew). */
	private static String shownText(ListView list, int position, int id) {
		// getChildAt counts on-screen children, so this equals the adapter position only while the
		// list is scrolled to its top.
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private Intent openAdd(GoodsHost host) {
		// The add button is pressed only after the list has loaded goods.
		await(() -> ((ListView) host.findViewById(R.id.rightGoodsListView)).getAdapter().getCount() > 0);
		host.findViewById(R.id.btnAddGoods).performClick();
		return shadowOf(host).getNextStartedActivity();
	}

	private CommodityTypeListActivity openTypeList(AddCommodityActivity add) {
		add.findViewById(R.id.goodsTypeManageBtn).performClick();
		// Stored for the later hand-back of the category list's result to this add screen.
		typeListIntent = shadowOf(add).getNextStartedActivity();
		CommodityTypeListActivity list = Robolectric.buildActivity(CommodityTypeListActivity.class, typeListIntent).setup().get();
		ListView rows = list.findViewById(R.id.goodsTypeList);
		// The seeded data has three categories. The list must be visible before rows are read.
		await(() -> rows.getAdapter().getCount() == 3 && shown(rows));
		return list;
	}

	private static void back(Activity activity) {
		// Only a key-down is sent. The assertion checks that it alone finishes the screen.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	/** Picks a picture from the album and crops it to 2000 x 2000, as the album and crop screens would. */
	private File pickPicture(Activity screen, boolean noise) throws Exception {
		// The negative button of the source dialog chooses the album. The album request must be an
		// ACTION_OPEN_DOCUMENT.
		screen.findViewById(R.id.picChooseBtn).performClick();
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		File picked = picture(new File(app.getCacheDir(), "picked.jpg"), 200, 200, false);
		// The album result returns a 200 by 200 file, and the crop must be started on that same
		// file.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(screen).getNextStartedActivity();
		assertEquals(Uri.fromFile(picked), crop.getData());
		// With noise true the crop file is large enough for the over-800K refusal tested above.
		File cropped = picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 2000, 2000, noise);
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
		return cropped;
	}

	private GoodsHost openList() {
		// Each list test starts from a seller login, so the list loads that seller's goods.
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "seller", "123456");
		Intent intent = new Intent(app, GoodsHost.class).putExtra("fragment", CommodityListFragment.class.getName());
		return Robolectric.buildActivity(GoodsHost.class, intent).setup().get();
	}



	private static int color(ListView list, int position) {
		// Reads the category name's current text colour, which marks the chosen row.
		return ((TextView) row(list, position).findViewById(R.id.goodsTypeName)).getCurrentTextColor();
	}

}
