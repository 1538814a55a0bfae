/*
 * Acts as the app-wide singleton that keeps login, role, server, push-binding, chat-user and
 * reminder settings in SharedPreferences files. It also holds the cookie, the activity list and
 * the new-order alert state in memory. The three static hasNew*Order flags drive the alert:
 * vibrateAndRing starts a thread that vibrates, plays a sound and calls findNewOrderCount every 6
 * seconds while any flag is true. Each count request reports to its own BaseHandler, which clears
 * its flag when the server count is zero or less or the user is logged out. resetIsRinging clears
 * isRinging once all three flags are false, and the loop also stops after one pass when the stored
 * tipOnce value is true.
 */
package com.talnolia.client.android.seller.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.domain.BindPushInfo;
import com.talnolia.client.android.seller.domain.Role;
import com.talnolia.client.android.seller.domain.RongCloudUser;
import com.talnolia.client.android.seller.domain.ServerInfo;
import com.talnolia.client.android.seller.domain.User;
import com.talnolia.client.android.seller.https.HttpHelper;
import com.talnolia.client.android.seller.ui.MainActivity;
import com.talnolia.client.android.seller.utils.PushUtils;
import com.talnolia.client.android.seller.utils.StringUtils;
import com.talnolia.client.android.seller.widget.MessageBox;
import com.baidu.android.pushservice.PushManager;

import io.rong.imkit.RongIM;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ApplicationContext extends Application {

	/**
	 * 控制是否有新的商城新订单提示
	 * @field hasNewCommOrder
	 */
	public static boolean hasNewCommOrder = false;
	
	/**
	 * 控制是否有新的客房新订单提示
	 * @field hasNewRoomsOrder
	 */
	public static boolean hasNewRoomsOrder = false;
	
	/**
	 * 控制是否有新的洗衣新订单提示
	 * @field hasNewXiyiOrder
	 */
	public static boolean hasNewXiyiOrder = false;

	public HashMap<String, String> pwdMap=new HashMap<String,String>();
	public String savePassword = "";
	/**初始状态，没有点击登出按钮，仍然保持在登录的状态*/
	public boolean needSavePwd = false;
	/**
	 * Assigned in onCreate so code without a Context can reach the instance. The field is null
	 * before the Application is created.
	 */
	public static ApplicationContext mApplicationContext;
	
	/**
	 * 下载异步网路访问任务标识
	 * @field isDownload
	 */
	private boolean isDownload;
	
	/**
	 * 震动器
	 * @field vibrator
	 */
	private Vibrator vibrator;
	
	/**
	 * 多媒体播放类
	 * @field mMediaPlayer
	 */
	private MediaPlayer mMediaPlayer;
	
	/**
	 * 当前cookie
	 * @field currentCookie
	 */
	private String currentCookie ="";
	
	/**
	 * 当前cookie的domain
	 * @field cookieDomain
	 */
	private String cookieDomain ="";
	
	/**
	 * 是否正在响铃
	 * @field isRinging 
	 */
	private boolean isRinging = false;
	
	/**
	 * activity列表
	 * @field activitylist
	 */
	private List<Activity> activitylist=new LinkedList<Activity>();
	
	/**
	 * 新订单提醒通知
	 * @field mNewOrderNotification
	 */
	private Notification mNewOrderNotification;
	
	/**
	 * 新订单提醒通知器
	 * @field mNewOrderNotificationManager
	 */
	private NotificationManager mNewOrderNotificationManager;
	
	/**
	 * Publishes the static instance before RongIM is initialized, so anything started during that
	 * initialization can already use it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mApplicationContext=this;
		isDownload=false;
	
		RongIM.init(this);

	}

	/**
	 * HttpHelper state 3 counts as offline: the method shows the no-network toast and returns
	 * false. Every other state returns true.
	 */
	public boolean isConnectNet(Context mContext){
		int netState = HttpHelper.getNetState(mContext);
		if(netState == 3){
			MessageBox.CreateToast(mContext,R.string.no_net_state).show();
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Only state 1 passes. Any other state, including the one isConnectNet accepts, shows a Wi-Fi
	 * prompt and returns false.
	 */
	public boolean isWifiConnect(Context context){
		int netState = HttpHelper.getNetState(context);
		if(netState!=1){
			MessageBox.CreateToast(context,"请连接wifi后再进行操作").show();
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Uses the same state-3 test as isConnectNet but shows no toast, so it suits background
	 * checks.
	 */
	public boolean isConnetNetNotMessage(Context mContext){
		int netState = HttpHelper.getNetState(mContext);
		if(netState == 3){
			return false;
		}
		return true;
	}
	/**
	 * 保存用户信息
	 * @param loginName 登录账号
	 * @param realName 用户中文名
	 * @param staffId 员工ID
	 * @param password 密码
	 */
	public void setUserInfo(String loginName,String realName,String staffId,String password){
		// commit writes synchronously, so a getUserInfo call right after this sees the new values.
		SharedPreferences sp = getSharedPreferences(Constant.LOGIN_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("loginName", loginName);
		editor.putString("realName", realName);
		editor.putString("staffId", staffId);
		editor.putString("password", password);
		editor.commit();
	}
	/**
	 * 获取用户信息
	 * @return
	 */
	public User getUserInfo(){
		SharedPreferences sharedPreferences =getSharedPreferences(Constant.LOGIN_INFO,Context.MODE_PRIVATE);
		String loginName=sharedPreferences.getString("loginName", "");
		String realName=sharedPreferences.getString("realName", "");
		String staffId=sharedPreferences.getString("staffId", "");
		String password=sharedPreferences.getString("password", "");
		User user=null;
		// An empty or missing loginName means no user is saved, so the method returns null even if
		// the other keys hold values.
		if(!TextUtils.isEmpty(loginName)){
			user=new User();
			user.setLoginName(loginName);
			user.setRealName(realName);
			user.setStaffId(staffId);
			user.setPassword(password);
		}
		return user;
	}
	

	/**
	 * 存储用户角色信息
	 * @param roleName 角色名称
	 */
	public void setUserRole(String roleName){
		// The role lives in its own preferences file, separate from the login data, so setUserInfo
		// and setUserRole can be called independently.
		SharedPreferences sp = getSharedPreferences(Constant.USER_ROLE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("userRole", roleName);
		editor.commit();
	}
	/**
	 * 获取用户角色信息
	 * @return
	 */
	public Role getUserRole(){
		SharedPreferences sharedPreferences =getSharedPreferences(Constant.USER_ROLE_INFO,Context.MODE_PRIVATE);
		String roleName=sharedPreferences.getString("userRole", "");
		Role role = null;
		// Returns null when no role name is stored.
		if(!TextUtils.isEmpty(roleName)){
			role=new Role();
			role.setRoleName(roleName);
		}
		return role;
	}
	/**
	 * 检查程序是否运行在前台
	 * @param context 
	 * @return 是否运行在前台
	 */
	public boolean isRunningForeground(Context context){   
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);   
        // Looks only at the top activity of the most recent task and needs the returned list to
        // hold at least one entry, since get(0) is called without a check.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;   
        String currentPackageName = cn.getPackageName(); 
        if(!TextUtils.isEmpty(currentPackageName) 
            && currentPackageName.equals(getPackageName())) { 
            return true; 
        } 
        return false; 
    }
	/**
	 * 添加Activity到容器中
	 * @param activity
	 */
	public void addActivity(Activity activity){
		// Entries stay in the list after their activity finishes, so exit and finishAllActivity
		// call finish on every activity added so far.
		activitylist.add(activity);
	}
	/**
	 * 完全退出应用
	 */
	public void exit(){
		for (Activity activity : activitylist) {
			activity.finish();
		}
		// Finishes each tracked activity first, then ends the process with status 0. The call does
		// not return.
		System.exit(0);
	}
	/**
	 * 跳转页面时销毁所有activity
	 */
	public void finishAllActivity(){
		for (Activity activity : activitylist) {
			activity.finish();
		}
	}
	/**
	 * 存储服务端信息到缓存中
	 * @param serverProtocol 服务端协议：http https
	 * @param serverIP 服务端IP
	 * @param serverPort 服务端端口
	 * @param serverUrlStart 服务端接口头名称
	 */
	public void setServerInfo(String serverProtocol,String serverIP,String serverPort,String serverUrlStart){
		SharedPreferences sp = getSharedPreferences(Constant.SERVER_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("serverProtocol", serverProtocol);
		editor.putString("serverIP", serverIP);
		editor.putString("serverPort", serverPort);
		editor.putString("serverUrlStart", serverUrlStart);
		editor.commit();
	}

	/**
	 * This overload updates only the IP and the port. The protocol and URL prefix keep their
	 * stored values.
	 */
	public void setServerInfo(String serverIP,String serverPort){
		SharedPreferences sp = getSharedPreferences(Constant.SERVER_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("serverIP", serverIP);
		editor.putString("serverPort", serverPort);
		editor.commit();
	}
	/**
	 * 从缓存中获取服务端信息
	 * @return ServerInfo实体
	 */
	public ServerInfo getServerInfo(){
		SharedPreferences sharedPreferences =getSharedPreferences(Constant.SERVER_INFO,Context.MODE_PRIVATE);
		String serverProtocol=sharedPreferences.getString("serverProtocol", "");
		String serverIP=sharedPreferences.getString("serverIP", "");
		String serverPort=sharedPreferences.getString("serverPort", "");
		String serverUrlStart=sharedPreferences.getString("serverUrlStart", "");
		ServerInfo serverInfo=null;
		// The port is optional. The method returns null unless the protocol, IP and URL prefix are
		// all non-empty.
		if(!TextUtils.isEmpty(serverProtocol)&&!TextUtils.isEmpty(serverIP)&&!TextUtils.isEmpty(serverUrlStart)){
			serverInfo=new ServerInfo();
			serverInfo.setServerProtocol(serverProtocol);
			serverInfo.setServerIP(serverIP);
			serverInfo.setServerPort(serverPort);
			serverInfo.setServerUrlStart(serverUrlStart);
		}
		return serverInfo;
	}
	/**
	 *  获取当前服务器的URL  协议://IP[:端口]/接口头名称
	 */
	public String getServerURL(){
		SharedPreferences sharedPreferences =getSharedPreferences(Constant.SERVER_INFO,Context.MODE_PRIVATE);
		String serverProtocol=sharedPreferences.getString("serverProtocol", "");
		String serverIP=sharedPreferences.getString("serverIP", "");
		String serverPort=sharedPreferences.getString("serverPort", "");
		String serverUrlStart=sharedPreferences.getString("serverUrlStart", "");
		String serverURL;
		if(StringUtils.isEmpty(serverPort)){
			serverURL=serverProtocol+"://"+serverIP+"/"+serverUrlStart;

		}	else{
			serverURL=serverProtocol+"://"+serverIP+":"+serverPort+"/"+serverUrlStart;
		}
		return serverURL;
	}
	

	/**
	 *  保存百度推送信息
	 *  @param staffId 员工ID
	 *  @param channelId 设备ID
	 *  @param baiduApp 百度应用
	 */
	public void setBindPushInfo(String staffId,String channelId,String baiduApp){
		SharedPreferences sp = getSharedPreferences(Constant.BIND_PUSH_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("staffId", staffId);
		editor.putString("channelId", channelId);
		editor.putString("baiduApp", baiduApp);
		editor.commit();
	}
	/**
	 * 获取百度推送绑定信息
	 * @return BindPushInfo实体
	 */
	public BindPushInfo getBindPushInfo(){
		SharedPreferences sharedPreferences =getSharedPreferences(Constant.BIND_PUSH_INFO,Context.MODE_PRIVATE);
		String staffId=sharedPreferences.getString("staffId", "");
		String channelId=sharedPreferences.getString("channelId", "");
		String baiduApp=sharedPreferences.getString("baiduApp", "");
		BindPushInfo bindPushInfo=null;
		// A binding counts as present only when channelId is non-empty. staffId and baiduApp may
		// be empty.
		if(!TextUtils.isEmpty(channelId)){
			bindPushInfo=new BindPushInfo();
			bindPushInfo.setStaffId(staffId);
			bindPushInfo.setChannelId(channelId);
			bindPushInfo.setBaiduApp(baiduApp);
		}
		return bindPushInfo;
	}
	
	/**
	 * 有新订单时循环震动和响铃，并查询新订单数
	 * @param context 上下文对象
	 */
	public void vibrateAndRing(Context context){
		// isRinging keeps a second loop thread from starting. It is set true only if a flag is
		// already set, so a call with all flags false still starts a thread whose loop exits at
		// once and leaves isRinging false.
		if(!isRinging){
			isRinging = hasNewCommOrder ||hasNewRoomsOrder ||hasNewXiyiOrder;
			// The context is copied into a final local so the anonymous Runnable can capture it.
			final Context cxt = context;
			new Thread(new Runnable() {
				@Override
				public void run() {
					while(hasNewCommOrder ||hasNewRoomsOrder ||hasNewXiyiOrder ){
						isRinging=true;
						vibrator=(Vibrator) cxt.getSystemService(Context.VIBRATOR_SERVICE);
						long[] pattern = {100,400,100,400,100,400}; 
						// The pattern waits 100 ms and vibrates 400 ms, three times, and repeat
						// index -1 plays it once per pass.
						vibrator.vibrate(pattern, -1);
						//播放声音
						int resId = R.raw.neworder;
						// The previous player is released before a new one is created, so each
						// pass holds at most one MediaPlayer.
						if(mMediaPlayer!=null)
							mMediaPlayer.release();
						mMediaPlayer=MediaPlayer.create(cxt,resId);
						mMediaPlayer.start();
						//网络查询新订单
						findNewOrderCount();
						try {
							// The 6 s wait gives the count requests started just before it time to
							// answer. If their handlers clear every flag meanwhile, the while test
							// ends the loop.
							Thread.sleep(6000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// When tipOnce is true, the loop stops after its first pass even if orders
						// remain. isRinging is reset so the next vibrateAndRing call can start a
						// new loop.
						if(mApplicationContext.getTipInfo()){
							isRinging=false;
							break;
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * 单次开启震动
	 * @param context 上下文对象
	 */
	public void viberate(Context context) {
		// Uses the same pattern as vibrateAndRing but plays it once, with no sound, thread or
		// network query.
		vibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = {100,400,100,400,100,400}; 
		vibrator.vibrate(pattern, -1);
	}
	/**
	 * 显示新订单状态栏提醒
	 * @param context
	 */
	public void showNewOrderNotice(Context context){
		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);
		notifyBuilder.setSmallIcon(R.drawable.icon_logo);
		notifyBuilder.setTicker("您有新订单啦！");
		notifyBuilder.setContentTitle("提示");
		notifyBuilder.setContentText("您有新的订单,请及时处理");
		notifyBuilder.setWhen(System.currentTimeMillis());
		notifyBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		notifyBuilder.setAutoCancel(true);
		notifyBuilder.setPriority(Notification.PRIORITY_MAX);
		Intent intent = new Intent(context,MainActivity.class);
		// Tapping the notice opens MainActivity in a new task, or brings its existing task
		// forward.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notifyBuilder.setContentIntent(pendingIntent);
		mNewOrderNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNewOrderNotification = notifyBuilder.build();
		// This assignment replaces every flag the builder set, leaving only FLAG_AUTO_CANCEL.
		mNewOrderNotification.flags = Notification.FLAG_AUTO_CANCEL;
		// Every call posts under id 2, so a new notice replaces the previous one instead of
		// stacking.
		mNewOrderNotificationManager.notify(2, mNewOrderNotification);
	}
	/**
	 * 清空消息栏所有提醒
	 */
	public void clearAllNotice(){
		// Does nothing until showNewOrderNotice has run once, because the manager is fetched only
		// there. cancelAll then removes every notification this app has posted, not only the order
		// notice.
		if(mNewOrderNotificationManager!=null)
			mNewOrderNotificationManager.cancelAll();
	}
	
	/**
	 * 开始百度推送
	 */
	public void startPush(){
		PushManager.startWork(getApplicationContext(),
				0, 
				PushUtils.getMetaValue(getApplicationContext(), "api_key"));
	}
	
	/**
	 * 停止百度推送
	 */
	public void stopPush(){
		PushManager.stopWork(getApplicationContext());
	}
	
	/**
	 *重新开始百度推送 
	 */
	public void resumePush(){
		PushManager.resumeWork(getApplicationContext());
	}
	
	/**
	 * 判断某个类是否正在清单的前台
	 * @param context
	 * @param activityName
	 * @return
	 */
	public boolean isCurrentRunningActivity(Context context,String activityName){
		 ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);   
		 // Matches by substring of the top activity's full class name, so a short name also
		 // matches any class whose name contains it.
		 ComponentName cn = am.getRunningTasks(1).get(0).topActivity;  
		 String className = cn.getClassName();
		 if (className.contains(activityName)) {  
			 return true;
		 } 
		 return false;
	}
	
	/**
	 * 保存当前融云用户到本地
	 * @param token token
	 * @param userId userId
	 * @param userName 用户名字
	 * @param portraitUri 用户头像
	 */
	public void saveRongCloudUser(String token,String userId,String userName,String portraitUri){
		SharedPreferences sp = getSharedPreferences(Constant.RONGCLOUD_USER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("token", token);
		editor.putString("userId", userId);
		editor.putString("userName", userName);
		editor.putString("portraitUri", portraitUri);
		editor.commit();
	}
	
	/**
	 * 获取当前保存的融云用户
	 * @return RongCloudUser
	 */
	public RongCloudUser getSavedRongCloudToken(){
		// Returns the whole saved chat user, not only the token.
		SharedPreferences sharedPreferences =getSharedPreferences(Constant.RONGCLOUD_USER,Context.MODE_PRIVATE);
		RongCloudUser rongCloudUser = null;
		String token = sharedPreferences.getString("token", "");
		String userId = sharedPreferences.getString("userId", "");
		String userName = sharedPreferences.getString("userName", "");
		String portraitUri = sharedPreferences.getString("portraitUri", "");
		// A saved chat user needs both a token and a userId. The name and portrait may be empty.
		if(!StringUtils.isEmpty(token) && !StringUtils.isEmpty(userId)){
			rongCloudUser = new RongCloudUser();
			rongCloudUser.setToken(token);
			rongCloudUser.setUserId(userId);
			rongCloudUser.setUserName(userName);
			rongCloudUser.setPortraitUri(portraitUri);
		}
		return rongCloudUser;
	}
	
	/**
	 * 查询新订单数目
	 */
	private void findNewOrderCount(){
		// Sends three separate requests to the same count URL, one per order type, each with
		// status BOOK. Each result goes to its own handler, so the three flags clear
		// independently.
		HashMap<String, String> paramsComm=new HashMap<String, String>();
		paramsComm.put("commodityOrder.order_status","BOOK");
		paramsComm.put("commodityOrder.order_type",Constant.COMMODITY_ORDER);
		AccessNetworkAsync commAsyn = new AccessNetworkAsync(this,paramsComm,Constant.URL_FIND_GOODS_ORDER_COUNT,false);
		commAsyn.execute(findCommOrderCountHandler);
		
		HashMap<String, String> paramsRoom=new HashMap<String, String>();
		paramsRoom.put("commodityOrder.order_status","BOOK");
		paramsRoom.put("commodityOrder.order_type",Constant.ROOMS_ORDER);
		AccessNetworkAsync roomsAsyn = new AccessNetworkAsync(this,paramsRoom,Constant.URL_FIND_GOODS_ORDER_COUNT,false);
		roomsAsyn.execute(findRoomsOrderCountHandler);
		
		HashMap<String, String> paramsXiyi=new HashMap<String, String>();
		paramsXiyi.put("commodityOrder.order_status","BOOK");
		paramsXiyi.put("commodityOrder.order_type",Constant.XIYI_ORDER);
		AccessNetworkAsync xiyiAsyn = new AccessNetworkAsync(this,paramsXiyi,Constant.URL_FIND_GOODS_ORDER_COUNT,false);
		xiyiAsyn.execute(findXiyiOrderCountHandler);
	}
	
	/**
	 * 查询商城订单数
	 */
	private Handler findCommOrderCountHandler=new BaseHandler(this){
		@Override
		public void processSuccessData(Message msg) {
			// Clears the mall flag only when totalCount is zero or negative. A missing or
			// non-numeric totalCount makes Integer.valueOf throw, the empty catch swallows it, and
			// the flag stays set, so the alert keeps looping.
			String data = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(data);
				String totalCount= jsonObject.optString("totalCount");
				if(Integer.valueOf(totalCount)<=0){
					hasNewCommOrder=false;
					resetIsRinging();
				}
			} catch (Exception e) {
			}
		}
		@Override
		public void processUnLogin() {
			// This override replaces the base not-logged-in handling. Only this flag and isRinging
			// are cleared, whatever the other two flags hold.
			hasNewCommOrder=false;
			isRinging=false;
		}
	};
	
	/**
	 * 查询客房订单数
	 */
	private Handler findRoomsOrderCountHandler=new BaseHandler(this){
		@Override
		public void processSuccessData(Message msg) {
			// Applies the same rule as the mall handler, for room orders.
			String data = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(data);
				String totalCount= jsonObject.optString("totalCount");
				if(Integer.valueOf(totalCount)<=0){
					hasNewRoomsOrder=false;
					resetIsRinging();
				}
			} catch (Exception e) {
			}
		}
		@Override
		public void processUnLogin() {
			// Like the mall handler, this clears isRinging without checking the other flags.
			hasNewRoomsOrder=false;
			isRinging=false;
		}
	};
	/**
	 * 查询洗衣订单数
	 */
	private Handler findXiyiOrderCountHandler=new BaseHandler(this){
		@Override
		public void processSuccessData(Message msg) {
			// Applies the same rule as the mall handler, for laundry orders.
			String data = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(data);
				String totalCount= jsonObject.optString("totalCount");
				if(Integer.valueOf(totalCount)<=0){
					hasNewXiyiOrder=false;
					resetIsRinging();
				}
			} catch (Exception e) {
			}
		}
		@Override
		public void processUnLogin() {
			hasNewXiyiOrder=false;
			isRinging=false;
		}
	};
	
	/**
	 * 重置isRinging
	 */
	private void resetIsRinging(){
		// isRinging clears only when all three flags are false. For example, a mall count of 0
		// while room orders remain leaves it true, so no new loop can start.
		if(!hasNewRoomsOrder && !hasNewXiyiOrder && !hasNewCommOrder){
			isRinging=false;
		}
	}
	
	
	/**
	 * 保存此次登录成功是否一直提醒
	 * @param tipOnce 是否只提醒一次
	 */
	public void setTipInfo(boolean tipOnce){
		SharedPreferences sp = getSharedPreferences(Constant.TIP_INFO, MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putBoolean("tipOnce", tipOnce);
		editor.commit();
	}
	/**
	 * 获取是否一直提醒
	 */
	public boolean getTipInfo(){
		SharedPreferences sharedPreferences =getSharedPreferences(Constant.TIP_INFO, MODE_PRIVATE);
		// A missing value reads as false, so by default the alert repeats while any order remains.
		return sharedPreferences.getBoolean("tipOnce", false);
	}
	public boolean isDownload() {
		return isDownload;
	}
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
	public List<Activity> getActivitylist() {
		return activitylist;
	}
	public void setActivitylist(List<Activity> activitylist) {
		// Replaces the tracked list, so activities added earlier are no longer finished by exit or
		// finishAllActivity.
		this.activitylist = activitylist;
	}
	
	public String getCurrentCookie() {
		return currentCookie;
	}
	/**
	 * The cookie and its domain live only in memory and return to empty when the process restarts.
	 */
	public void setCurrentCookie(String currentCookie) {
		this.currentCookie = currentCookie;
	}
	public String getCookieDomain() {
		return cookieDomain;
	}
	public void setCookieDomain(String cookieDomain) {
		this.cookieDomain = cookieDomain;
	}
	
}
