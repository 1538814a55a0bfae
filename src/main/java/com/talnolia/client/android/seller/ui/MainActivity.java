/*
 * Main seller screen: it hosts three tab fragments (home navigation, conversation list, version
 * upgrade) that the bottom bar switches by hiding and showing them. After login, loginSuccess
 * starts push and the order-polling service, then either shows only the home tab or gets a RongIM
 * token and connects. Network replies arrive on BaseHandler subclasses, and the connection outcome
 * is posted to changeBtnVisibilityHandler, which adds the conversation tab on success or keeps
 * only home on failure. Unread-count changes update the tab badge and fetch unknown senders into
 * UserInfoDao, which then feeds RongIM's user info provider; onLogout undoes the service, push and
 * chat setup.
 */
package com.talnolia.client.android.seller.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.databse.UserInfoDao;
import com.talnolia.client.android.seller.domain.RongCloudUser;
import com.talnolia.client.android.seller.domain.RongLocalUser;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.service.NewCameraInputProviders;
import com.talnolia.client.android.seller.service.ObtainNewOrderService;
import com.talnolia.client.android.seller.service.PhotoCollectionsProvider;
import com.talnolia.client.android.seller.service.QuickMessageProvider;
import com.talnolia.client.android.seller.service.RongCloudUtilContext;
import com.talnolia.client.android.seller.utils.StringUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.LocationInputProvider;
import io.rong.imkit.widget.provider.VoIPInputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 自定义的Activity.
 */
public class MainActivity extends BaseActivity implements
		NavigationFragment.onNewOrderComeListener,
		VersionUpgradeFragment.OnLogoutListener,
		RongIMClient.OnReceiveMessageListener, RongIM.LocationProvider,
		RongIM.ConversationBehaviorListener {
	/**
	 * 目标fragment页面code值
	 */
	private int index;
	/**
	 * fragment页面code值
	 */
	private int currentTabIndex;

	/**
	 * Map首页Fragment
	 */
	private NavigationFragment navigationFragment;

	/**
	 * 对话列表Fragment
	 */
	private MyConversationListFragment myConversationListFragment;

	/**
	 * 版本升级页面Fragment
	 */
	private VersionUpgradeFragment versionUpgradeFragment;

	/**
	 * fragment数组
	 */
	private Fragment[] fragments;

	/**
	 * bottomButtonView数组
	 */
	private ImageView[] imagebuttons;

	/**
	 * bottomTextView数组
	 */
	private TextView[] textviews;

	/**
	 * 订单推送服务
	 */
	private ObtainNewOrderService.MyBinder myBinder;

	/**
	 * 订单推送intent
	 */
	private Intent serviceIntent;

	/**
	 * BroadcastReceiver，绑定服务完成时的广播接受者
	 */
	private BindFinishReceiver bindFinishReceiver;
	/**
	 * 绑定服务
	 */
	private boolean hasBinded = false;

	/**
	 * Registered in onCreate for ACTION_BIND_FINISH_RECEIVE; it reports the push channel id to the
	 * server so pushes can reach this device.
	 */
	public class BindFinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String channelId = intent.getStringExtra("channelId");
			// An empty or missing channelId sends nothing, so bindPushHandler never runs for it.
			if (!StringUtils.isEmpty(channelId)) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("baiduPush.channel_id", channelId);
				params.put("baiduPush.baidu_app", Constant.BAIDU_APP);
				AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
						MainActivity.this, params,
						Constant.URL_BIND_PUSH, false);
				// bindPushHandler receives the server reply; the trailing false passed to
				// AccessNetworkAsync is kept as-is.
				accessNetworkAsyn.execute(bindPushHandler);
			}
		}

	}

	/**
	 * 服务监听对象
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so changeServiceMaxOrderId and onDestroy skip the service once the
			// connection is lost.
			myBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 与服务器端交互的接口方法 绑定服务的时候被回调，在这个方法获取绑定Service传递过来的IBinder对象，
			// 通过这个IBinder对象，实现宿主和Service的交互。
			myBinder = (ObtainNewOrderService.MyBinder) service;
			// Activity重新启动，将stopServiceFlag设置为false，从而让OrderService服务持续运行
			myBinder.resetStopServiceFlag();
		}
	};

	/**
	 * On a successful bind reply it broadcasts ACTION_CHANGE_POLL_TIME_RECEIVE, so listeners can
	 * adjust order polling after push is available.
	 */
	private Handler bindPushHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			Intent changePollTimeIntent = new Intent();
			changePollTimeIntent
					.setAction(Constant.ACTION_CHANGE_POLL_TIME_RECEIVE);
			sendBroadcast(changePollTimeIntent);
		}
	};
	
	/**
	 * Handles replies to the URL_FINDUSER_BYID requests sent from the unread-count listener, which
	 * fire for senders missing from the local store.
	 */
	private Handler findUserHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			try {
				String data = msg.obj.toString();
				JSONObject jsonObject = new JSONObject(data);
				// The reply wraps the user under "list"; a missing key throws and is only printed,
				// so that sender stays unknown locally.
				jsonObject = jsonObject.getJSONObject("list");
				String userId = jsonObject.getString("staff_id");
				String userName = jsonObject.getString("login_name");
				String status = jsonObject.getString("user_status");
				// The portrait is stored as an empty string; findUserById later parses this value
				// into the UserInfo portrait Uri.
				UserInfoDao.getInstance(MainActivity.this).saveUser(userId, userName, "", status);
				// Refreshing RongIM's cache makes already shown conversations pick up the new name
				// without waiting for the provider.
				RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, userName, null));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Set by loginSuccess before a token request, because rongTokenHandler needs the display name
	 * when it saves the user.
	 */
	private String currentUserName = "";
	/**
	 * Limits token recovery to one retry: the first onTokenIncorrect fetches a new token, and a
	 * second one gives up.
	 */
	private boolean hasReGetToken = false;

	/**
	 * Handles the token reply; only a code equal to TOKEN_SUCCESS_CODE proceeds to connect, and
	 * anything else ends in message 2.
	 */
	private Handler rongTokenHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			try {
				String data = msg.obj.toString();
				JSONObject jsonObject = new JSONObject(data);
				JSONObject retObject = new JSONObject(
						jsonObject.getString("list"));
				String returnCode = retObject.getString("code");
				if (returnCode.equals(Constant.TOKEN_SUCCESS_CODE)) {
					String token = retObject.getString("token");
					String userId = retObject.getString("userId");
					ApplicationContext.mApplicationContext.saveRongCloudUser(
							token, userId, currentUserName, "");

					// Insert-or-update keeps a single local row per user id with status "NORMAL".
					if (UserInfoDao.getInstance(MainActivity.this)
							.findUserById(userId) == null) {
						UserInfoDao.getInstance(MainActivity.this).saveUser(
								userId, currentUserName, "", "NORMAL");
					} else {
						UserInfoDao.getInstance(MainActivity.this)
								.updateUser(userId, currentUserName, "",
										"NORMAL");
					}
					// Connects with the token just saved, since startConnect reads it back from
					// ApplicationContext.
					startConnect();
				} else {
					Toast.makeText(MainActivity.this,
							"获取token失败,错误码是" + retObject.getString("code"),
							Toast.LENGTH_LONG).show();
					// Message 2 shows the bottom bar with only the home tab, so a failed token
					// still leaves the app usable.
					changeBtnVisibilityHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, e.toString(),
						Toast.LENGTH_LONG).show();
				changeBtnVisibilityHandler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Backs the RongIM user info provider from the local store; it returns null when the user is
	 * not stored or any lookup step throws.
	 */
	private UserInfo findUserById(String userId) {
		UserInfo userInfo = null;
		try {
			RongLocalUser localUser = UserInfoDao.getInstance(this)
					.findUserById(userId);
			if (localUser != null) {
				userInfo = new UserInfo(localUser.getUserId(),
						localUser.getUserName(),
						Uri.parse(localUser.getPortrait()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The receiver is registered before anything else, so the bind-finish broadcast can be
		// handled as soon as the activity exists.
		this.bindFinishReceiver = new BindFinishReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.ACTION_BIND_FINISH_RECEIVE);
		registerReceiver(this.bindFinishReceiver, intentFilter);

		// After a restore the FragmentManager has already re-added the fragments, so they are
		// found by the tags set when added instead of being created again.
		if (savedInstanceState != null) {
			navigationFragment = (NavigationFragment) getSupportFragmentManager()
					.findFragmentByTag("navigationFragment");
			versionUpgradeFragment = (VersionUpgradeFragment) getSupportFragmentManager()
					.findFragmentByTag("versionUpgradeFragment");
			myConversationListFragment = (MyConversationListFragment) getSupportFragmentManager()
					.findFragmentByTag("myConversationListFragment");
			// Restoring the array here also makes initView skip createFragments, which would
			// otherwise add duplicate fragments.
			fragments = new Fragment[] { navigationFragment,
					myConversationListFragment, versionUpgradeFragment };

			if (showTalksFragment) {
				getSupportFragmentManager().beginTransaction()
						.show(navigationFragment)
						.hide(myConversationListFragment)
						.hide(versionUpgradeFragment).commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.show(navigationFragment).hide(versionUpgradeFragment)
						.commit();
			}
		}
		// initView must run after the restore branch, because it uses whether fragments is already
		// set to decide whether to create them.
		initView();

		ApplicationContext.mApplicationContext.addActivity(this);

		// The true argument asks RongIM to cache the UserInfo objects it gets from findUserById.
		RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
			@Override
			public UserInfo getUserInfo(String userId) {
				return findUserById(userId);
			}
		}, true);

		final Conversation.ConversationType[] conversationTypes = {
				Conversation.ConversationType.PRIVATE,
				Conversation.ConversationType.DISCUSSION,
				Conversation.ConversationType.GROUP,
				Conversation.ConversationType.SYSTEM,
				Conversation.ConversationType.APP_PUBLIC_SERVICE,
				Conversation.ConversationType.PUBLIC_SERVICE };
		Handler handler = new Handler();

		// The unread-count listener is created and registered after a 500 ms delay rather than
		// immediately in onCreate.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				initCountListener();
				RongIM.getInstance().setOnReceiveUnreadCountChangedListener(
						mCountListener, conversationTypes);
			}
		}, 500);

		RongIM.getInstance().getRongIMClient();
		RongIMClientWrapper.setOnReceiveMessageListener(this);
		RongIM.setLocationProvider(this);
		RongIM.setConversationBehaviorListener(this);

		// These five extensions replace the chat input plus-panel for private conversations only:
		// photo album, camera, location, VoIP and quick messages.
		InputProvider.ExtendProvider[] provider = {
				new PhotoCollectionsProvider(RongContext.getInstance()),
				new NewCameraInputProviders(RongContext.getInstance()),
				new LocationInputProvider(RongContext.getInstance()),
				new VoIPInputProvider(RongContext.getInstance()),
				new QuickMessageProvider(RongContext.getInstance()), };
		RongIM.getInstance().resetInputExtensionProvider(
				Conversation.ConversationType.PRIVATE, provider);

	}

	/**
	 * Called from loginSuccess; it starts the service before binding it so that it keeps running
	 * after the binding ends.
	 */
	private void beginPushAndOrderService() {
		ApplicationContext.mApplicationContext.startPush();
		// 在这里我们用自己写的服务
		Intent bindIntent = new Intent(this, ObtainNewOrderService.class);
		// 启动服务
		getApplicationContext().startService(bindIntent);
		// 绑定服务
		hasBinded = getApplicationContext().bindService(bindIntent, connection,
				Context.BIND_AUTO_CREATE);
		// Kept so onLogout can stop the same service it started.
		serviceIntent = bindIntent;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 初始化组件.
	 */
	private void initView() {
		// fragments is null on a fresh start and set on a restore.
		if (fragments == null) {
			createFragments();
		}

		// 底部button
		// 首页,会话,版本升级
		imagebuttons = new ImageView[3];
		// Indexes 0, 1 and 2 match the fragments array and the index values used by onTabClicked:
		// home, conversations, upgrade.
		imagebuttons[0] = (ImageView) findViewById(R.id.img_index);
		imagebuttons[1] = (ImageView) findViewById(R.id.img_talk);
		imagebuttons[2] = (ImageView) findViewById(R.id.img_upgrade);
		imagebuttons[0].setSelected(true);

		// 底部button
		// 首页,会话,版本升级
		textviews = new TextView[3];
		textviews[0] = (TextView) findViewById(R.id.tv_index);
		textviews[1] = (TextView) findViewById(R.id.tv_talk);
		textviews[2] = (TextView) findViewById(R.id.tv_upgrade);
		// ARGB colour for the selected tab; unselected labels are set to opaque white in
		// onTabClicked.
		textviews[0].setTextColor(0xfff15b54);

		myTalksTab = (RelativeLayout) findViewById(R.id.main_bottom_talks);
		mUnreadTalkNumView = (TextView) findViewById(R.id.unread_talks_number);
		// bottomLayout is only made visible by changeBtnVisibilityHandler.
		bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
	}

	/**
	 * Slot 1 stays null here; changeBtnVisibilityHandler fills it after a successful RongIM
	 * connection, which is also when the conversation tab is shown.
	 */
	private void createFragments() {
		navigationFragment = new NavigationFragment();
		versionUpgradeFragment = new VersionUpgradeFragment();
		// 初始化fragment
		fragments = new Fragment[] { navigationFragment,
				myConversationListFragment, versionUpgradeFragment };

		// 设置显示第一个页面
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container0, navigationFragment, "navigationFragment")
				.add(R.id.fragment_container2, versionUpgradeFragment,
						"versionUpgradeFragment")
				.hide(versionUpgradeFragment).show(navigationFragment).commit();
	}

	/**
	 * Example: on tab 0, tapping the upgrade tab sets index 2, hides fragments[0], shows
	 * fragments[2], moves the highlight from button 0 to 2 and stores 2 in currentTabIndex.
	 */
	public void onTabClicked(View view) {
		int fragmentId = R.id.fragment_container0;
		// A view id not listed keeps the previous index, which then acts like a tap on that tab.
		switch (view.getId()) {
		case R.id.main_bottom_index:
			index = 0;
			fragmentId = R.id.fragment_container0;
			break;
		case R.id.main_bottom_talks:
			index = 1;
			fragmentId = R.id.fragment_container1;
			break;
		case R.id.main_bottom_upgrade:
			index = 2;
			fragmentId = R.id.fragment_container2;
			break;
		}
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager()
					.beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			// fragmentId is used only when the target fragment has not been added yet.
			if (!fragments[index].isAdded()) {
				trx.add(fragmentId, fragments[index]);
			}
			trx.show(fragments[index]).commit();

		}
		// The highlight is re-applied even when the same tab is tapped, which leaves the UI
		// unchanged.
		imagebuttons[currentTabIndex].setSelected(false);
		// 把当前tab设为选中状态
		imagebuttons[index].setSelected(true);
		textviews[currentTabIndex].setTextColor(0xffffffff);
		textviews[index].setTextColor(0xfff15b54);
		currentTabIndex = index;
	}

	/**
	 * Back is intercepted on key-down only; other events go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			boolean isHandle = true;
			if (currentTabIndex == 0) {
				// On the home tab, back first steps back in the fragment's web view, and this path
				// returns false.
				if (navigationFragment.webviewCanGoBack()) {
					navigationFragment.webviewGoBack();
					isHandle = false;
				} else {
					// The task is moved to the background instead of finishing the activity, so
					// the bound service and RongIM connection stay up; this path returns true.
					moveTaskToBack(true);
				}
			} else {
				moveTaskToBack(true);
			}
			return isHandle;
		}

		else {
			return super.dispatchKeyEvent(event);
		}

	}

	@Override
	public void onNewOrderCome(int indexNum) {
		index = indexNum;

		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager()
					.beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			// commitAllowingStateLoss lets the switch proceed after onSaveInstanceState, where
			// commit would throw.
			trx.show(fragments[index]).commitAllowingStateLoss();
		}
		imagebuttons[currentTabIndex].setSelected(false);
		// 把当前tab设为选中状态
		imagebuttons[index].setSelected(true);
		textviews[currentTabIndex].setTextColor(0xffffffff);
		textviews[index].setTextColor(0xfff15b54);
		currentTabIndex = index;
	}

	@Override
	protected void onDestroy() {
		// The restart runs only while the service's stop flag is unset; onLogout sets that flag
		// first so that logging out does not restart it here.
		if (myBinder != null && !myBinder.getStopServiceFlag()) {
			// 在这里我们用自己写的服务
			Intent bindIntent = new Intent(this, ObtainNewOrderService.class);
			getApplicationContext().bindService(bindIntent, connection,
					Context.BIND_AUTO_CREATE);
			// 通过action启动服务
			Intent intent = new Intent(Constant.ACTION_NEWORDER_SERVICE);
			// The service is started again by action so it keeps polling orders after this
			// activity is gone.
			startService(intent);
			serviceIntent = intent;
		}
		super.onDestroy();
	}

	/**
	 * 退出登录逻辑
	 */
	@Override
	public void onLogout() {
		// The stop flag is set before unbinding and stopping, so the onDestroy that follows
		// finishAllActivity skips the restart.
		myBinder.setStopServiceFlag();
		myBinder.unregisterBroadcast();

		if (hasBinded) {
			getApplicationContext().unbindService(connection);
		}
		getApplicationContext().stopService(serviceIntent);
		ApplicationContext.mApplicationContext.stopPush();
		// A failed disconnect is ignored so the rest of the logout still runs.
		try {
			RongIM.getInstance().disconnect();
		} catch (Exception e) {

		}
		if (bindFinishReceiver != null) {
			unregisterReceiver(bindFinishReceiver);
		}
		navigationFragment.unRegister();
		ApplicationContext.mApplicationContext.clearAllNotice();
		// Finishing every tracked activity leads to onDestroy here, which now sees the stop flag
		// set.
		ApplicationContext.mApplicationContext.finishAllActivity();
	}

	/**
	 * Forwards the newest order id from the navigation fragment to the service; the update is
	 * dropped when the service is not bound.
	 */
	@Override
	public void changeServiceMaxOrderId(String maxOrderId, String orderType) {
		if (myBinder != null) {
			myBinder.changeMaxOrderId(maxOrderId, orderType);
		}
	}

	/**
	 * Set by every connect callback that finishes the attempt; the 30 second check reads it to
	 * decide whether to fall back to the home-only layout.
	 */
	private boolean hasFinishedConnect = false;

	/**
	 * Does nothing when no RongIM user is saved, and then no visibility message is sent from here.
	 */
	private void startConnect() {
		RongCloudUser user = ApplicationContext.mApplicationContext
				.getSavedRongCloudToken();
		if (user != null) {
			final String savedUserId = user.getUserId();
			final String savedUserName = user.getUserName();
			String savedToken = user.getToken();

			RongIM.connect(savedToken, new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String userId) {
					hasFinishedConnect = true;
					// Message 1 adds the conversation list fragment and shows its tab.
					changeBtnVisibilityHandler.sendEmptyMessage(1);
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					Toast.makeText(MainActivity.this, "连接融云服务器失败",
							Toast.LENGTH_LONG).show();
					hasFinishedConnect = true;
					changeBtnVisibilityHandler.sendEmptyMessage(2);
				}

				@Override
				public void onTokenIncorrect() {
					// On the first bad token a new one is requested for the same saved user, and
					// rongTokenHandler then calls startConnect again; hasFinishedConnect stays
					// false meanwhile.
					if (hasReGetToken) {
						Toast.makeText(MainActivity.this,
								"重新获取token发生错误!", Toast.LENGTH_LONG).show();
						hasFinishedConnect = true;
						changeBtnVisibilityHandler.sendEmptyMessage(2);
					} else {
						Toast.makeText(MainActivity.this, "需要重新认证获取token",
								Toast.LENGTH_LONG).show();
						obtainTokenAndSaveUser(savedUserId, savedUserName);
						hasReGetToken = true;
					}
				}
			});

			Handler tmpHandler = new Handler();
			// 设定30秒后检测一次连接是否完成，如果未完成，将不显示“会话列表”
			tmpHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!hasFinishedConnect) {
						changeBtnVisibilityHandler.sendEmptyMessage(2);
					}
				}

			}, 30000);
		}
	}

	/**
	 * Sends the user id and name, with an empty portrait, to get a RongIM token; the reply goes to
	 * rongTokenHandler, which saves it and connects.
	 */
	private void obtainTokenAndSaveUser(String userId, String userName) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appName", Constant.RONG_APP_NAME);
		params.put("userId", userId);
		params.put("userName", userName);
		params.put("portraitUri", "");

		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(this,
				params, Constant.URL_GET_RONG_ROKEN, false);
		accessNetworkAsyn.execute(rongTokenHandler);

	}

	/**
	 * Set to true only by message 1 and to false by message 2 of changeBtnVisibilityHandler.
	 */
	private boolean showTalksFragment = false;

	/**
	 * 我的消息Tab按钮.
	 */
	private RelativeLayout myTalksTab;

	/**
	 * Tab按钮未读消息数量控件.
	 */
	private TextView mUnreadTalkNumView;

	/**
	 * Created by initCountListener inside the delayed task in onCreate, so it stays null until
	 * that runs.
	 */
	public RongIM.OnReceiveUnreadCountChangedListener mCountListener;

	/**
	 * 底部菜单栏控件布局文件
	 */
	private LinearLayout bottomLayout;

	/**
	 * Handler for changing btn visibility. 1.显示会话列表tab 2.不显示会话列表，只显示首页
	 */
	private Handler changeBtnVisibilityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Either message reveals the bottom bar; the two cases differ only in whether the
			// conversation tab is added.
			bottomLayout.setVisibility(View.VISIBLE);

			switch (msg.what) {
			case 1:
				showTalksFragment = true;
				myConversationListFragment = new MyConversationListFragment();
				myTalksTab.setVisibility(View.VISIBLE);
				// The new fragment is added hidden into its own container; onTabClicked later
				// shows it through fragments[1].
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container1,
								myConversationListFragment,
								"myConversationListFragment")
						.hide(myConversationListFragment).commit();
				// Filling slot 1 is what makes index 1 usable by onTabClicked and onNewOrderCome.
				fragments[1] = myConversationListFragment;
				break;

			case 2:
				showTalksFragment = false;
				getSupportFragmentManager().beginTransaction()
						.show(navigationFragment).commit();
				break;
			}
		}
	};

	private void initCountListener() {
		mCountListener = new RongIM.OnReceiveUnreadCountChangedListener() {
			@Override
			public void onMessageIncreased(int count) {

				// Example: 0 hides the badge, 42 shows "42", and 150 shows the no_read_message
				// string instead of a number.
				if (count == 0) {
					mUnreadTalkNumView.setVisibility(View.GONE);
				} else if (count > 0 && count < 100) {
					mUnreadTalkNumView.setVisibility(View.VISIBLE);
					mUnreadTalkNumView.setText(count + "");
				} else {
					mUnreadTalkNumView.setVisibility(View.VISIBLE);
					mUnreadTalkNumView.setText(R.string.no_read_message);
				}

				// 未读消息数量改变后，检测本地是否有新联系人出现，如果有，更新同步到本地
				if (count > 0) {
					List<Conversation> conversationList = RongIM.getInstance().getRongIMClient()
							.getConversationList(Conversation.ConversationType.PRIVATE);
					for (int i = 0; i < conversationList.size(); i++) {
						Conversation conversation = conversationList.get(i);
						final String senderId = conversation
								.getSenderUserId();
						try {
							RongLocalUser localUser = UserInfoDao.getInstance(
									MainActivity.this).findUserById(senderId);
							// A lookup is sent per conversation whose sender is not stored yet, so
							// the same unknown sender may be requested more than once before
							// findUserHandler saves it.
							if (localUser == null) {
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("user.staff_id", senderId);
								AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
										MainActivity.this, params,
										Constant.URL_FINDUSER_BYID,
										false);
								accessNetworkAsyn.execute(findUserHandler);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}

	@Override
	public boolean onReceived(io.rong.imlib.model.Message message, int left) {
		ApplicationContext.mApplicationContext.viberate(MainActivity.this);
		return false;
	}

	@Override
	public void onStartLocation(Context context,
			RongIM.LocationProvider.LocationCallback locationCallback) {
		// The callback is stored in a shared holder so the location screen, started separately,
		// can return the chosen location to RongIM.
		RongCloudUtilContext.getInstance()
				.setLastLocationCallback(locationCallback);
		Intent intent = new Intent(context, SOSOLocationActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
		// an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public boolean onMessageClick(Context context, View view, io.rong.imlib.model.Message message) {
		if (message.getContent() instanceof LocationMessage) {
			Intent intent = new Intent(context, SOSOLocationActivity.class);
			// The location message itself is passed to the location screen, which shows that place
			// instead of picking a new one.
			intent.putExtra("location", message.getContent());
			context.startActivity(intent);
		} else if (message.getContent() instanceof ImageMessage) {
			ImageMessage imageMessage = (ImageMessage) message.getContent();
			Intent intent = new Intent(context, PhotoActivity.class);
			intent.putExtra(
					"photo",
					imageMessage.getLocalUri() == null ? imageMessage
							.getRemoteUri() : imageMessage.getLocalUri());
			if (imageMessage.getThumUri() != null)
				intent.putExtra("thumbnail", imageMessage.getThumUri());
			context.startActivity(intent);
		}
		// Returning false keeps RongIM's default click handling in addition to the screens opened
		// here.
		return false;
	}

	@Override
	public boolean onUserPortraitClick(Context context,
			Conversation.ConversationType conversationType, UserInfo user) {
		// This and the following callbacks return false, leaving all these events to RongIM's
		// default handling.
		return false;
	}

	@Override
	public boolean onUserPortraitLongClick(Context context,
			Conversation.ConversationType conversationType, UserInfo user) {
		return false;
	}

	@Override
	public boolean onMessageLinkClick(String link) {
		return false;
	}

	@Override
	public boolean onMessageLongClick(Context context, View view,
			io.rong.imlib.model.Message message) {
		return false;
	}

	/**
	 * Entry point after login: it stores the credentials, sets the role, starts push and the order
	 * service, then decides whether the chat tab is used.
	 */
	public void loginSuccess(String staffId, String agentId,
			String realName, String loginName, String password) {
		// 登陆成功
		ApplicationContext.mApplicationContext.setUserInfo(loginName,
				realName, staffId, password);

		// An empty agentId or the literal text "null" means a seller; anything else is an agent.
		if (TextUtils.isEmpty(agentId) || "null".equals(agentId)) {
			ApplicationContext.mApplicationContext.setUserRole("seller");
		} else {
			ApplicationContext.mApplicationContext.setUserRole("agent");
		}

		beginPushAndOrderService();

		// An account with a non-empty agentId gets no RongIM connection, only the home tab.
		if (!StringUtils.isEmpty(agentId)) {
			changeBtnVisibilityHandler.sendEmptyMessage(2);
		} else {
			currentUserName = realName;
			// 现有token,如果id不同，替换掉旧的。
			if (ApplicationContext.mApplicationContext
					.getSavedRongCloudToken() == null) {
				obtainTokenAndSaveUser(staffId, realName);
			} else {
				RongCloudUser user = ApplicationContext.mApplicationContext
						.getSavedRongCloudToken();
				String savedUserId = user.getUserId();
				if (savedUserId.equals(staffId)) {
					startConnect();
				} else {
					obtainTokenAndSaveUser(staffId, realName);
				}
			}
		}
	}

}
