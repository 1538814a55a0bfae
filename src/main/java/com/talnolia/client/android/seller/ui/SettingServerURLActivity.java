/*
 * Edits the server address and port kept on the ApplicationContext singleton. onCreate fills two
 * text fields from the stored ServerInfo. The save button writes the field text back and closes
 * the screen. The reset button only reloads default values from ConfigManager into the fields.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.config.ConfigManager;
import com.talnolia.client.android.seller.domain.ServerInfo;
import com.talnolia.client.android.seller.service.ApplicationContext;

public class SettingServerURLActivity extends Activity {
	
	private EditText et_serverIP;
	private EditText et_serverPort;
	private Button saveBtn;
	private Button resetBtn;
	private TextView tv_title;
	
	private ServerInfo serverInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_serverurl);
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("设置");
		et_serverIP=(EditText)findViewById(R.id.et_serverIP);	
		et_serverPort=(EditText)findViewById(R.id.et_serverPort);
		saveBtn=(Button)findViewById(R.id.saveBtn);
		resetBtn=(Button)findViewById(R.id.resetBtn);

		serverInfo=ApplicationContext.mApplicationContext.getServerInfo();
		// With no stored ServerInfo the fields are left empty, and saving then stores whatever the
		// user typed.
		if(serverInfo != null){
			et_serverIP.setText(serverInfo.getServerIP());
			et_serverPort.setText(serverInfo.getServerPort());			
		}
		
		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String serverIP=et_serverIP.getText().toString();
				String serverPort=et_serverPort.getText().toString();
				// The text is passed on exactly as typed, empty strings included, and nothing is
				// stored until this button is pressed.
				ApplicationContext.mApplicationContext.setServerInfo(serverIP, serverPort);
				finish();
			}
		});
		
		resetBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// Reset only overwrites the fields, so the defaults take effect only after save is
				// pressed; leaving through back keeps the previously stored address and port.
				String serverIP=ConfigManager.getInstance().getValueFormFile(ConfigManager.SERVER_IP);
				String serverPort=ConfigManager.getInstance().getValueFormFile(ConfigManager.SERVER_PORT);
				et_serverIP.setText(serverIP);
				et_serverPort.setText(serverPort);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
