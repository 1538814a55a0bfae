/*
 * Drives the settings screen of the seller app: it shows the installed version name, asks the
 * server for the latest version and offers a download, opens the new-order alert settings, and
 * logs out after confirmation. Network calls go through AccessNetworkAsync, which delivers results
 * to one of two BaseHandler subclasses built in onAttach. The version handler compares version
 * names and may open a dialog that hands an UpdateInfo to NotificationUpdateActivity. The logout
 * handler reports to the host through OnLogoutListener. Views are wired in onActivityCreated,
 * after onCreateView has inflated the layout.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.domain.UpdateInfo;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.utils.LogHelper;
import com.talnolia.client.android.seller.widget.MessageBox;

import java.util.HashMap;

import org.json.JSONObject;

public class VersionUpgradeFragment extends Fragment {

	private TextView versionTv;
	private RelativeLayout checkVersionBtn;
	private Button logoutBtn;
	private Activity mActivity;
	private TextView tv_title_upgrade;
	private OnLogoutListener logoutListener;
	public interface OnLogoutListener{
		public void onLogout();
	}
	private String currentVersionName;
	private RelativeLayout newOrderSettingBtn;
	
	private Handler checkVersionHandler;
	private Handler logOutHandler;
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity=activity;
		// The host activity must implement OnLogoutListener, or this cast throws
		// ClassCastException. The handlers are built here so they bind to the current activity,
		// including when a retained instance is reattached to a new one.
		logoutListener=(OnLogoutListener) activity;
		initHandlers();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//防止横竖屏切换时fragment的生命周期也会调用
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_upgrade, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up through the activity rather than the fragment's own view, so these
		// ids must be unique across the whole activity layout.
		tv_title_upgrade=(TextView)mActivity.findViewById(R.id.tv_title_upgrade);
		tv_title_upgrade.setText("更多");
		versionTv = (TextView) mActivity.findViewById(R.id.versionTv);
		
		currentVersionName=getCurrentVersion();
		versionTv.setText( "当前版本:" + currentVersionName );

		checkVersionBtn = (RelativeLayout) mActivity.findViewById(R.id.checkVersionBtn);
		checkVersionBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkVersion();
			}
		});
		
		logoutBtn = (Button) mActivity.findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    promptExit(mActivity);
			}
		}); 
		
		newOrderSettingBtn = (RelativeLayout) mActivity.findViewById(R.id.newOrderSettingBtn);
		newOrderSettingBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent intent=new Intent(mActivity,NewOrderSettingActivity.class);
			    mActivity.startActivity(intent);
			}
		});
	}

	public void promptExit(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("提示");
		builder.setMessage("您确定要退出吗?退出后将无法收到和处理新订单!");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
			}
		});

		// Only this button's handler acts: it first releases the shared wake lock and then sends
		// the logout request.
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//重置wakeLock,释放资源，否则导致内存泄露	
				if(NavigationFragment.wakeLock != null){
					// With reference counting turned off, this single release() frees the lock
					// however many acquire() calls came before it.
					NavigationFragment.wakeLock.setReferenceCounted(false); 
					NavigationFragment.wakeLock.release();
				}
				
				// The logout request carries no parameters, and its result is delivered to
				// logOutHandler.
				HashMap<String, String> params= new HashMap<String,String>();
				AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(mActivity,params, Constant.URL_LOGOUT,true);
				accessNetworkAsyn.execute(logOutHandler);
			}
		});
		builder.show();
	}

	private String getCurrentVersion() {
		// This fallback label is returned if the package lookup throws, so the version line still
		// shows text.
		String versionName="版本号未知";
		try {
			PackageManager manager = mActivity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	private void initHandlers() {
		checkVersionHandler=new BaseHandler(mActivity){
			@Override
			public void processSuccessData(Message msg) {
				try {
					// Expects a JSON body whose list object holds versionName, description and
					// apkUrl. Bad JSON or a missing key falls into the catch below and shows the
					// no-new-version toast; a null installed version name does the same at the
					// equals call.
					String data=msg.obj.toString();
					JSONObject jsonObject=new JSONObject(data).getJSONObject("list");
					String newVersionName=jsonObject.getString("versionName");
					String description=jsonObject.getString("description");
					// apkUrl is relative to the server: a server URL S and an apkUrl of p.apk give
					// S/p.apk.
					String apkUrl=ApplicationContext.mApplicationContext.getServerURL()+"/"+jsonObject.getString("apkUrl");
					
					// This is plain string equality, so any difference counts as an update. For
					// example, installed 1.10 against server 1.9 still opens the dialog.
					if(currentVersionName.equals( newVersionName )){
						MessageBox.CreateToast(mActivity, "您当前使用的是最新版本").show();
					}else{
						UpdateInfo updateInfo=new UpdateInfo();
						updateInfo.setVersionName(newVersionName);
						updateInfo.setDescription(description);
						updateInfo.setApkUrl(apkUrl);
						showUpdateDialog(updateInfo);
					}
					
				} catch (Exception e) {
					LogHelper.e("VersionUpgrade", "handleMessage" + "   " + e.toString());
					MessageBox.CreateToast(mActivity, "没有检测到新版本").show();
				}
			}
		};
		
		// The success path does nothing here. The host is told to log out from alwaysDo, the other
		// BaseHandler hook this subclass overrides.
		logOutHandler=new BaseHandler(mActivity){
			@Override
			public void processSuccessData(Message msg) {
			}
			
			@Override
			public void alwaysDo() {
				logoutListener.onLogout();
			}
		};
		
	}

	private void showUpdateDialog(final UpdateInfo updateInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("检测到新版本");
		builder.setMessage("是否下载新版本?");
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent it = new Intent(mActivity,NotificationUpdateActivity.class);
				Bundle bundle = new Bundle();
				// NotificationUpdateActivity has to read the UpdateInfo back under this same
				// updateInfo key.
				bundle.putSerializable("updateInfo", updateInfo);
				it.putExtras(bundle);
				startActivity(it);
				//标记已开始下载新版本
				ApplicationContext.mApplicationContext.setDownload(true);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
			}
		});
		builder.show();
	}
	
	private void checkVersion() {
		HashMap<String, String> params = new HashMap<String, String>();
		// This fixed appName tells the server which app to check, and the reply is delivered to
		// checkVersionHandler.
		params.put("appName", "AmodeSellerClient");
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
				mActivity, params, Constant.URL_CHECKVERSION,true);
		accessNetworkAsyn.execute(checkVersionHandler);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
