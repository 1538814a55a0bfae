package com.talnolia.client.android.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnolia.client.android.seller.databse.UserInfoDao;
import com.talnolia.client.android.seller.domain.RongLocalUser;
import com.talnolia.client.android.seller.service.JavaScriptinterface;
import com.talnolia.client.android.seller.service.ObtainNewOrderService;
import com.talnolia.client.android.seller.ui.ConversationActivity;
import com.talnolia.client.android.seller.ui.ConversationListActivity;
import com.talnolia.client.android.seller.ui.MainActivity;
import com.talnolia.client.android.seller.ui.PhotoActivity;
import com.talnolia.client.android.seller.ui.SOSOLocationActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends SellerTestBase {

	private static final Conversation.ConversationType PRIVATE = Conversation.ConversationType.PRIVATE;

	@Test
	public void incomingMessageRaisesBadgeVibratesAndFetchesUnknownSender() {
		MainActivity main = connected();
		TextView badge = main.findViewById(R.id.unread_talks_number);
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// The badge is hidden and the vibrator idle before any message, so the later checks show
		// that the single incoming message caused both.
		assertFalse(shown(badge) || shadowOf(vibrator).isVibrating());
		RongIMClient.receiveMessage(PRIVATE, "2001", TextMessage.obtain("在吗"));
		await(() -> shown(badge) && "1".equals(badge.getText().toString()));
		assertTrue(shadowOf(vibrator).isVibrating());
		// The unknown sender's name has to reach the local user table. The logged-in seller's id
		// resolves to the name given to loginSuccess in connected().
		await(() -> storedName("2001") != null);
		assertEquals("王小明", storedName("2001"));
		assertEquals("张伟", RongIM.getInstance().getUserInfo("1001").getName());

		main.findViewById(R.id.main_bottom_talks).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// In the list, a row title is the sender name followed by the unread count in parentheses.
		assertTrue(texts(main.getWindow().getDecorView()).contains("王小明 (1)"));
	}

	@Test
	public void conversationListOpensTheConversationThroughItsUri() {
		connected();
		RongIMClient.receiveMessage(PRIVATE, "2002", TextMessage.obtain("订单到了吗"));
		await(() -> RongIM.getInstance().getUserInfo("2002") != null);
		ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
		// texts() ends every TextView with a newline, so this matches a row whose title with count
		// is directly followed by the last message text.
		assertTrue(texts(list.getWindow().getDecorView()).contains("赵丽 (1)\n订单到了吗"));

		shadowOf(find(list.getWindow().getDecorView(), ListView.class)).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("rong", open.getData().getScheme());
		assertEquals("/conversation/private", open.getData().getPath());
		assertEquals(ConversationActivity.class.getName(),
				app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
		assertEquals("赵丽", ((TextView) chat.findViewById(R.id.tv_title_chat)).getText().toString());
	}

	@Test
	public void quickMessageIsChosenEditedAndSentToTheTarget() {
		connected();
		ConversationActivity chat = chat("2003", "2003");
		// A title equal to the target id is shown as given, while the sender's real name is still
		// fetched and stored.
		assertEquals("2003", ((TextView) chat.findViewById(R.id.tv_title_chat)).getText().toString());
		ListView quick = chat.findViewById(R.id.quickMsgListView);
		await(() -> quick.getAdapter().getCount() == 3);
		await(() -> storedName("2003") != null);
		assertEquals("陈刚", storedName("2003"));

		plugin(chat, "快捷消息");
		assertTrue(shown(chat.findViewById(R.id.maskLay)));
		// Index 1 is the second quick message. Its text lands in the editor for changes and is not
		// sent straight away.
		shadowOf(quick).performItemClick(1);
		TextView editor = chat.findViewById(R.id.msgEditText);
		assertEquals("您的订单已接单，马上为您配送。", editor.getText().toString());
		editor.setText("您的订单已接单，十分钟送到。");
		chat.findViewById(R.id.sendEditMsg).performClick();
		// The edited text, not the original entry, is sent. Both the mask and the editor close
		// afterwards.
		assertEquals("您的订单已接单，十分钟送到。", ((TextMessage) last("2003")).getContent());
		assertFalse(shown(chat.findViewById(R.id.maskLay)));
		assertFalse(shown(chat.findViewById(R.id.msgEditLay)));
	}

	@Test
	public void chatOpenedWithoutTitleKeepsTheStoredName() throws Exception {
		connected();
		UserInfoDao.getInstance(app).saveUser("2001", "王小明", "", "NORMAL");
		Uri uri = Uri.parse("rong://" + app.getPackageName() + "/conversation/private?targetId=2001");
		// This Uri has no title parameter, and opening it must leave the already stored name
		// unchanged.
		Robolectric.buildActivity(ConversationActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		assertEquals("王小明", storedName("2001"));
	}

	@Test
	public void photoCameraAndLocationExtensionsSendIntoTheConversation() {
		connected();
		ConversationActivity chat = chat("2001", "王小明");

		plugin(chat, "图片");
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("file:///sdcard/DCIM/shop.jpg");
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, ((ImageMessage) last("2001")).getLocalUri());

		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		plugin(chat, "拍照");
		Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The result Intent is null, as with a real camera writing to EXTRA_OUTPUT. The message
		// must still carry the file the camera extension kept in mPhotoUri.
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(((ImageMessage) last("2001")).getLocalUri().getPath().contains("/DCIM/Camera/IMG"));

		plugin(chat, "位置");
		// The location extension opens the picker screen, which sends through the stored callback
		// and then finishes.
		SOSOLocationActivity map = Robolectric.buildActivity(SOSOLocationActivity.class, opened(SOSOLocationActivity.class)).setup().get();
		((TextView) map.findViewById(R.id.et_latitude)).setText("31.23");
		((TextView) map.findViewById(R.id.et_longitude)).setText("121.47");
		((TextView) map.findViewById(R.id.et_address)).setText("幸福小区3栋");
		map.findViewById(R.id.enter).performClick();
		LocationMessage sent = (LocationMessage) last("2001");
		assertEquals("幸福小区3栋", sent.getPoi());
		assertEquals(31.23, sent.getLat(), 0);
		assertTrue(map.isFinishing());
	}

	@Test
	public void clickedLocationAndImageMessagesOpenTheirScreens() throws Exception {
		connected();
		RongIMClient.receiveMessage(PRIVATE, "2001", LocationMessage.obtain(31.23, 121.47, "幸福小区3栋"));
		// Different sizes for the thumbnail and the full picture let the shown bitmap's dimensions
		// prove which one PhotoActivity displays.
		Uri thumb = Uri.fromFile(picture(new File(app.getCacheDir(), "thumb.jpg"), 64, 48, false));
		Uri local = Uri.fromFile(picture(new File(app.getExternalFilesDir(null), "shop.jpg"), 640, 480, false));
		RongIMClient.receiveMessage(PRIVATE, "2001", ImageMessage.obtain(thumb, local));
		ConversationActivity chat = chat("2001", "王小明");
		ListView messages = find(chat.findViewById(R.id.frag_con), ListView.class);

		// Row 0 is the location message, which opens the map in view mode with its fields filled
		// and enter hidden.
		shadowOf(messages).performItemClick(0);
		SOSOLocationActivity map = Robolectric.buildActivity(SOSOLocationActivity.class, opened(SOSOLocationActivity.class)).setup().get();
		assertEquals("幸福小区3栋", ((TextView) map.findViewById(R.id.et_address)).getText().toString());
		assertEquals("31.23", ((TextView) map.findViewById(R.id.et_latitude)).getText().toString());
		assertFalse(shown(map.findViewById(R.id.enter)));

		shadowOf(messages).performItemClick(1);
		Intent photo = opened(PhotoActivity.class);
		assertEquals(local, photo.getParcelableExtra("photo"));
		assertEquals(thumb, photo.getParcelableExtra("thumbnail"));
		PhotoActivity screen = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(640, shown.getWidth());
		assertEquals(480, shown.getHeight());
	}

	@Test
	public void badgeShowsTheTextFrom100UnreadAndHidesOnceRead() {
		MainActivity main = connected();
		TextView badge = main.findViewById(R.id.unread_talks_number);
		for (int i = 0; i < 100; i++) {
			RongIMClient.receiveMessage(PRIVATE, "2001", TextMessage.obtain("第" + i + "条"));
		}
		await(() -> shown(badge));
		// From 100 unread messages on, the badge shows the no_read_message string instead of a
		// number. Opening the chat marks them read and hides it.
		assertEquals(main.getString(R.string.no_read_message), badge.getText().toString());
		chat("2001", "王小明");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown(badge));
	}

	@Test
	public void emptyQuickMessageAndLocationWithoutAddressAreRefused() {
		connected();
		ConversationActivity chat = chat("2001", "王小明");
		ListView quick = chat.findViewById(R.id.quickMsgListView);
		await(() -> quick.getAdapter().getCount() == 3);
		plugin(chat, "快捷消息");
		shadowOf(quick).performItemClick(0);
		((TextView) chat.findViewById(R.id.msgEditText)).setText("");
		chat.findViewById(R.id.sendEditMsg).performClick();
		assertEquals("发送的消息不能为空!", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(chat.findViewById(R.id.msgEditLay)));

		plugin(chat, "位置");
		SOSOLocationActivity map = Robolectric.buildActivity(SOSOLocationActivity.class, opened(SOSOLocationActivity.class)).setup().get();
		((TextView) map.findViewById(R.id.et_latitude)).setText("31.23");
		((TextView) map.findViewById(R.id.et_longitude)).setText("东经121");
		map.findViewById(R.id.enter).performClick();
		assertEquals("请输入正确的经纬度", ShadowToast.getTextOfLatestToast());
		((TextView) map.findViewById(R.id.et_longitude)).setText("121.47");
		map.findViewById(R.id.enter).performClick();
		assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
		assertFalse(map.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RongIMClient.getInstance().getMessages(PRIVATE, "2001").isEmpty());
	}

	@Test
	public void quickMessagesThatCouldNotLoadAreReportedAsNone() {
		connected();
		// With the server stopped before the chat opens, loading quick messages fails with
		// httpUnknownErr. The extension then reports that there are none and opens no mask.
		server.stop();
		ConversationActivity chat = chat("2001", "王小明");
		await(() -> ShadowToast.showedToast(app.getString(R.string.httpUnknownErr)));
		plugin(chat, "快捷消息");
		assertTrue(ShadowToast.showedToast("您暂时没有可用的快捷消息!"));
		assertFalse(shown(chat.findViewById(R.id.maskLay)));
	}

	@Test
	public void imageWithoutLocalPictureOpensTheRemoteOneAndSaysWhenItCantBeLoaded() {
		connected();
		Uri thumb = Uri.parse("file:///sdcard/thumb.jpg");
		Uri remote = Uri.parse("http://127.0.0.1:" + server.getPort() + "/seller/im/shop.jpg");
		// Has no local Uri, so the click must pass the remote Uri as the photo and the file
		// thumbnail alongside it.
		ImageMessage image = ImageMessage.obtain(thumb, null);
		image.setRemoteUri(remote);
		RongIMClient.receiveMessage(PRIVATE, "2001", image);
		ConversationActivity chat = chat("2001", "王小明");
		shadowOf(find(chat.findViewById(R.id.frag_con), ListView.class)).performItemClick(0);
		Intent open = opened(PhotoActivity.class);
		assertEquals(remote, open.getParcelableExtra("photo"));
		assertEquals(thumb, open.getParcelableExtra("thumbnail"));

		server.stop(); // the picture's host can't be reached
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
		await(() -> ShadowToast.showedToast("图片下载失败"));
		// A failed download hides the progress bar as well as showing the toast.
		assertFalse(shown(photo.findViewById(R.id.progressbar)));
	}

	@Test
	public void localUsersAreReadWhileAnotherThreadUpdatesThem() throws Exception {
		// the IM side asks for user info off the main thread while the main thread stores users
		UserInfoDao dao = UserInfoDao.getInstance(app);
		dao.saveUser("2001", "王小明", "", "NORMAL");
		// The reader thread adds failures while the main thread is still running. Comparing with
		// an empty list at the end prints any that were caught in the failure message.
		List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
		Thread reader = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				try {
					assertEquals("2001", dao.findUserById("2001").getUserId());
				} catch (Throwable e) {
					errors.add(e);
				}
			}
		});
		reader.start();
		// The writer stops early once the reader has finished, so the two loops only overlap while
		// both are running.
		for (int i = 0; i < 300 && reader.isAlive(); i++) {
			dao.updateUser("2001", "王小明" + i, "", "NORMAL");
		}
		reader.join();
		assertEquals(new ArrayList<Throwable>(), errors);
	}

	// --- helpers ---

	private ServiceController<ObtainNewOrderService> orderService;

	@After
	public void stopOrderService() {
		// Only tests that called connected() have a service. needStop is set on it before it is
		// destroyed.
		if (orderService != null) {
			orderService.get().needStop = true;
			orderService.destroy();
		}
	}

	/** Logs in, lets the front page report the login (androidSeller.loginSuccess) and waits for the IM connection. */
	private MainActivity connected() {
		MainActivity main = loginToMain("seller", "123456");
		// the system starts and binds the order service that loginSuccess asks for
		orderService = Robolectric.buildService(ObtainNewOrderService.class).create().startCommand(0, 1);
		// Registers the service's binder, so a bindService call from the app connects to this very
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObtainNewOrderService.class),
				orderService.get().onBind(null));
		WebView web = main.findViewById(R.id.webview);
		((JavaScriptinterface) shadowOf(web).getJavascriptInterface("androidSeller"))
				.loginSuccess("1001", "", "张伟", "seller", "123456");
		await(() -> shown(main.findViewById(R.id.main_bottom_talks)));
		// Runs main-thread work posted up to 500 ms ahead before the test goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return main;
	}

	/** The device's media store: Android scans a file:// camera output of an app targeting SDK 19 and passes on its content Uri. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every call returns the same content Uri under EXTRA_STREAM. The other methods return
			// null or 0, since nothing else is needed.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the chat with a target the way a conversation row does: rong://package/conversation/private?targetId=..&title=.. */
	private ConversationActivity chat(String targetId, String title) {
		// buildUpon percent-encodes the parameters, so non-ASCII titles pass through intact.
		Uri uri = Uri.parse("rong://" + app.getPackageName() + "/conversation/private").buildUpon()
				.appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
		return Robolectric.buildActivity(ConversationActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
	}

	/** The next activity the app started, which must be of this class. */
	private Intent opened(Class<? extends Activity> cls) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Clicks the chat input extension with this title. */
	private static void plugin(ConversationActivity chat, String title) {
		// Clicks the first Button in the tree whose text equals the title, then idles the looper
		// so the click's work runs. If no button matches, it fails the test.
		for (Button b : all(chat.getWindow().getDecorView(), Button.class)) {
			if (title.contentEquals(b.getText())) {
				b.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no extension " + title);
	}

	/** The newest message of the private conversation with the target. */
	private static MessageContent last(String targetId) {
		// Idling first lets pending sends be stored. The conversation must hold at least one
		// message, or get fails.
		shadowOf(Looper.getMainLooper()).idle();
		List<Message> messages = RongIMClient.getInstance().getMessages(PRIVATE, targetId);
		return messages.get(messages.size() - 1).getContent();
	}

	/** The user name that UserInfoDao holds for the id, or null. */
	private String storedName(String userId) {
		// Wraps the DAO's checked exceptions so the helper can be called inside lambdas.
		try {
			RongLocalUser user = UserInfoDao.getInstance(app).findUserById(userId);
			return user == null ? null : user.getUserName();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static <T extends View> T find(View root, Class<T> type) {
		// The first match in pre-order. A tree with no match makes get(0) throw.
		return all(root, type).get(0);
	}

	private static <T extends View> List<T> all(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The parent comes before its children, and children come in index order, so the result
		// follows drawing order.
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return found;
	}

	private static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		for (TextView t : all(root, TextView.class)) {
			// Includes Buttons, since they are TextViews. For example, rows "A (1)" and "hi" give
			// "A (1)\nhi\n".
			sb.append(t.getText()).append('\n');
		}
		return sb.toString();
	}
}
