/*
 * Uploads form fields and image files as one multipart POST in the background, shows byte progress
 * in a dialog and reports the parsed JSON outcome to a Handler. The constructor builds the full
 * URL and the progress dialog and caches its bar and label. onPreExecute zeroes the bar, and
 * doInBackground calls uploadImg, classifies the reply as the plain network task does, then
 * dismisses the dialog. uploadImg stores the body length in totalSize before sending, and the
 * entity's listener reads it to turn transferred bytes into a percentage for onProgressUpdate.
 */
package com.talnolia.client.android.seller.async;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.https.HttpHelperException;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.utils.LogHelper;
import com.talnolia.client.android.seller.utils.MessageSendUtil;
import com.talnolia.client.android.seller.widget.ShowProgressDialog;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class UploadImageAsync extends AsyncTask<Handler, Integer, Object> {

	private static final String TAG = "UploadImageAsync";
	private Context mContext;
	private List<NameValuePair> mParams;
	private String mUrl;
	private ProgressBar mProgressBar;
	private TextView mProgressTv;
	/**
	 * 上传进度对话框
	 */
	private ShowProgressDialog showProgressDialog;
	private String base_url = ApplicationContext.mApplicationContext.getServerURL()+"/";
	/**
	 * Written by uploadImg once all parts are added, and read by the progress listener while the
	 * body is being sent.
	 */
	private long totalSize = 0;
	
	public UploadImageAsync(Context context, List<NameValuePair> params, String URL) {
		mContext = context;
		mParams = params;
		// The base URL ends with a slash, so URL is expected to be a relative path such as
		// Constant.URL_UPLOAD_IMG.
		mUrl = base_url + URL;
		// Created at construction so its progress bar and text view can be cached in fields for
		// onPreExecute and onProgressUpdate.
		showProgressDialog = new ShowProgressDialog(mContext);
		Dialog dialog = showProgressDialog.getmDialog();
		mProgressBar = (ProgressBar)dialog.findViewById(R.id.progressBar);
		mProgressTv = (TextView)dialog.findViewById(R.id.progressTv);
	}
	
	@Override
	protected void onPreExecute() {
		mProgressBar.setProgress(0);
		
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread for each publishProgress call; progress[0] is a whole percentage,
		// shown both on the bar and in the label.
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(progress[0]);
		mProgressTv.setText("\u5f53\u524d\u8fdb\u5ea6\uff1a"+progress[0] +"%");
	}
	
	@Override
	protected Object doInBackground(Handler... params) {
		Log.v(TAG, "\u5f00\u59cb\u8c03\u7528\u8bbf\u95ee\u7f51\u7edc\u7684\u5f02\u6b65\u7c7b\u51c6\u5907\u65b9\u6cd5doInBackground");
		try {
			
			// Timeouts arrive as HttpHelperException with code -2, so the catch below can tell
			// them apart from other network failures.
			String result = uploadImg(mContext, mUrl, mParams);
			JSONObject resultJSONObj = new JSONObject(result);
			Boolean success = resultJSONObj.getBoolean("success");
			JSONObject dataJSONObject = resultJSONObj.optJSONObject("data");
			// A failure whose data holds a login key becomes MSG_UNLOGIN; other failures send
			// MSG_ERROR with the msg value. On success the Handler receives the data object, or
			// the raw reply string when there is none.
			if(!success){
				//此处判断login 的不同
				if(dataJSONObject.opt("login") == null){
					MessageSendUtil.ProcessMessage(params[0], Constant.MSG_ERROR, dataJSONObject.opt("msg"));
				}else{
					MessageSendUtil.ProcessMessage(params[0], Constant.MSG_UNLOGIN, null);
				}
			}else{
				if(dataJSONObject ==null){
					MessageSendUtil.ProcessMessage(params[0], Constant.MSG_SUCCESS, result);
				}else{
					MessageSendUtil.ProcessMessage(params[0], Constant.MSG_SUCCESS, dataJSONObject);

				}
				LogHelper.d(TAG, "\u6210\u529f");
			}
			
		} catch (HttpHelperException httpHelperException) {
			// Code -2 becomes MSG_TIMEOUT and -100 becomes MSG_HTTP_UNKNOWN.
			switch (httpHelperException.getErrcode()) {
			case -2:// 超时
				MessageSendUtil.ProcessMessage(params[0], Constant.MSG_TIMEOUT, null); // -2

				break;
			case -100:// 其它网络异常
				MessageSendUtil.ProcessMessage(params[0], Constant.MSG_HTTP_UNKNOWN, null);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageSendUtil.ProcessMessage(params[0], Constant.MSG_UNKNOWNERR, null);
		}
		// Runs after every branch and catch, closing the progress dialog whatever the result.
		showProgressDialog.dissmissProgressDialog(mContext);
		return null;
	}

	// doInBackground得到的返回值返回后，就会调用此方法。
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
	}
	
    /**
     * Sends params as a multipart POST and returns the response body as a string. Each pair named
     * "file", in any letter case, is sent as a JPEG file part read from the path in its value; all
     * other pairs are UTF-8 text parts. A non-200 status, a timeout or any other failure ends in
     * HttpHelperException, and timeouts use code -2.
     */
    public String uploadImg(Context context, String URL, List<NameValuePair> params) throws HttpHelperException {
		
    	HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(URL);
		//设置超时时间
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); 
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
		String json = null;
		try {
			AndroidMultiPartEntity entity = new AndroidMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                    new AndroidMultiPartEntity.ProgressListener() {

                        @Override
                        public void transferred(long num) {
                        	// Example: with totalSize 999 and 500 bytes sent, 500 / 1000 * 100
                        	// gives 50. The added 1 keeps the divisor nonzero while totalSize is
                        	// still 0.
                        	publishProgress((int) ((float) num / (totalSize + 1L) * 100.0F));
                        }
                });
            for (int index = 0; index < params.size(); index++) {
                if (params.get(index).getName().equalsIgnoreCase("file")) {
                    // If the key equals "file", we use FileBody to
                    // transfer
                    // data
                	entity.addPart(params.get(index).getName(), new FileBody(new File(params.get(index).getValue()), "image/jpeg"));
                } else {
                    // Normal string data
                	entity.addPart(params.get(index).getName(), new StringBody(
                    		params.get(index).getValue(), Charset.forName("UTF-8")));
                }
            }
			
            // Must be set after the loop so the length covers every part, and before execute,
            // which is when the listener fires.
            totalSize = entity.getContentLength();
			
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			int responsecode = response.getStatusLine().getStatusCode();
			// Any status other than 200 becomes an error with code -4 and the status in its
			// message.
			if(responsecode!=200)
			{
				throw new HttpHelperException(-4, "net err, StatusCode is"+String.valueOf(responsecode));
			}
			InputStream is=response.getEntity().getContent();
			
			InputStreamReader isr=new InputStreamReader(is,"UTF-8");
			int len=0;
			StringBuffer sb=new StringBuffer();
			char[] buf=new char[1024];
			// Reads up to 1024 chars at a time as UTF-8 until end of stream, appending each chunk.
			while (true)
			{
				len=isr.read(buf);
				if(len==-1)
					break;
				sb.append(new String(buf,0,len));
			}
			is.close();
			isr.close();
			json = sb.toString();
			Log.d(TAG, "Post\u8bf7\u6c42\u7ed3\u679c\uff1a"+sb.toString());
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new HttpHelperException(-2, e.getMessage());
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new HttpHelperException(-2, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpHelperException(-100, e.getMessage());
		}
		return json;
	}

}
