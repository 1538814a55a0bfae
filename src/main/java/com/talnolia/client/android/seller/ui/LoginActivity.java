/*
 * Runs the seller login screen: it prefills saved credentials, checks the two fields, sends the
 * login name and password through AccessNetworkAsync, and handles the reply in loginHandler.
 * processLoginSuccessful stores the user and role. It then either opens MainActivity at once or
 * makes sure a RongCloud token exists, reusing the saved one for the same staff id or fetching one
 * through rongTokenHandler, before startConnect opens the chat connection. Connect outcomes and a
 * 30-second timer end in enterMainActivity, except a first incorrect-token reply, which fetches a
 * token once more. The fields loginName, passWord and currentUserName carry values from the click
 * into these later asynchronous callbacks.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.databse.UserInfoDao;
import com.talnolia.client.android.seller.domain.RongCloudUser;
import com.talnolia.client.android.seller.domain.User;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.utils.StringUtils;
import com.talnolia.client.android.seller.widget.MessageBox;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Set from the text boxes when login is clicked and read again in processLoginSuccessful,
	 * where passWord is blanked if the password is not to be remembered.
	 */
	private String loginName;
	private String passWord;
	private Button loginButton;
	private CheckBox rememberPassword;
	private EditText loginUsernameEditText;
	private EditText loginPasswordEditText;
	private TextView settingTv;
	/**
	 * Mirrors the remember-password box through its listener and decides whether the real password
	 * reaches setUserInfo.
	 */
	private boolean isRemember = false;
	/**
	 * The staff real_name from the login reply, later saved with the chat token and in the local
	 * user row.
	 */
	private String currentUserName;
	
	/**
	 * Allows one token refetch after an incorrect-token callback; a second one takes the "fail"
	 * path.
	 */
	private boolean hasReGetToken = false;
	/**
	 * Set on every final connect outcome so the 30-second timer in startConnect does not open the
	 * main screen as well.
	 */
	private boolean hasFinishedConnect = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		loginUsernameEditText = (EditText) findViewById(R.id.et_login_username);
		loginPasswordEditText = (EditText) findViewById(R.id.et_login_password);
		loginButton = (Button) findViewById(R.id.bt_login);
		
		rememberPassword = (CheckBox) findViewById(R.id.cb_login_remember_password);
		
		settingTv = (TextView) findViewById(R.id.settingTv);
		settingTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        settingTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, SettingServerURLActivity.class);
				startActivity(intent);
			}
		});
        
		// A saved user with a non-empty password checks remember, and one with an empty password
		// leaves it unchecked. An empty password is what gets stored when remember was off. These
		// setText calls run before the watcher is attached, so the prefilled password is not
		// cleared.
		User user = ApplicationContext.mApplicationContext.getUserInfo();
		String savedUserName = "";
		String savedPassword = "";
		if(user != null){
			savedUserName = user.getLoginName();
			savedPassword = user.getPassword();
		}
		if(!TextUtils.isEmpty(savedUserName)){
			loginUsernameEditText.setText(savedUserName);
			if(savedPassword.length() > 0){
				loginPasswordEditText.setText(savedPassword);
				rememberPassword.setChecked(true);
				isRemember = true;
			}else{
				rememberPassword.setChecked(false);
				isRemember = false;
			} 
		}
		
		CheckBox passwordCheckBox = (CheckBox) findViewById(R.id.cb_login_open_password);
		// Shows the password as plain text while checked and masks it again when cleared; both
		// input types keep TYPE_CLASS_TEXT.
		passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					loginPasswordEditText
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
				} else {
					loginPasswordEditText
							.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
			}
		});

		rememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isRemember = true;
				} else {
					isRemember = false;
				}
			}
		});

		// Forces the box checked after its listener is attached. CompoundButton only calls the
		// listener on a real change, so isRemember turns true here only if the box was unchecked
		// before.
		rememberPassword.setChecked(true);
		
		loginUsernameEditText.addTextChangedListener(watcher);
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty field shows an alert and takes focus; nothing is sent.
				if (loginUsernameEditText.getText().length() == 0) {
					Dialog dialog = MessageBox.createAlertDialog("请输入用户名", "确定", LoginActivity.this);
					dialog.show();
					loginUsernameEditText.requestFocus();
				} else if (loginPasswordEditText.getText().length() == 0) {
					Dialog dialog = MessageBox.createAlertDialog("请输入密码 ", "确定", LoginActivity.this);
					dialog.show();
					loginPasswordEditText.requestFocus();
				} else {
					// Marks the button busy and unclickable while the request runs; resetLoginBtn
					// undoes this.
					loginButton.setText("正在登录...");
					loginButton.setBackgroundResource(R.drawable.button_confirm_disabled_selector);
					loginButton.setClickable(false);

					loginName = loginUsernameEditText.getText().toString();
					passWord = loginPasswordEditText.getText().toString();

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("login_name", loginName);
					params.put("password", passWord);

					// The reply arrives at loginHandler, whose BaseHandler callbacks separate
					// success from the failure cases.
					AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(LoginActivity.this, params,Constant.URL_LOGIN, false);
					accessNetworkAsyn.execute(loginHandler);
				}
			}
		});
	}
	
	/**
	 * Restores the label, background and clickability changed on click.
	 */
	private void resetLoginBtn(){
		loginButton.setText("登录");
		loginButton.setBackgroundResource(R.drawable.button_confirm_selector);
		loginButton.setClickable(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void processLoginSuccessful(String data) {
		try {
			// getJSONObject and getString throw if "staff", "real_name" or "staff_id" is missing,
			// which lands in the catch below; optString yields an empty string for a missing
			// agent_id.
			JSONObject obj = new JSONObject(data);
			JSONObject userInfo = obj.getJSONObject("staff");
			String userName = userInfo.getString("real_name");
			currentUserName = userName;
			String userId = userInfo.getString("staff_id");
			String agentId = userInfo.optString("agent_id");
			if(!isRemember){
				passWord = "";
			}
			
			ApplicationContext.mApplicationContext.setUserInfo(loginName, userName, userId, passWord);
			// An empty agent_id or the literal text "null" marks a seller, and anything else an
			// agent; for example "12" gives "agent".
			if (TextUtils.isEmpty(agentId)||"null".equals(agentId)) {
				ApplicationContext.mApplicationContext.setUserRole("seller");
			} else {
				ApplicationContext.mApplicationContext.setUserRole("agent");
			}
			// When StringUtils finds agent_id non-empty, the main screen opens at once with "fail"
			// and no chat connection is made.
			if(!StringUtils.isEmpty(agentId)){
				enterMainActivity("fail");
			}else{
				// A token is fetched when none is saved or the saved one belongs to another staff
				// id; a saved token for the same id goes straight to startConnect.
				if(ApplicationContext.mApplicationContext.getSavedRongCloudToken() == null){
					obtainTokenAndSaveUser(userId, userName);
				}else{
					//只有保存的用户ID一致，才不需要重新获取token
					RongCloudUser tmpRongCloudUser = ApplicationContext.mApplicationContext.getSavedRongCloudToken();
					if(tmpRongCloudUser.getUserId().equals(userId)){
						startConnect();
					}else{
						obtainTokenAndSaveUser(userId, userName);
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Reached on malformed or incomplete JSON; the button is re-enabled so the user can
			// retry.
			MessageBox.CreateToast(LoginActivity.this ,this.getString(R.string.unknownErr)).show();
			resetLoginBtn();
		}
	}
	
	/**
	 * Each non-success callback only re-enables the button, so a failed login leaves the user on
	 * this screen.
	 */
	private Handler loginHandler = new BaseHandler(this){
		@Override
		public void processSuccessData(Message msg) {
			String data = msg.obj.toString();
			processLoginSuccessful(data);
		}
		@Override
		public void processError() {
			resetLoginBtn();
		}

		@Override
		public void processTimeout() {
			resetLoginBtn();
		}
		
		@Override
		public void processUnknow() {
			resetLoginBtn();
		}
		@Override
		public void processHttpUnknow() {
			resetLoginBtn();
		}
		@Override
		public void processGetDataErr() {
			resetLoginBtn();
		}
	};
	
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Any edit of the user name clears the password box, so a remembered password is not
			// sent with another name.
			loginPasswordEditText.setText("");
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Requests a RongCloud token for this user with an empty portrait; the reply goes to
	 * rongTokenHandler.
	 */
	private void obtainTokenAndSaveUser(String userId,String userName){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appName", Constant.RONG_APP_NAME);
		params.put("userId", userId);
		params.put("userName", userName);
		params.put("portraitUri", "");
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(LoginActivity.this,params,Constant.URL_GET_RONG_ROKEN, false);
		accessNetworkAsyn.execute(rongTokenHandler);
	}
	
	private Handler rongTokenHandler = new BaseHandler(this){
		@Override
		public void processSuccessData(Message msg) {
			try{
				String data = msg.obj.toString();
				JSONObject jsonObject = new JSONObject(data);
				// "list" holds a JSON object as a string, so it is parsed a second time.
				JSONObject resultObject = new JSONObject(jsonObject.getString("list"));
				if(resultObject.getString("code").equals(Constant.TOKEN_SUCCESS_CODE)){
					String token = resultObject.getString("token");
					// The user id comes from the token reply and the name from currentUserName;
					// the local row is inserted when findUserById returns null, otherwise updated.
					String userId = resultObject.getString("userId");
					//把token和用户信息都保存到本地
					ApplicationContext.mApplicationContext.saveRongCloudUser(token, userId, currentUserName, "");
					if(UserInfoDao.getInstance(LoginActivity.this).findUserById(userId) == null){
						UserInfoDao.getInstance(LoginActivity.this).saveUser(userId, currentUserName, "", "NORMAL");	
					}else{
						UserInfoDao.getInstance(LoginActivity.this).updateUser(userId, currentUserName, "", "NORMAL");	
					}
					startConnect();
				}else{
					// A non-success code, or any exception while parsing or saving, shows a toast
					// and opens the main screen with "fail".
					Toast.makeText(LoginActivity.this, "获取token失败,错误码是"+resultObject.getString("code"), Toast.LENGTH_LONG).show();
					hasFinishedConnect = true;
					enterMainActivity("fail");
				}
			}catch(Exception e){
				Toast.makeText(LoginActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				hasFinishedConnect = true;
				enterMainActivity("fail");
			}
		}
	};
	
	/**
	 * Uses the token last stored by saveRongCloudUser; when none is stored, nothing is started and
	 * no timer is posted.
	 */
	private void startConnect(){
		RongCloudUser tmpRongCloudUser = ApplicationContext.mApplicationContext.getSavedRongCloudToken();
		if(tmpRongCloudUser != null){
			final String savedUserId = tmpRongCloudUser.getUserId();
			final String savedUserName = tmpRongCloudUser.getUserName();
			String savedToken = tmpRongCloudUser.getToken();
			
			RongIM.connect(savedToken, new RongIMClient.ConnectCallback() {
				
				@Override
				public void onSuccess(String userId) {
					hasFinishedConnect = true;
					enterMainActivity("success");
				}
				
				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					Toast.makeText(LoginActivity.this, "连接融云服务器失败", Toast.LENGTH_LONG).show();
					hasFinishedConnect = true;
					enterMainActivity("fail");
				}
				
				@Override
				public void onTokenIncorrect() {
					// The first incorrect-token reply fetches a fresh token for the saved id and
					// name, and that fetch calls startConnect again on success; hasReGetToken
					// makes a second incorrect reply give up.
					if(hasReGetToken){
						Toast.makeText(LoginActivity.this, "重新获取token发生错误!", Toast.LENGTH_LONG).show();
						hasFinishedConnect = true;
						enterMainActivity("fail");
					}else{
						Toast.makeText(LoginActivity.this, "需要重新认证获取token", Toast.LENGTH_LONG).show();
						obtainTokenAndSaveUser(savedUserId, savedUserName);
						hasReGetToken = true;
					}
				}
			});
			
			// fall back to the main screen if connecting takes too long
			Handler tmpHandler = new Handler();
			// Each startConnect call posts its own timer, so after a token refetch the earlier one
			// still fires 30000 ms (30 s) after the first connect.
			tmpHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!hasFinishedConnect){
						enterMainActivity("fail");
					}
				}
			}, 30000);
		}
	}
	
	private void enterMainActivity(String state){
		// The connect timer and a late connect answer both come here; only the first opens the main
		// screen.
		if (isFinishing()) {
			return;
		}
		// Restores the button, passes the connect result to MainActivity under "connectRongState"
		// and finishes this screen.
		resetLoginBtn();
		Intent intent = new Intent(LoginActivity.this,MainActivity.class);
		intent.putExtra("connectRongState", state);
		startActivity(intent);
		finish();
	}
}
