/*
 * Opens every activity the manifest declares after storing a current user, then two fragments
 * inside a bare FragmentActivity, and requires each to come up with a view. A view lookup that is
 * missing, or cast to the wrong type, throws while the screen is being built and fails the test.
 * Activities that read extras at start get a prepared intent keyed by their simple class name; all
 * others get an empty intent.
 */
package com.talnolia.client.android.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.talnolia.client.android.seller.domain.UpdateInfo;
import com.talnolia.client.android.seller.ui.CommodityListFragment;
import com.talnolia.client.android.seller.ui.MyConversationListFragment;

import io.rong.message.LocationMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen opens on its own resources: each view the code looks up is there and of the type it casts to. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends SellerTestBase {

	@Test
	public void everyActivityAndFragmentOpens() throws Exception {
		app.setUserInfo("seller", "卖家", "1001", "123456");
		Map<String, Intent> extras = new HashMap<>();
		// Keys must match the simple class name cut from the manifest entry below; a screen whose
		// name is not in this map gets an empty intent.
		extras.put("ConversationActivity", new Intent(Intent.ACTION_VIEW,
				Uri.parse("rong://com.talnolia.client.android.seller/conversation/private?targetId=2001&title=a")));
		UpdateInfo update = new UpdateInfo();
		update.setVersionName("2.0");
		// The URL is built on the live server address, so the update screen points at the server
		// this test started.
		update.setApkUrl(app.getServerURL() + "/download/AmodeSellerClient-2.0.apk");
		extras.put("NotificationUpdateActivity", new Intent().putExtra("updateInfo", update));
		extras.put("PhotoActivity", new Intent().putExtra("photo", Uri.parse("file:///none.jpg")));
		extras.put("SOSOLocationActivity", new Intent().putExtra("location", LocationMessage.obtain(30.5, 114.3, "武汉")));
		extras.put("EditCommodityTypeActivity", new Intent().putExtra("sellWay", "BOTH"));

		ActivityInfo[] activities = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// Sixteen is the manifest's activity count, so adding or removing an activity fails here
		// until this number changes with it.
		assertEquals(16, activities.length);
		for (ActivityInfo info : activities) {
			// Keeps the text after the last dot; for example, a name ending in .ui.PhotoActivity
			// gives PhotoActivity, the key used in extras.
			String name = info.name.substring(info.name.lastIndexOf('.') + 1);
			Intent intent = extras.containsKey(name) ? extras.get(name) : new Intent();
			// setup() drives create, start, resume and visible, so view lookups made in any of
			// those steps run here.
			Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
			assertNotNull(name, activity.getWindow().getDecorView());
		}

		for (Fragment fragment : new Fragment[] { new CommodityListFragment(), new MyConversationListFragment() }) {
			// Each fragment gets a fresh host, so one fragment's state cannot carry into the
			// other.
			FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			// commit() only schedules the add; running pending transactions makes the fragment
			// create its view before the check.
			host.getSupportFragmentManager().executePendingTransactions();
			assertTrue(fragment.getView() != null);
		}
	}
}
