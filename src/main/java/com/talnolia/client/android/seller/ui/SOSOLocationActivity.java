/*
 * The Intent extra selects the mode. In view mode the fields are filled from the message and
 * locked, and the enter button is hidden. In pick mode the coordinates are prefilled from the
 * newest last-known fix. On enter, sendLocation checks the input, passes a LocationMessage to the
 * callback held by RongCloudUtilContext, clears that callback, and finishes.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.service.RongCloudUtilContext;
import com.talnolia.client.android.seller.utils.StringUtils;

import io.rong.imkit.RongIM;
import io.rong.message.LocationMessage;

/**
 * 位置页面：不带参数启动时选择位置，经RongCloudUtilContext保存的回调发回会话；
 * 带"location"(LocationMessage)启动时显示该位置。地图只是占位区域.
 */
public class SOSOLocationActivity extends Activity {

	private EditText mLatitude;
	private EditText mLongitude;
	private EditText mAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.de_ac_soso_map);
		TextView title = (TextView) findViewById(R.id.tv_title);
		mLatitude = (EditText) findViewById(R.id.et_latitude);
		mLongitude = (EditText) findViewById(R.id.et_longitude);
		mAddress = (EditText) findViewById(R.id.et_address);
		View enter = findViewById(R.id.enter);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LocationMessage location = getIntent().getParcelableExtra("location");
		if (location != null) {
			// 显示位置
			title.setText("位置信息");
			mLatitude.setText(String.valueOf(location.getLat()));
			mLongitude.setText(String.valueOf(location.getLng()));
			mAddress.setText(location.getPoi());
			// Disabled fields plus a hidden enter button make the view mode read-only.
			mLatitude.setEnabled(false);
			mLongitude.setEnabled(false);
			mAddress.setEnabled(false);
			enter.setVisibility(View.GONE);
		} else {
			// 选择位置，有最近的定位时预先填好经纬度
			Location last = getLastKnownLocation();
			if (last != null) {
				mLatitude.setText(String.valueOf(last.getLatitude()));
				mLongitude.setText(String.valueOf(last.getLongitude()));
			}
			enter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendLocation();
				}
			});
		}
	}

	private Location getLastKnownLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// Only enabled providers are checked. The newest fix wins by getTime: with one fix at 1000
		// and another at 2000, the second is kept. The result is null when no provider has a fix.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	private void sendLocation() {
		double lat;
		double lng;
		try {
			// Trimmed text must parse as a double. An empty field or one holding letters throws
			// here and gets the coordinate toast. The range is not checked, so 200 is accepted.
			lat = Double.parseDouble(mLatitude.getText().toString().trim());
			lng = Double.parseDouble(mLongitude.getText().toString().trim());
		} catch (NumberFormatException e) {
			Toast.makeText(this, "请输入正确的经纬度", Toast.LENGTH_SHORT).show();
			return;
		}
		String poi = mAddress.getText().toString().trim();
		// An address that is blank after trimming is refused, and the screen stays open.
		if (StringUtils.isEmpty(poi)) {
			Toast.makeText(this, "请输入地址", Toast.LENGTH_SHORT).show();
			return;
		}
		RongIM.LocationProvider.LocationCallback callback = RongCloudUtilContext
				.getInstance().getLastLocationCallback();
		if (callback != null) {
			// The callback is used once and then cleared, so a second send cannot reuse it. With
			// no pending callback, nothing is sent but the screen still closes.
			callback.onSuccess(LocationMessage.obtain(lat, lng, poi));
			RongCloudUtilContext.getInstance().setLastLocationCallback(null);
		}
		finish();
	}
}
