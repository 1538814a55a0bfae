/*
 * Drives start-up and login against the SellerServer that SellerTestBase starts for each test. It
 * covers the first start, the server setting, the form's checks, wrong and right logins, the chat
 * token, remembered fields, network faults and lost sessions. Replies arrive on background tasks,
 * so checks wait through await, which turns the main looper until a condition holds. The server is
 * queried with hasSession and steered with refuseTokens, setField and expireSessions to bring
 * about each case. post sends a single action through AccessNetworkAsync and returns the message
 * code its BaseHandler received.
 */
package com.talnolia.client.android.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.ui.InitActivity;
import com.talnolia.client.android.seller.ui.LoginActivity;
import com.talnolia.client.android.seller.ui.MainActivity;
import com.talnolia.client.android.seller.ui.SettingServerURLActivity;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Through the seller-server stand-in: first start, server setting, login, network errors and lost sessions. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest extends SellerTestBase {

	@Test
	public void firstStartStoresConfigAndOpensLogin() {
		// Clearing the stored server setting makes InitActivity treat this as a first start and
		// write the default address, which replaces the port SellerTestBase set.
		app.getSharedPreferences(Constant.SERVER_INFO, Context.MODE_PRIVATE).edit().clear().commit();
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertEquals("http://127.0.0.1:8080/seller", app.getServerURL());
		assertEquals(LoginActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
		assertTrue(init.isFinishing());
	}

	@Test
	public void serverSettingShowsSavesAndResets() {
		// The stored IP and port must fill the two fields when the screen opens, rather than the
		// defaults.
		app.setServerInfo("127.0.0.2", "1");
		SettingServerURLActivity setting = Robolectric.buildActivity(SettingServerURLActivity.class).setup().get();
		EditText ip = (EditText) setting.findViewById(R.id.et_serverIP);
		EditText port = (EditText) setting.findViewById(R.id.et_serverPort);
		assertEquals("127.0.0.2", ip.getText().toString());
		assertEquals("1", port.getText().toString());

		setting.findViewById(R.id.resetBtn).performClick();
		assertEquals("127.0.0.1", ip.getText().toString());
		assertEquals("8080", port.getText().toString());

		// Keeps the reset IP and puts in the running server's port, so the saved address reaches
		// the server.
		port.setText(String.valueOf(server.getPort()));
		setting.findViewById(R.id.saveBtn).performClick();
		assertTrue(setting.isFinishing());
		// the next request goes to the saved address
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A login that reaches MainActivity shows that the saved port, not the default 8080, is in
		// use.
		assertEquals(MainActivity.class.getName(), login(login, "seller", "123456").getComponent().getClassName());
	}

	@Test
	public void emptyFieldsShowTheirDialogAndSendNothing() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With both fields empty, the username check comes first and only its dialog appears.
		login.findViewById(R.id.bt_login).performClick();
		assertEquals("请输入用户名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((TextView) login.findViewById(R.id.et_login_username)).setText("seller");
		login.findViewById(R.id.bt_login).performClick();
		// The expected message ends in a space, so equality needs that space too.
		assertEquals("请输入密码 ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("登录", ((Button) login.findViewById(R.id.bt_login)).getText().toString());
		// No session for staff 1001 means no login request reached the server.
		assertFalse(server.hasSession("1001"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndRestoresTheButton() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_login_username)).setText("seller");
		((TextView) login.findViewById(R.id.et_login_password)).setText("wrong");
		Button button = (Button) login.findViewById(R.id.bt_login);
		button.performClick();
		// Checked right after the click, before the looper delivers the reply: the button shows
		// the busy text and refuses clicks while the request is out.
		assertEquals("正在登录...", button.getText().toString());
		assertFalse(button.isClickable());
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("登录", button.getText().toString());
		assertTrue(button.isClickable());
		assertNull(app.getUserInfo());
	}

	@Test
	public void rightLoginStoresUserGetsTokenConnectsAndOpensMain() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent main = login(login, "seller", "123456");
		assertEquals("success", main.getStringExtra("connectRongState"));
		assertEquals("123456", app.getUserInfo().getPassword());
		assertEquals("1001", app.getUserInfo().getStaffId());
		assertEquals("seller", app.getUserRole().getRoleName());
		// The saved chat token belongs to the logged-in staff id, 1001.
		assertEquals("1001", app.getSavedRongCloudToken().getUserId());
		assertTrue(server.hasSession("1001"));
		assertTrue(app.getCurrentCookie().startsWith("JSESSIONID="));
		assertTrue(login.isFinishing());

		// the saved name and password fill the form next time; unchecking "remember" stores no password
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Both fields are filled from what the first login saved.
		assertEquals("seller", ((EditText) again.findViewById(R.id.et_login_username)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.et_login_password)).getText().toString());
		((CheckBox) again.findViewById(R.id.cb_login_remember_password)).setChecked(false);
		login(again, "agent", "888888");
		// With remember unchecked, the stored password is empty text rather than null.
		assertEquals("", app.getUserInfo().getPassword());
		assertEquals("agent", app.getUserRole().getRoleName());
	}

	@Test
	public void refusedChatTokenStillOpensMainAndAnUnreadableLoginReplyRestoresTheButton() {
		// With the server refusing the chat token, the chat step fails but MainActivity still
		// opens, carrying fail.
		server.refuseTokens("1004");
		Intent main = login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "seller", "123456");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("fail", main.getStringExtra("connectRongState"));

		// A null real_name for seller makes the login reply unreadable to the app, which then
		// shows the unknown-error toast instead of opening the main screen.
		server.setField("staff", "login_name", "seller", "real_name", null);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button button = (Button) again.findViewById(R.id.bt_login);
		// The form was filled from the saved login, so a bare click sends seller and 123456.
		button.performClick();
		await(() -> app.getString(R.string.unknownErr).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("登录", button.getText().toString());
		assertTrue(button.isClickable());
	}

	@Test
	public void agentLoginSkipsTheChat() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An agent login reports fail and stores no chat token, because no chat step runs for that
		// role.
		assertEquals("fail", login(login, "agent", "888888").getStringExtra("connectRongState"));
		assertNull(app.getSavedRongCloudToken());
	}

	@Test
	public void showPasswordSwitchesTheInputType() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText password = (EditText) login.findViewById(R.id.et_login_password);
		CheckBox show = (CheckBox) login.findViewById(R.id.cb_login_open_password);
		show.setChecked(true);
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT, password.getInputType());
		show.setChecked(false);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, password.getInputType());
	}

	/** Posts one action through the network task and returns the message code its handler got. */
	private int post(String action) {
		// 99 means no message yet, so it must differ from every code the handler can receive.
		int[] what = { 99 };
		Handler handler = new BaseHandler(app) {
			@Override
			public void handleMessage(Message msg) {
				what[0] = msg.what;
				// Calling through keeps BaseHandler's own handling, including the toasts the tests
				// below check.
				super.handleMessage(msg);
			}

			// The success path is left empty because only the message code matters here.
			@Override
			public void processSuccessData(Message msg) {
			}
		};
		new AccessNetworkAsync(app, new HashMap<String, String>(), action, false).execute(handler);
		await(() -> what[0] != 99);
		return what[0];
	}

	@Test
	public void networkFaultsReachTheHandler() throws Exception {
		// Each case below sets up one fault and checks both the code the handler got and the toast
		// BaseHandler shows for it.
		assertEquals(Constant.MSG_GETDATA_ERROR, post("2.0/zlydSeller/login.jsp"));
		assertEquals(app.getString(R.string.getDataErr), ShadowToast.getTextOfLatestToast());

		// A path prefix the server does not serve, none, gives the unknown-HTTP code.
		app.setServerInfo("http", "127.0.0.1", String.valueOf(server.getPort()), "none");
		assertEquals(Constant.MSG_HTTP_UNKNOWN, post("android/seller/login.action"));
		assertEquals(app.getString(R.string.httpUnknownErr), ShadowToast.getTextOfLatestToast());

		// This socket accepts the connection on a free port and then stays silent for 15 seconds.
		// The request can end in MSG_TIMEOUT only if the app's timeout is shorter than that and
		// shorter than await's 20-second limit.
		try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			app.setServerInfo("http", "127.0.0.1", String.valueOf(silent.getLocalPort()), "seller");
			new Thread(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(15000);
				} catch (Exception e) {
				}
			}).start();
			assertEquals(Constant.MSG_TIMEOUT, post("android/seller/login.action"));
			assertEquals(app.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void lostSessionLogsInAgainOrAsksForLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(login, "seller", "123456");
		// Dropping every server session makes the next request come back as not logged in.
		server.expireSessions();
		assertEquals(Constant.MSG_UNLOGIN, post("android/seller/findQuickMsg.action"));
		// With a saved login, the app logs in again by itself: a new session appears for 1001 and
		// one ACTION_TO_NAV broadcast is sent.
		await(() -> server.hasSession("1001"));
		await(() -> broadcasts(Constant.ACTION_TO_NAV) == 1);

		// Clearing the saved login leaves nothing to log in with, so the app broadcasts
		// ACTION_UNLOGIN instead.
		app.getSharedPreferences(Constant.LOGIN_INFO, Context.MODE_PRIVATE).edit().clear().commit();
		server.expireSessions();
		post("android/seller/findQuickMsg.action");
		await(() -> broadcasts(Constant.ACTION_UNLOGIN) == 1);
	}

	private int broadcasts(String action) {
		// Robolectric records every broadcast sent through the application, and counting by action
		// tells the two outcomes above apart.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return (int) sent.stream().filter(i -> action.equals(i.getAction())).count();
	}
}
