/*
 * Start screen. On a launch where ApplicationContext holds no server info, it copies the four
 * server settings from config.properties through ConfigManager. It then opens LoginActivity and
 * finishes itself.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.config.ConfigManager;
import com.talnolia.client.android.seller.service.ApplicationContext;

/**
 * 启动页：首次运行时从config.properties保存服务端信息，然后进入登录页
 */
public class InitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_init);

		// Once server info has been saved, later launches keep it and do not read the file again.
		if (ApplicationContext.mApplicationContext.getServerInfo() == null) {
			ConfigManager config = ConfigManager.getInstance();
			ApplicationContext.mApplicationContext.setServerInfo(
					config.getValueFormFile(ConfigManager.SERVER_PROTOCOL),
					config.getValueFormFile(ConfigManager.SERVER_IP),
					config.getValueFormFile(ConfigManager.SERVER_PORT),
					config.getValueFormFile(ConfigManager.SERVER_URL_START));
		}
		startActivity(new Intent(this, LoginActivity.class));
		// Finished so that pressing back on the login screen does not return here.
		finish();
	}
}
