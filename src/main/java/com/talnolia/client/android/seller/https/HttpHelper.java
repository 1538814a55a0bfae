/*
 * Network helper. getNetState classifies the active connection. doPostData sends a UTF-8 form POST
 * with an optional Cookie header and returns the response body as text, wrapping failures in
 * HttpHelperException. When a response sets cookies, keepCookie stores them in the
 * ApplicationContext singleton and broadcasts ACTION_CHANGE_COOKIE.
 */
package com.talnolia.client.android.seller.https;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.utils.LogHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class HttpHelper {

	private static final String TAG = "HttpHelper";

	/**
	 * 网络状态: 1 wifi, 2 其它网络, 3 没有网络
	 */
	public static int getNetState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, for example in airplane
		// mode. A network that exists but is not yet connected also counts as none.
		if (info == null || !info.isConnected()) {
			return 3;
		}
		// Any connected type other than Wi-Fi, such as mobile data, gives 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * 以UTF-8表单POST数据并带上cookie，返回应答内容；应答设置了新的会话cookie时保存它并通知网页同步
	 */
	public String doPostData(Context context, String url, Map<String, String> params, String cookie) throws HttpHelperException {
		// A new client on every call, so its cookie store starts empty and later holds only the
		// cookies this one response sets.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// A 10 s limit on connecting and another on each socket read. Going past either one ends
		// in the -2 code below.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
		HttpPost httpPost = new HttpPost(url);
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// params must not be null. A null map throws inside the try and leaves as -100.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			// A null or empty cookie sends no Cookie header at all.
			if (cookie != null && cookie.length() > 0) {
				httpPost.setHeader("Cookie", cookie);
			}
			HttpResponse response = httpClient.execute(httpPost);
			int responsecode = response.getStatusLine().getStatusCode();
			if (responsecode != 200) {
				// as in UploadImageAsync.uploadImg, the catch-all below reports it as -100
				throw new HttpHelperException(-4, "net err, StatusCode is" + responsecode);
			}
			// Only a response that carries Set-Cookie replaces the stored session cookie. Other
			// responses leave it as it was.
			if (response.containsHeader("Set-Cookie")) {
				keepCookie(context, httpClient.getCookieStore().getCookies());
			}
			// Reads the whole body as UTF-8 in chunks of up to 1024 chars. Split chunks join
			// cleanly because the reader decodes across chunk boundaries.
			InputStream is = response.getEntity().getContent();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int len;
			while ((len = isr.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			isr.close();
			LogHelper.d(TAG, "Post请求结果：" + sb);
			return sb.toString();
		} catch (SocketTimeoutException e) {
			// The two timeout types are caught before the general catch, so only they map to -2.
			// Every other exception becomes -100 and keeps its message.
			throw new HttpHelperException(-2, e.getMessage());
		} catch (ConnectTimeoutException e) {
			throw new HttpHelperException(-2, e.getMessage());
		} catch (Exception e) {
			throw new HttpHelperException(-100, e.getMessage());
		}
	}

	/**
	 * Joins the cookies as "name=value" pairs separated by "; ", for example a=1 and b=2 give
	 * "a=1; b=2". An empty list stores an empty string.
	 */
	private void keepCookie(Context context, List<Cookie> cookies) {
		StringBuilder sb = new StringBuilder();
		for (Cookie c : cookies) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(c.getName()).append('=').append(c.getValue());
		}
		ApplicationContext app = ApplicationContext.mApplicationContext;
		app.setCurrentCookie(sb.toString());
		// The cookie domain is taken from the current server URL, not from the cookies themselves.
		app.setCookieDomain(app.getServerURL());
		// Tells listeners, such as the web page holder, to reload the cookie just stored.
		context.sendBroadcast(new Intent(Constant.ACTION_CHANGE_COOKIE));
	}
}
