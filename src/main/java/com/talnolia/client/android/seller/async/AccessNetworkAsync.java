/*
 * Runs one form POST off the UI thread against the configured server and turns the JSON reply into
 * a single Handler message whose what-code comes from Constant. The caller passes the Handler as
 * the first argument to execute. The constructor fixes the URL, parameters and session cookie,
 * onPreExecute optionally shows a loading dialog, and doInBackground posts, classifies the reply
 * or exception, then dismisses that dialog. All instances share one HttpHelper.
 */
package com.talnolia.client.android.seller.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.https.HttpHelper;
import com.talnolia.client.android.seller.https.HttpHelperException;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.utils.LogHelper;
import com.talnolia.client.android.seller.utils.MessageSendUtil;
import com.talnolia.client.android.seller.widget.AnimationRoundProcessDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 访问网络的异步类<br/>
 */
public class AccessNetworkAsync extends AsyncTask<Handler, Object, Object> {

	private static final String TAG = "AccessNetworkAsyn";
	private Context mContext;
	private Map<String, String> mParams;
	private String mUrl;
	/**
	 * Static, so the first constructor call creates it and every later task reuses it.
	 */
	private static HttpHelper http = null;
	private AnimationRoundProcessDialog loadingDialog;
	/**
	 * Read when the object is built; a relative path such as Constant.URL_LOGIN is appended after
	 * the added slash.
	 */
	private String base_url = ApplicationContext.mApplicationContext.getServerURL()+"/";
	/**
	 * 是否显示进度对话框
	 */
	private boolean mIsShowProcessDialog;
	private String mCookie = "";

	/**
	 * 
	 * 构造函数.
	 * <p>
	 * 
	 * @param context
	 *            上下文
	 * @param params
	 *            请求参数
	 * @param URL
	 *            请求的地址
	 * @param isShowProcessDialog
	 *            是否显示对话框
	 */
	public AccessNetworkAsync(Context context, Map<String, String> params,
			String URL, boolean isShowProcessDialog) {
		this.mContext = context;
		this.mParams = params;
		mUrl = URL;
		if (http == null) {
			http = new HttpHelper();
		}
		this.mIsShowProcessDialog = isShowProcessDialog;

		// Captured at construction, so a cookie changed after this point is not sent by this task.
		mCookie = ApplicationContext.mApplicationContext.getCurrentCookie();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			if (mIsShowProcessDialog) {
				loadingDialog = new AnimationRoundProcessDialog();
				loadingDialog.showRoundProcessDialog(mContext);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected Object doInBackground(Handler... params) {
		LogHelper.v(TAG, "\u5f00\u59cb\u8c03\u7528\u8bbf\u95ee\u7f51\u7edc\u7684\u5f02\u6b65\u7c7b\u51c6\u5907\u65b9\u6cd5doInBackground");
		try {
			String json = http.doPostData(mContext,
					base_url + mUrl,
					mParams, mCookie);
			// A missing or non-boolean success field throws JSONException, which becomes
			// MSG_GETDATA_ERROR below.
			JSONObject resultJSONObj = new JSONObject(json);
			Boolean success = resultJSONObj.getBoolean("success");
			JSONObject dataJSONObject = resultJSONObj.optJSONObject("data");
			// A failure reply whose data carries a login key is reported as MSG_UNLOGIN with no
			// payload; any other failure sends MSG_ERROR with the data's msg value.
			if (!success) {
				// 此处判断login
				// 的不同
				if (dataJSONObject.opt("login") == null) {
					MessageSendUtil.ProcessMessage(params[0],
							Constant.MSG_ERROR, dataJSONObject.opt("msg"));
				} else {
					MessageSendUtil.ProcessMessage(params[0],
							Constant.MSG_UNLOGIN, null);
				}
			} else {
				// On success the payload type varies: the data object when present, otherwise the
				// whole reply string, so receivers must handle both.
				if (dataJSONObject == null) {
					MessageSendUtil.ProcessMessage(params[0],
							Constant.MSG_SUCCESS, json);
				} else {
					MessageSendUtil.ProcessMessage(params[0],
							Constant.MSG_SUCCESS, dataJSONObject);

				}
				LogHelper.d(TAG, "\u6210\u529f");
			}
		} catch (HttpHelperException httpHelperException) {
			// Error code -2 maps to MSG_TIMEOUT and -100 maps to MSG_HTTP_UNKNOWN.
			switch (httpHelperException.getErrcode()) {
			case -2:// 超时
				MessageSendUtil.ProcessMessage(params[0],
						Constant.MSG_TIMEOUT, null); // -2

				break;
			case -100:// 其它网络异常
				MessageSendUtil.ProcessMessage(params[0],
						Constant.MSG_HTTP_UNKNOWN, null);
				break;
			}
		} catch (JSONException e) {
			MessageSendUtil.ProcessMessage(params[0], Constant.MSG_GETDATA_ERROR,
					null);
		} catch (Exception e) {
			e.printStackTrace();
			MessageSendUtil.ProcessMessage(params[0], Constant.MSG_UNKNOWNERR,
					null);
		}
		// Reached after every branch and catch, so the dialog opened in onPreExecute is closed
		// whatever the outcome.
		disMissDialogs();
		return null;
	}

	// doInBackground得到的返回值返回后，就会调用此方法。
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
	}

	/**
	 * 解除加载动画
	 */
	private void disMissDialogs() {
		// Guarded by the same flag that decided whether onPreExecute created the dialog.
		if (mIsShowProcessDialog) {
			loadingDialog.dissmissProcessDialog(mContext);
			loadingDialog = null;
		}
	}
}
