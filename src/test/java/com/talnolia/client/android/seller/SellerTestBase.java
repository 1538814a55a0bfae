package com.talnolia.client.android.seller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnolia.client.android.seller.databse.UserInfoDao;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.ui.LoginActivity;
import com.talnolia.client.android.seller.ui.MainActivity;
import com.talnolia.client.android.seller.utils.ProcessUnLoginUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sellerserver.SellerServer;

/** Starts the seller-server stand-in for each test and points the app at it through its own server setting. */
public abstract class SellerTestBase {

	protected SellerServer server;
	protected ApplicationContext app;

	@Before
	public void startServer() throws Exception {
		server = SellerServer.start();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// the app's singletons outlive one test's Application in Robolectric's sandbox
		clearStatic(UserInfoDao.class, "userInfodao");
		clearStatic(ProcessUnLoginUtil.class, "processUnLoginUtil");
		app.setServerInfo("http", "127.0.0.1", String.valueOf(server.getPort()), "seller");
	}

	@After
	public void stopServer() {
		// a ringing thread stops at its next turn once no new order is flagged
		ApplicationContext.hasNewCommOrder = false;
		ApplicationContext.hasNewRoomsOrder = false;
		ApplicationContext.hasNewXiyiOrder = false;
		server.stop();
	}

	/**
	 * Nulls a private static field by reflection; renaming the field makes getDeclaredField throw
	 * NoSuchFieldException.
	 */
	private static void clearStatic(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until the condition holds, while the app's background tasks talk to the server. */
	public static void await(BooleanSupplier condition) {
		// The 20-second wall-clock limit is checked after the condition, so a condition met on the
		// last run still passes.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the main-thread tasks posted so far, such as results handed back from
			// background threads, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			try {
				// The short sleep lets background threads progress between looper runs.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Logs in through LoginActivity and returns the activity it starts next (MainActivity on success). */
	protected Intent login(LoginActivity login, String name, String password) {
		((TextView) login.findViewById(R.id.et_login_username)).setText(name);
		((TextView) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so it is kept in next[0] the
		// moment it is seen.
		await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The program's path to the main screen: LoginActivity, a right login, then MainActivity. */
	protected MainActivity loginToMain(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = login(login, name, password);
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	protected static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static View row(ListView list, int position) {
		// No recycled view is passed, so every call builds a new row.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	protected static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** Writes a JPEG of the given size, one colour or noise, as the camera or the crop screen does. */
	protected static File picture(File file, int width, int height, boolean noise) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// One int per pixel: 1000 x 1000 gives 1,000,000 ints, 4 MB, beside the bitmap itself.
		int[] pixels = new int[width * height];
		// Seed 1 gives the same noise in every run, so a noisy picture compresses to the same size
		// each time.
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is forced to 0xFF so every pixel is opaque.
			pixels[i] = noise ? 0xFF000000 | random.nextInt() : 0xFF3366CC;
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		// The result of mkdirs is ignored; a folder that can't be made shows up when the stream
		// opens.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
