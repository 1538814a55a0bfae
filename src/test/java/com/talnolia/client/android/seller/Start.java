/*
 * Runs the app end to end for someone watching the console. It starts SellerServer and launches
 * the activity that answers the launcher intent, then builds LoginActivity from the intent that
 * activity started. It types the server's IP and port into the settings screen and logs in as
 * seller, then builds whatever activity the login starts. After each screen is built, print writes
 * its visible texts, web addresses and named images. The server is stopped in the finally block
 * even when a step throws.
 */
package com.talnolia.client.android.seller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnolia.client.android.seller.ui.LoginActivity;
import com.talnolia.client.android.seller.ui.SettingServerURLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sellerserver.SellerServer;

/**
 * The start command (see README): starts the seller-server stand-in, launches the manifest's launcher
 * activity in Robolectric, points the app at the stand-in through the settings screen, logs in and
 * prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		SellerServer server = SellerServer.start();
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// Takes the first activity in this package that resolves the launcher intent; get(0)
			// throws if the manifest declares none.
			ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
			Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
			Activity init = Robolectric.buildActivity(cls, main).setup().get();
			print(init);
			// Robolectric only records starts, so the recorded intent is built here, always as
			// LoginActivity, whatever component it names.
			Intent next = shadowOf(init).getNextStartedActivity();
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
			print(login);

			// The settings link starts the settings screen; that recorded start supplies the
			// intent used to build it.
			login.findViewById(R.id.settingTv).performClick();
			SettingServerURLActivity setting = Robolectric.buildActivity(SettingServerURLActivity.class,
					shadowOf(login).getNextStartedActivity()).setup().get();
			((TextView) setting.findViewById(R.id.et_serverIP)).setText("127.0.0.1");
			((TextView) setting.findViewById(R.id.et_serverPort)).setText(String.valueOf(server.getPort()));
			print(setting);
			// Saving stores the typed IP and port as the app's server setting, so the login
			// request below goes to the running server.
			setting.findViewById(R.id.saveBtn).performClick();

			((TextView) login.findViewById(R.id.et_login_username)).setText("seller");
			((TextView) login.findViewById(R.id.et_login_password)).setText("123456");
			login.findViewById(R.id.bt_login).performClick();
			Intent[] started = new Intent[1];
			// The login request runs in the background, so the main looper is turned until the
			// login screen records the next start.
			SellerTestBase.await(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
			// Builds the class the login actually started instead of assuming MainActivity.
			print(Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class),
					started[0]).setup().get());
		} finally {
			server.stop();
		}
	}

	private static void print(Activity activity) {
		// Idles the main looper first, so work posted during setup shows in the dump.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own resources, are printed by name; framework
		// ids and views without an id print no name.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + id + ": " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println(indent + "WebView" + id + ": " + ((WebView) view).getUrl());
		} else if (view instanceof ImageView && !id.isEmpty()) {
			System.out.println(indent + "ImageView" + id);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
