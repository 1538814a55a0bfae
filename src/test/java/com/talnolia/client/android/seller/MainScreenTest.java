/*
 * Drives the seller app's main screen under Robolectric, from the login screen through the front
 * page's own login call. It checks tabs, the back key, configuration changes, web links, the file
 * chooser and load errors, new-order polling with ringing and notices, push refresh messages, the
 * update check and logout. Tests reach the logged-in screen through seller() or pageLogin, which
 * also builds the order-polling service and maps the app's bind call onto it. A media-player
 * create listener records the creating thread, so tests can count rings and tell whether rings
 * share one loop. After each test the service is stopped, the static new-order flags are cleared
 * and ring threads are joined, so ringing and polling do not spill into the next test.
 */
package com.talnolia.client.android.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.https.HttpHelper;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.JavaScriptinterface;
import com.talnolia.client.android.seller.service.ObtainNewOrderService;
import com.talnolia.client.android.seller.ui.LoginActivity;
import com.talnolia.client.android.seller.ui.MainActivity;
import com.talnolia.client.android.seller.ui.NewOrderSettingActivity;
import com.talnolia.client.android.seller.ui.NotificationUpdateActivity;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The main screen from the program's start: tabs, the front page, new-order polling and alerts, push and the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends SellerTestBase {

	/**
	 * Joined onto the server URL by page(), so page("login.jsp") is the server URL followed by
	 * /2.0/zlydSeller/login.jsp.
	 */
	private static final String PAGES = "/2.0/zlydSeller/";

	/**
	 * Set by pageLogin and read by the After method; it stays null when a test never logs in, and
	 * the logout test nulls it after destroying the service itself.
	 */
	private ServiceController<ObtainNewOrderService> service;
	/**
	 * Holds one entry per created media player, in creation order; players are created off the
	 * test thread, so every access synchronizes on this list.
	 */
	private final List<Thread> rings = new ArrayList<>();

	@Before
	public void countRings() {
		// Registers the new-order sound with a 300 ms duration and no preparation delay, so each
		// playback ends on its own and a ring thread can finish instead of playing forever.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.talnolia.client.android.seller/" + R.raw.neworder),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		// Only the creating thread is stored, so two entries holding the same thread show one ring
		// loop ran twice rather than two loops being started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			synchronized (rings) {
				rings.add(Thread.currentThread());
			}
		});
	}

	@After
	public void stopServiceAndRinging() throws InterruptedException {
		if (service != null) {
			// Raises the flag on the live instance first; the controller then runs onDestroy.
			service.get().needStop = true;
			service.destroy();
		}
		// These flags are static and outlive the activity, so a pending order from one test would
		// otherwise keep driving ringing in the next.
		ApplicationContext.hasNewCommOrder = ApplicationContext.hasNewRoomsOrder = ApplicationContext.hasNewXiyiOrder = false;
		// Iterates a snapshot and waits at most 10 s per thread, so a ring still playing ends
		// before the next test without hanging the run.
		for (Thread t : ringThreads()) {
			t.join(10000);
		}
	}

	// ---- the program's path and the system's part ----

	private MainActivity seller() throws Exception {
		// Logs in on the login screen, then makes the page login as staff 1001 with an empty agent
		// id; the tests later check 1001 as the IM user and stored staff id.
		return pageLogin(loginToMain("seller", "123456"), "seller", "123456", "1001", "", "张伟");
	}

	/** Logs in through LoginActivity, then the front page's own login calls androidSeller.loginSuccess as the page would. */
	private MainActivity pageLogin(MainActivity main, String name, String password, String staffId, String agentId, String realName) throws Exception {
		// the system's part: the service the app starts and binds
		service = Robolectric.buildService(ObtainNewOrderService.class).create();
		// Robolectric has no real binding; this maps the component to the binder of the instance
		// built just above, so the activity's bindService reaches the same service the tests
		// inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObtainNewOrderService.class), service.get().onBind(null));
		// The object the page sees as androidSeller; calling loginSuccess on it is the same call
		// the page's script makes.
		JavaScriptinterface js = (JavaScriptinterface) shadowOf(web(main)).getJavascriptInterface("androidSeller");
		// the web view calls its JavaScript interfaces on its own looper thread
		HandlerThread bridge = new HandlerThread("JavaBridge");
		bridge.start();
		new Handler(bridge.getLooper()).post(() -> js.loginSuccess(staffId, agentId, realName, name, password));
		// quitSafely still runs the call already posted before the looper stops, and join blocks
		// until loginSuccess has returned, so everything below sees its effects.
		bridge.quitSafely();
		bridge.join();
		Intent started;
		// Drains every start request the login made and requires each one to name the polling
		// service; the loop ends once the queue is empty.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(ObtainNewOrderService.class.getName(), started.getComponent().getClassName());
		}
		// Robolectric only records startService, so the start command is delivered to the
		// controller's instance by hand, with start id 1.
		service.startCommand(0, 1);
		// The bottom bar appearing marks the end of login.
		await(() -> shown(main.findViewById(R.id.bottomLayout)));
		return main;
	}

	private static WebView web(Activity main) {
		return main.findViewById(R.id.webview);
	}

	private String page(String name) {
		return app.getServerURL() + PAGES + name;
	}

	/**
	 * Copies under the lock, so callers can index or iterate while ring threads keep adding.
	 */
	private List<Thread> ringThreads() {
		synchronized (rings) {
			return new ArrayList<>(rings);
		}
	}

	/**
	 * Sends the refresh message through the push library; the assert requires the message to be
	 * accepted, which the logout test shows stops once push is unbound.
	 */
	private void pushRefresh(String orderType) {
		assertTrue(PushManager.pushMessage(app, "{\"flag\":\"refresh\",\"order_type\":\"" + orderType + "\"}"));
	}

	/**
	 * Asserts the tab's text colour agrees with its icon's selected state, then returns that
	 * state, so one call both checks consistency and feeds assertTrue or assertFalse.
	 */
	private static boolean selected(Activity main, int img, int text) {
		int color = ((TextView) main.findViewById(text)).getCurrentTextColor();
		assertEquals(main.findViewById(img).isSelected() ? 0xfff15b54 : 0xffffffff, color);
		return main.findViewById(img).isSelected();
	}

	private static AlertDialog latestDialog() {
		// Returns null until a dialog has been shown, which is why the update test checks for null
		// before reading it.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}


	// ---- tabs and back key ----

	@Test
	public void tabsSwitchOnClickAndBackKeyGoesBackInPageOrMovesTaskToBack() throws Exception {
		MainActivity main = seller();
		await(() -> shown(main.findViewById(R.id.main_bottom_talks)));
		assertTrue(selected(main, R.id.img_index, R.id.tv_index));

		main.findViewById(R.id.main_bottom_talks).performClick();
		// The talk tab shows its conversation list fragment, found by tag, and hides the web view.
		await(() -> main.getSupportFragmentManager().findFragmentByTag("myConversationListFragment").isVisible());
		assertTrue(selected(main, R.id.img_talk, R.id.tv_talk));
		assertFalse(selected(main, R.id.img_index, R.id.tv_index));
		assertFalse(main.findViewById(R.id.webview).isShown());

		main.findViewById(R.id.main_bottom_upgrade).performClick();
		await(() -> main.findViewById(R.id.logoutBtn).isShown());
		assertTrue(selected(main, R.id.img_upgrade, R.id.tv_upgrade));
		assertFalse(selected(main, R.id.img_talk, R.id.tv_talk));

		main.findViewById(R.id.main_bottom_index).performClick();
		await(() -> main.findViewById(R.id.webview).isShown());
		assertTrue(selected(main, R.id.img_index, R.id.tv_index));
		assertFalse(selected(main, R.id.img_upgrade, R.id.tv_upgrade));

		// With page history the back key steps back once inside the page and keeps the task; with
		// none it moves the task to the background instead of finishing the activity.
		shadowOf(web(main)).setCanGoBack(true);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		shadowOf(web(main)).setCanGoBack(false);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	// ---- the front page ----

	@Test
	public void frontPageLoginStoresUserStartsServicesAndConnectsIm() throws Exception {
		MainActivity main = seller();
		// The front page starts on login.jsp; the page login keeps that URL.
		assertEquals(page("login.jsp"), shadowOf(web(main)).getLastLoadedUrl());
		await(() -> shown(main.findViewById(R.id.main_bottom_talks)));
		// The IM client connects as the same staff id the page passed in.
		assertEquals("1001", RongIMClient.getInstance().getCurrentUserId());
		assertEquals("1001", app.getUserInfo().getStaffId());
		assertEquals("123456", app.getUserInfo().getPassword());
		assertEquals("seller", app.getUserRole().getRoleName());
	}

	@Test
	public void turningThePhoneKeepsTheMainScreenAndItsTabs() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, login(login, "seller", "123456")).setup();
		MainActivity main = pageLogin(c.get(), "seller", "123456", "1001", "", "张伟");
		await(() -> shown(main.findViewById(R.id.main_bottom_talks)));
		Configuration land = new Configuration(main.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// An orientation change keeps the same activity instance, as assertSame shows, so the tabs
		// and page state survive it.
		c.configurationChange(land);
		assertSame(main, c.get());
		main.findViewById(R.id.main_bottom_upgrade).performClick();
		await(() -> main.findViewById(R.id.logoutBtn).isShown());
		assertTrue(selected(main, R.id.img_upgrade, R.id.tv_upgrade));
	}

	@Test
	public void aFontSizeChangeRebuildsTheMainScreenWithItsBackKeyAndTabs() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, login(login, "seller", "123456")).setup();
		MainActivity first = c.get();
		Configuration big = new Configuration(first.getResources().getConfiguration());
		// Unlike orientation, a font scale change recreates the activity, as assertNotSame below
		// shows.
		big.fontScale = 1.3f;
		c.configurationChange(big);
		// Makes the rebuilt activity visible before its views are clicked or checked.
		c.visible();
		MainActivity main = c.get();
		assertNotSame(first, main);
		// The new instance has no page history, so back moves the task to the background.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		// The rebuilt screen needs the page login again before its tabs appear.
		pageLogin(main, "seller", "123456", "1001", "", "张伟");
		main.findViewById(R.id.main_bottom_upgrade).performClick();
		await(() -> main.findViewById(R.id.logoutBtn).isShown());
		assertTrue(selected(main, R.id.img_upgrade, R.id.tv_upgrade));
	}

	@Test
	public void pageLoginWithARefusedImTokenStillShowsTheTabsWithoutTalks() throws Exception {
		// The test server refuses the IM token; the login still completes and shows the bottom
		// bar, but the talk tab stays hidden.
		server.refuseTokens("1004");
		MainActivity main = pageLogin(loginToMain("agent", "888888"), "seller", "123456", "1001", "", "张伟");
		assertFalse(shown(main.findViewById(R.id.main_bottom_talks)));
	}

	@Test
	public void pageLoginWithoutASavedImTokenFetchesOneAndConnects() throws Exception {
		// The login screen is used as agent, so no IM token is saved for 1001; the seller page
		// login fetches one, saves it under 1001 and connects.
		MainActivity main = pageLogin(loginToMain("agent", "888888"), "seller", "123456", "1001", "", "张伟");
		await(() -> shown(main.findViewById(R.id.main_bottom_talks)));
		assertEquals("1001", RongIMClient.getInstance().getCurrentUserId());
		assertEquals("1001", app.getSavedRongCloudToken().getUserId());
	}

	@Test
	public void agentKeepsOnlyTheFrontPage() throws Exception {
		// An agent login with agent id 9001 keeps only the web view: no talk tab and no IM user.
		MainActivity main = pageLogin(loginToMain("agent", "888888"), "agent", "888888", "1002", "9001", "李娜");
		assertEquals("agent", app.getUserRole().getRoleName());
		assertEquals("1002", app.getUserInfo().getStaffId());
		assertTrue(main.findViewById(R.id.webview).isShown());
		assertFalse(shown(main.findViewById(R.id.main_bottom_talks)));
		assertNull(RongIMClient.getInstance().getCurrentUserId());
	}

	@Test
	public void telLinksOpenTheDiallerOrSayTheNumberIsEmpty() throws Exception {
		MainActivity main = seller();
		WebView web = web(main);
		// A tel link with a number is taken over by the app and opens the dialler with that
		// number, not a direct call.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:13800138000"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800138000", dial.getDataString());
		// An empty tel link is not taken over; the app shows a toast and starts nothing.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:"));
		assertEquals("电话号码为空,无法拨打!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The page's file input opens the chooser (the hidden openFileChooser the web view calls); returns the screen the dialog button starts. */
	private Intent chooseFile(MainActivity main, Uri[] handed, int button) throws Exception {
		// Stores what the app hands back, so the test can read it; null here means the chooser was
		// cancelled or failed.
		ValueCallback<Uri> callback = uri -> handed[0] = uri;
		Object chrome = shadowOf(web(main)).getWebChromeClient();
		// openFileChooser with this signature is not part of the public WebChromeClient API, so it
		// is found by reflection on the client's concrete class.
		Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		open.setAccessible(true);
		open.invoke(chrome, callback, "image/*", "");
		// In these tests the positive button opens the camera and the negative one opens the
		// document picker.
		clickDialog(button);
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** The crop screen gets the picture and writes a crop of the given size where the app asked. */
	private void crop(MainActivity main, Uri picture, int width, int height) throws Exception {
		// The crop screen is started after the camera or picker result, with the chosen picture as
		// its data.
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture, crop.getData());
		// Writes a picture of the given size where the app asked the crop screen to write, then
		// returns the crop result.
		picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height, false);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
	}

	private static int width(Uri picture) throws Exception {
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Decodes bounds only, so the width is read without loading the pixels.
		size.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(picture.getPath())) {
			BitmapFactory.decodeStream(in, null, size);
		}
		return size.outWidth;
	}

	@Test
	public void fileChooserTakesOrPicksAPictureCropsAndShrinksItOrHandsNullOnCancel() throws Exception {
		MainActivity main = seller();
		// Starts as Uri.EMPTY rather than null, so a later null proves the callback ran with null.
		Uri[] handed = { Uri.EMPTY };
		Intent camera = chooseFile(main, handed, DialogInterface.BUTTON_POSITIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(taken.getPath()), 3000, 1800, false);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		// The camera photo is 3000x1800 and the crop writes 2000x1200; the page then gets a file
		// 1000 wide, so a crop wider than 1000 is shrunk.
		crop(main, taken, 2000, 1200);
		assertEquals(1000, width(handed[0]));

		Intent pick = chooseFile(main, handed, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		Uri picked = Uri.fromFile(picture(new File(app.getExternalFilesDir(null), "shop.jpg"), 900, 540, false));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// A picked 900x540 picture cropped to 800x480 comes back 800 wide, so a crop narrower than
		// 1000 keeps its width.
		crop(main, picked, 800, 480);
		assertEquals(800, width(handed[0]));

		// A cancelled picker hands null to the page.
		shadowOf(main).receiveResult(chooseFile(main, handed, DialogInterface.BUTTON_NEGATIVE), Activity.RESULT_CANCELED, null);
		assertNull(handed[0]);
	}

	@Test
	public void fileChooserHandsNullWhenTheCropIsTooBigOrThePickedPictureHasNoPath() throws Exception {
		MainActivity main = seller();
		Uri[] handed = { Uri.EMPTY };
		// The camera result comes back without data; the crop screen still starts on the photo's
		// path.
		shadowOf(main).receiveResult(chooseFile(main, handed, DialogInterface.BUTTON_POSITIVE), Activity.RESULT_OK, null);
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		// a free-form crop of a detailed picture: still over 800K once shrunk to 1000x1000
		picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1500, 1500, true);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals("您截取的图片大小超出了限制(800K),请重新截图", ShadowToast.getTextOfLatestToast());
		assertNull(handed[0]);

		Intent pick = chooseFile(main, handed, DialogInterface.BUTTON_NEGATIVE);
		// Reset after the crop case, so the null below can only come from the content URI.
		handed[0] = Uri.EMPTY;
		// A content URI with no file path gives the page null.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.drive/document/42")));
		assertNull(handed[0]);
	}

	@Test
	public void loadErrorShowsErrorViewAndRetryReloads() throws Exception {
		MainActivity main = seller();
		WebView web = web(main);
		// An error reported while loading the navigation page hides the web view behind the error
		// layout.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR", page("navigation.jsp"));
		assertTrue(main.findViewById(R.id.errLay).isShown());
		assertFalse(web.isShown());
		main.findViewById(R.id.retryBtn).performClick();
		// Retry reloads the page once and hides the error layout.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertFalse(shown(main.findViewById(R.id.errLay)));
	}

	@Test
	public void unloginToNavAndCookieBroadcastsReachThePage() throws Exception {
		MainActivity main = seller();
		main.findViewById(R.id.main_bottom_upgrade).performClick();
		// Sent while the More tab is open: the main screen switches back to the front page tab and
		// loads login.jsp.
		app.sendBroadcast(new Intent(Constant.ACTION_UNLOGIN));
		await(() -> main.findViewById(R.id.webview).isShown());
		assertEquals(page("login.jsp"), shadowOf(web(main)).getLastLoadedUrl());
		assertTrue(selected(main, R.id.img_index, R.id.tv_index));

		app.sendBroadcast(new Intent(Constant.ACTION_TO_NAV));
		await(() -> shadowOf(web(main)).getLastLoadedUrl().contains("navigation.jsp"));
		// The navigation page is loaded through location.replace, which replaces the current
		// history entry instead of adding one.
		assertEquals("javascript:window.location.replace('" + page("navigation.jsp") + "')", shadowOf(web(main)).getLastLoadedUrl());

		String cookie = app.getCurrentCookie();
		assertTrue(cookie.startsWith("JSESSIONID="));
		// With the web view's cookies cleared, the change-cookie broadcast must write the app's
		// session cookie back for the server URL.
		CookieManager.getInstance().removeAllCookie();
		app.sendBroadcast(new Intent(Constant.ACTION_CHANGE_COOKIE));
		await(() -> cookie.equals(CookieManager.getInstance().getCookie(app.getServerURL())));
	}

	// ---- new orders ----

	@Test
	public void newOrderFoundByThePollRingsNotifiesAndOpensItsPage() throws Exception {
		// Added before login, so the first poll finds it; the test then opens More to show that
		// the new order brings back the front page tab with the order list.
		String id = server.addOrder("XIYI");
		MainActivity main = seller();
		main.findViewById(R.id.main_bottom_upgrade).performClick();
		await(() -> shadowOf(web(main)).getLastLoadedUrl().endsWith("xiyiOrderList.jsp"));
		assertEquals(page("xiyiOrderList.jsp"), shadowOf(web(main)).getLastLoadedUrl());
		assertTrue(selected(main, R.id.img_index, R.id.tv_index));
		assertTrue(main.findViewById(R.id.webview).isShown());
		await(() -> !ringThreads().isEmpty());
		// A found order vibrates, shows notice id 2 and, once handled, leaves the order at BOOK on
		// the server.
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("您有新的订单,请及时处理", shadowOf(shadowOf(nm).getNotification(2)).getContentText());
		assertEquals("BOOK", server.getOrderStatus(id));
	}

	@Test
	public void ringsOnceOrAlwaysAsTheSettingSays() throws Exception {
		MainActivity main = seller();
		main.findViewById(R.id.main_bottom_upgrade).performClick();
		main.findViewById(R.id.newOrderSettingBtn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewOrderSettingActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the setting screen is built from it
		// here.
		NewOrderSettingActivity setting = Robolectric.buildActivity(NewOrderSettingActivity.class, intent).setup().get();
		setting.findViewById(R.id.onceRadio).performClick();

		server.addOrder("COMMODITY");
		pushRefresh("COMMODITY");
		// With once chosen, one ring thread plays and then ends.
		await(() -> !ringThreads().isEmpty() && !ringThreads().get(0).isAlive());
		assertEquals(1, ringThreads().size());

		setting.findViewById(R.id.alwaysRadio).performClick();
		// With always chosen, the ringing repeats; entries 1 and 2 sharing a thread show one loop
		// plays again and again.
		await(() -> ringThreads().size() >= 3);
		assertEquals(ringThreads().get(1), ringThreads().get(2));
	}

	@Test
	public void lostSessionLogsInAgainAndGoesToNavigation() throws Exception {
		MainActivity main = seller();
		// Waits for the push binding, so the refresh after the session expiry can reach the app.
		await(() -> server.getPushChannel("1001") != null);
		server.expireSessions();
		pushRefresh("ROOMS");
		// The refresh on an expired session makes the app log in again and load the navigation
		// page.
		await(() -> server.hasSession("1001"));
		await(() -> shadowOf(web(main)).getLastLoadedUrl().contains("navigation.jsp"));
		server.addOrder("ROOMS");
		pushRefresh("ROOMS");
		// After the new login a further ROOMS order opens the rooms order list.
		await(() -> shadowOf(web(main)).getLastLoadedUrl().endsWith("roomsOrderList.jsp"));
	}

	@Test
	public void pollTimeChangeMovesTheTimerToFiveMinutesAndPollsAtOnce() throws Exception {
		MainActivity main = seller();
		await(() -> server.getPushChannel("1001") != null);
		server.addOrder("ROOMS");
		// The broadcast makes the service poll at once, which finds the ROOMS order and opens its
		// list.
		app.sendBroadcast(new Intent(Constant.ACTION_CHANGE_POLL_TIME_RECEIVE));
		await(() -> page("roomsOrderList.jsp").equals(shadowOf(web(main)).getLastLoadedUrl()));
		Field interval = ObtainNewOrderService.class.getDeclaredField("pollInterval");
		interval.setAccessible(true);
		// The poll interval becomes 5 * 60 * 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000L, interval.get(service.get()));
	}

	@Test
	public void twoQuickNewOrdersRingInOneLoopThatReleasesEachPassPlayer() throws Exception {
		seller();
		server.addOrder("COMMODITY");
		List<MediaPlayer> players = new ArrayList<>();
		// Replaces the Before listener and also keeps each player, so the test can check the first
		// one was released.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			synchronized (rings) {
				rings.add(Thread.currentThread());
				players.add(player);
			}
		});
		ApplicationContext.hasNewCommOrder = true;
		// Two calls in a row while the flag is set; both rings come from one thread, so the second
		// call joins the running loop instead of starting another.
		app.vibrateAndRing(app);
		app.vibrateAndRing(app);
		await(() -> ringThreads().size() >= 2);
		assertEquals(ringThreads().get(0), ringThreads().get(1));
		synchronized (rings) {
			// The first pass's player has reached END, so each pass releases its player before the
			// next one is created.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		}
	}

	private TimerTask pollTask() throws Exception {
		// The polling task is private to the service, so it is read by reflection.
		Field task = ObtainNewOrderService.class.getDeclaredField("task");
		task.setAccessible(true);
		return (TimerTask) task.get(service.get());
	}

	@Test
	public void serviceShowsItsIconAndStartedAgainKeepsOnePollingTask() throws Exception {
		seller();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notice id 1 is the service's own notification, shown with a small icon.
		assertNotNull(shadowOf(nm).getNotification(1).getSmallIcon());
		TimerTask first = pollTask();
		// A second start with start id 2 replaces the task: the old one is cancelled and a new one
		// runs.
		service.startCommand(0, 2);
		// cancel() answers false once the task was cancelled, true while it still runs
		assertFalse(first.cancel());
		assertTrue(pollTask().cancel());
	}

	// ---- push ----

	@Test
	public void pushBindPostsChannelAndRefreshMessageCountsAtOnce() throws Exception {
		MainActivity main = seller();
		await(() -> server.getPushChannel("1001") != null);
		// The channel posted to the server matches the app's stored push binding.
		assertEquals(app.getBindPushInfo().getChannelId(), server.getPushChannel("1001"));
		assertEquals("1001", app.getBindPushInfo().getStaffId());
		server.addOrder("COMMODITY");
		pushRefresh("COMMODITY");
		// A refresh push makes the app fetch the counts at once and open the commodity order list.
		await(() -> page("commodityOrderList.jsp").equals(shadowOf(web(main)).getLastLoadedUrl()));
	}

	// ---- the More tab ----

	@Test
	public void moreTabShowsVersionAndDownloadsTheOfferedUpdate() throws Exception {
		MainActivity main = seller();
		main.findViewById(R.id.main_bottom_upgrade).performClick();
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The More tab shows the installed versionName from the package manager.
		assertEquals("当前版本:" + version, ((TextView) main.findViewById(R.id.versionTv)).getText().toString());

		main.findViewById(R.id.checkVersionBtn).performClick();
		await(() -> latestDialog() != null && latestDialog().isShowing() && "是否下载新版本?".equals(shadowOf(latestDialog()).getMessage()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NotificationUpdateActivity.class.getName(), intent.getComponent().getClassName());
		NotificationUpdateActivity update = Robolectric.buildActivity(NotificationUpdateActivity.class, intent).setup().get();
		// Held in an array because the lambda below can only capture effectively final locals.
		Intent[] install = new Intent[1];
		await(() -> (install[0] = shadowOf(update).getNextStartedActivity()) != null);
		// When the download ends, progress reads 100%, the install screen gets an APK type with a
		// non-empty file, and the update screen finishes.
		assertEquals("100%", ((TextView) update.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue(new File(install[0].getData().getPath()).length() > 0);
		assertTrue(update.isFinishing());

		// Once the server's version equals the installed one, the check shows a toast instead of a
		// dialog.
		server.releaseVersion(version);
		main.findViewById(R.id.checkVersionBtn).performClick();
		await(() -> "您当前使用的是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logoutAsksThenLogsOutAndStopsServicePushImAndNotices() throws Exception {
		server.addOrder("COMMODITY");
		MainActivity main = seller();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> server.getPushChannel("1001") != null && shadowOf(nm).getNotification(2) != null);
		String cookie = app.getCurrentCookie();
		main.findViewById(R.id.main_bottom_upgrade).performClick();
		main.findViewById(R.id.logoutBtn).performClick();
		assertEquals("您确定要退出吗?退出后将无法收到和处理新订单!", shadowOf(latestDialog()).getMessage());
		// In this dialog the negative button confirms the logout.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		await(main::isFinishing);
		// Logout removes the new-order notice with id 2.
		assertNull(shadowOf(nm).getNotification(2));
		// the server no longer knows the session the app held
		assertTrue(new HttpHelper().doPostData(app, app.getServerURL() + "/" + Constant.URL_FIND_GOODS_ORDER_COUNT, new HashMap<>(), cookie).contains("\"login\""));
		assertNull(RongIMClient.getInstance().getCurrentUserId());
		// The push library refuses messages once logout has unbound it.
		assertFalse(PushManager.pushMessage(app, "{\"flag\":\"refresh\"}"));
		assertEquals(ObtainNewOrderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Destroyed here and set to null, so the After method does not destroy the service a
		// second time.
		service.destroy();
		service = null;
		// Nothing restarts the polling service after logout.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
