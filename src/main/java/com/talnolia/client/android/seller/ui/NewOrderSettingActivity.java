/*
 * Lets the user pick one of two new-order alert modes, stored as a boolean tip setting on the
 * shared ApplicationContext singleton. onCreate reads the stored flag to set the two radio
 * buttons. Each radio's click handler writes the flag back at once, so there is no separate save
 * step. The back button only closes the screen.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.service.ApplicationContext;

public class NewOrderSettingActivity extends Activity {
	
	private ImageButton commonBackBtn;	
	private RadioButton onceRadio;
	private RadioButton alwaysRadio;
	private TextView tv_title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_setting);
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("新订单提醒");
		commonBackBtn=(ImageButton)findViewById(R.id.commonBackBtn);
		onceRadio = (RadioButton) findViewById(R.id.onceRadio);
		alwaysRadio = (RadioButton) findViewById(R.id.alwaysRadio);
		
		// A stored true checks onceRadio and false checks alwaysRadio; setting them as complements
		// means exactly one starts checked.
		boolean tipOnce=ApplicationContext.mApplicationContext.getTipInfo();
		onceRadio.setChecked(tipOnce);
		alwaysRadio.setChecked(!tipOnce);
		
		onceRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sibling is cleared by hand to keep the pair mutually exclusive, and the
				// stored value for once is true.
				alwaysRadio.setChecked(false);
				ApplicationContext.mApplicationContext.setTipInfo(true);
			}
		});
		
		alwaysRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking always stores false and then runs vibrateAndRing with this activity, so
				// the alert plays as soon as the option is chosen.
				onceRadio.setChecked(false);
				ApplicationContext.mApplicationContext.setTipInfo(false);
				ApplicationContext.mApplicationContext.vibrateAndRing(NewOrderSettingActivity.this);
			}
		});
		
		
		commonBackBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   finish();
			}
		});
	}

}
