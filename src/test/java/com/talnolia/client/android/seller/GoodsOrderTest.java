/*
 * Drives the commodity-order screens end to end on Robolectric, with a logged-in account and
 * orders seeded on the test server before each screen opens. The order list fragment runs inside
 * OrderHost, and every result a detail screen sets is handed back to the host by hand through
 * receiveResult, which is what makes the list reload in these tests. Paging is driven through the
 * list's own scroll listener in scrollToEnd. rows counts data rows without the loading footer, so
 * waits can tell a finished page from one still loading.
 */
package com.talnolia.client.android.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.ui.CommodityOrderDetailActivity;
import com.talnolia.client.android.seller.ui.CommodityOrderListFragment;
import com.talnolia.client.android.seller.ui.LoginActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GoodsOrderTest extends SellerTestBase {

	/**
	 * Seeds two new orders, then checks badge, toast, notification, sound, vibration, the
	 * broadcast reload, paging of the finished tab and the refresh button.
	 */
	@Test
	public void orderListDetectsNewOrdersAndPagesTheOtherTabs() throws Exception {
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "seller", "123456");
		server.addOrder("COMMODITY");
		String second = server.addOrder("COMMODITY");
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Every media player created from here on is captured, so the new-order sound can be
		// checked as started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		OrderHost host = openOrders();
		ListView book = host.findViewById(R.id.goodsBookOrderList);
		TextView badge = host.findViewById(R.id.newOrderNum);
		await(() -> book.getAdapter().getCount() == 2 && shown(book));
		assertEquals("2", badge.getText().toString());
		assertEquals("您有新的商品订单!", ShadowToast.getTextOfLatestToast());
		// The host logs "new:0" and then "max:" with the id of the newest of the two orders, in
		// that order.
		assertEquals(Arrays.asList("new:0", "max:" + second), host.calls);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("您有新订单啦！", shadowOf(nm).getAllNotifications().get(0).tickerText);
		await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// Index 1 of the vibration pattern is the first vibrate span.
		assertEquals(400, shadowOf(host.getSystemService(Vibrator.class)).getPattern()[1]);
		String third = server.addOrder("COMMODITY");
		// This broadcast alone makes the list fetch again, and the third order shows up in the
		// list and the badge.
		app.sendBroadcast(new Intent(Constant.ACTION_NEWORDER_RECEIVE));
		await(() -> book.getAdapter().getCount() == 3);
		assertEquals("3", badge.getText().toString());
		assertEquals("max:" + third, host.calls.get(host.calls.size() - 1));

		ListView sale = host.findViewById(R.id.goodsSaleOrderList);
		host.findViewById(R.id.saleOrderTv).performClick();
		// The finished tab's first page holds 10 orders. The book list is hidden once that tab is
		// chosen.
		await(() -> rows(sale) == 10 && shown(sale));
		assertFalse(shown(book));
		assertEquals("已完成", text(sale, 0, R.id.orderStatusTx));
		// The first scroll to the end loads one more order, making 11 rows. The second finds
		// nothing more, shows the no-more-data toast and drops the footer.
		scrollToEnd(sale);
		await(() -> rows(sale) == 11);
		scrollToEnd(sale);
		assertEquals("没有更多数据！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sale.getFooterViewsCount());

		// Refresh goes back to the new-order tab and reloads all three orders.
		host.findViewById(R.id.refreshImg).performClick();
		await(() -> book.getAdapter().getCount() == 3 && shown(book));
		assertEquals("3", badge.getText().toString());
	}

	/**
	 * Accepts an order from its detail screen and then confirms it from the accepted tab. Each
	 * step's result code is passed back so the list reloads.
	 */
	@Test
	public void detailAcceptsAndConfirmsAndTheListFollows() throws Exception {
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "seller", "123456");
		String id = server.addOrder("COMMODITY");
		OrderHost host = openOrders();
		ListView book = host.findViewById(R.id.goodsBookOrderList);
		await(() -> book.getAdapter().getCount() == 1 && shown(book));
		// Starting the detail screen is only recorded, so the intent is taken from the shadow and
		// built by openDetail.
		book.performItemClick(row(book, 0), 0, 0);
		Intent detailIntent = shadowOf(host).getNextStartedActivity();
		CommodityOrderDetailActivity detail = openDetail(detailIntent);
		assertEquals("幸福小区3栋502", ((TextView) detail.findViewById(R.id.customerAddress)).getText().toString());
		assertEquals("13800001111", ((TextView) detail.findViewById(R.id.registerMobile)).getText().toString());
		// A commodity order shows delivery time and phone but neither the summary nor the extra
		// info block.
		assertTrue(shown(detail.findViewById(R.id.deliverTimeLay)) && shown(detail.findViewById(R.id.customerTel)));
		assertFalse(shown(detail.findViewById(R.id.orderSummaryLay)) || shown(detail.findViewById(R.id.otherInfoLay)));
		ListView items = detail.findViewById(R.id.goodsOrderDetailList);
		assertEquals("1罐", text(items, 1, R.id.tuangouNumber));
		assertEquals("冰镇", text(items, 1, R.id.tuangouProperty));
		assertEquals("4.00元", text(items, 0, R.id.tuangouPrice));
		// A new order offers accept and cancel, not confirm.
		assertTrue(shown(detail.findViewById(R.id.acceptOrder)) && shown(detail.findViewById(R.id.abolishOrder)));
		assertFalse(shown(detail.findViewById(R.id.confirmOrder)));
		detail.findViewById(R.id.acceptOrder).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		await(detail::isFinishing);
		assertEquals("ACCEPT", server.getOrderStatus(id));
		assertEquals(Constant.RESU_NEED_REFRESH_BOOK, shadowOf(detail).getResultCode());
		// Without this hand-off the host never learns of the result. With it the book tab empties
		// and the badge hides.
		shadowOf(host).receiveResult(detailIntent, Constant.RESU_NEED_REFRESH_BOOK, shadowOf(detail).getResultIntent());
		assertEquals(0, book.getAdapter().getCount());
		assertFalse(shown(host.findViewById(R.id.newOrderNum)));

		ListView accept = host.findViewById(R.id.goodsAcceptOrderList);
		host.findViewById(R.id.acceptOrderTv).performClick();
		await(() -> rows(accept) == 3 && shown(accept));
		// Row 2 is the order accepted above: once it is confirmed, that order's status is SALE and
		// the tab drops to 2 rows.
		accept.performItemClick(row(accept, 2), 2, 2);
		detailIntent = shadowOf(host).getNextStartedActivity();
		detail = openDetail(detailIntent);
		assertFalse(shown(detail.findViewById(R.id.acceptOrder)));
		detail.findViewById(R.id.confirmOrder).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		await(detail::isFinishing);
		assertEquals("SALE", server.getOrderStatus(id));
		assertEquals(Constant.RESU_NEED_REFRESH_ACCEPT, shadowOf(detail).getResultCode());
		shadowOf(host).receiveResult(detailIntent, Constant.RESU_NEED_REFRESH_ACCEPT, shadowOf(detail).getResultIntent());
		await(() -> rows(accept) == 2);
	}

	/**
	 * Two detail screens on one order: the second cancels it, and the first's confirm is refused
	 * by the server. The refusal leaves the first screen open and the status unchanged.
	 */
	@Test
	public void detailShowsExtraInfoRowsAndARefusedActionKeepsTheScreen() throws Exception {
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "seller", "123456");
		Intent intent = new Intent(app, CommodityOrderDetailActivity.class).putExtra("orderId", "3020").putExtra("orderStatus", "ACCEPT");
		CommodityOrderDetailActivity first = openDetail(intent);
		LinearLayout info = first.findViewById(R.id.otherInfoLay);
		// Order 3020 carries one extra info entry, shown as a name and value row, and no
		// registered mobile.
		assertEquals(1, info.getChildCount());
		assertEquals("取衣时间:", ((TextView) info.getChildAt(0).findViewById(R.id.otherInfoName)).getText().toString());
		assertEquals("2015-06-03 09:00", ((TextView) info.getChildAt(0).findViewById(R.id.otherInfoValue)).getText().toString());
		assertFalse(shown(first.findViewById(R.id.registerMobileLay)));
		CommodityOrderDetailActivity second = openDetail(intent);
		second.findViewById(R.id.abolishOrder).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		await(second::isFinishing);
		assertEquals("ABOLISH", server.getOrderStatus("3020"));
		first.findViewById(R.id.confirmOrder).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		await(() -> "订单已取消，不能进行此操作".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(first.isFinishing());
		assertEquals("ABOLISH", server.getOrderStatus("3020"));
	}

	/**
	 * With no new orders, an agent account gets the no-new-orders toast, no badge, and one "max:"
	 * call with an empty id.
	 */
	@Test
	public void agentWithoutNewOrdersIsToldSoAndSeesEachOrdersShop() throws Exception {
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "agent", "888888");
		OrderHost host = openOrders();
		ListView book = host.findViewById(R.id.goodsBookOrderList);
		await(() -> shown(book));
		assertEquals("目前没有新的商品订单信息!", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(host.findViewById(R.id.newOrderNum)));
		assertEquals(Arrays.asList("max:"), host.calls);
		ListView accept = host.findViewById(R.id.goodsAcceptOrderList);
		host.findViewById(R.id.acceptOrderTv).performClick();
		await(() -> rows(accept) == 1 && shown(accept));
		// On an agent account each accepted row also shows the shop's name.
		TextView shop = row(accept, 0).findViewById(R.id.sellerName);
		assertTrue(shown(shop));
		assertEquals("惠民水果店", shop.getText().toString());
	}

	/**
	 * One of three agent orders has no seller_name, yet all three count as new.
	 */
	@Test
	public void agentGetsEveryNewOrderWhenOneComesWithoutItsShopName() {
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "agent", "888888");
		server.addOrder("agent", "COMMODITY");
		String second = server.addOrder("agent", "COMMODITY");
		String third = server.addOrder("agent", "COMMODITY");
		server.setField("orders", "order_id", second, "seller_name", null);
		OrderHost host = openOrders();
		ListView book = host.findViewById(R.id.goodsBookOrderList);
		// Waits for the "max:" call with the newest id, which marks the end of the new-order
		// check.
		await(() -> host.calls.contains("max:" + third));
		assertEquals(3, book.getAdapter().getCount());
		assertEquals("3", ((TextView) host.findViewById(R.id.newOrderNum)).getText().toString());
	}

	/**
	 * Position 10 in the finished tab and position 2 in the accepted tab are the footer rows.
	 */
	@Test
	public void tappingTheLoadingRowOfTheFinishedOrAcceptedListOpensNothing() throws Exception {
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "seller", "123456");
		OrderHost host = openOrders();
		ListView sale = host.findViewById(R.id.goodsSaleOrderList);
		host.findViewById(R.id.saleOrderTv).performClick();
		await(() -> rows(sale) == 10 && shown(sale));
		scrollToEnd(sale);
		assertTrue(shown(row(sale, 10)));
		// Clicking the footer opens nothing, and the page still finishes loading to 11 rows.
		sale.performItemClick(row(sale, 10), 10, 10);
		await(() -> rows(sale) == 11);
		ListView accept = host.findViewById(R.id.goodsAcceptOrderList);
		host.findViewById(R.id.acceptOrderTv).performClick();
		await(() -> rows(accept) == 2 && shown(accept));
		accept.performItemClick(row(accept, 2), 2, 2);
		// No detail screen was started for the accepted tab's footer.
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	/**
	 * Waits until the item list has rows and is visible, so callers can read the detail fields at
	 * once.
	 */
	private CommodityOrderDetailActivity openDetail(Intent intent) {
		CommodityOrderDetailActivity detail = Robolectric.buildActivity(CommodityOrderDetailActivity.class, intent).setup().get();
		ListView items = detail.findViewById(R.id.goodsOrderDetailList);
		await(() -> rows(items) > 0 && shown(items));
		return detail;
	}

	private OrderHost openOrders() {
		// Registers the new-order sound with the shadow media player: a duration of 300 ms and no
		// preparation delay, so it can be started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.neworder),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		Intent intent = new Intent(app, OrderHost.class).putExtra("fragment", CommodityOrderListFragment.class.getName());
		return Robolectric.buildActivity(OrderHost.class, intent).setup().get();
	}

	/** What the user's scroll to the list's end tells the list: the last row is seen and the scroll stops. */
	private static void scrollToEnd(ListView list) throws Exception {
		// The list's own scroll listener is private to AbsListView, so it is read by reflection.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) f.get(list);
		int count = list.getAdapter().getCount();
		// First visible row 0 and a visible count equal to the total says the last row is on
		// screen. With 10 rows plus the footer, this is onScroll(list, 0, 11, 11).
		listener.onScroll(list, 0, count, count);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Runs whatever work the listener posted, such as the page request, before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int rows(ListView list) {
		// The adapter count includes footer views. With 10 orders and the loading footer, 11 minus
		// 1 gives 10.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}



}
