/*
 * Update screen. It reads an UpdateInfo from the launching Intent, shows its version and
 * description, and downloads the APK on a background DownloadTask. Progress goes to both the
 * on-screen bar and an ongoing notification. When the task ends it clears the download flag,
 * cancels the notification, and either opens the installer or shows a failure toast, then
 * finishes.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.domain.UpdateInfo;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.utils.LogHelper;
import com.talnolia.client.android.seller.widget.MessageBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包，显示进度，下载完成后提示安装
 */
public class NotificationUpdateActivity extends Activity {

	/**
	 * One id is used for every progress update and for the final cancel, so all of them act on the
	 * same notification.
	 */
	private static final int NOTIFY_ID_DOWNLOAD = 3;

	private ProgressBar progressBar;
	private TextView progressTv;
	private NotificationManager notificationManager;
	private Notification notification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_version);

		// The launching Intent must carry an UpdateInfo under "updateInfo", because the lines
		// below dereference it straight away.
		UpdateInfo updateInfo = (UpdateInfo) getIntent().getSerializableExtra("updateInfo");
		((TextView) findViewById(R.id.tv_title)).setText("版本更新");
		((TextView) findViewById(R.id.newApkName)).setText("新版本:" + updateInfo.getVersionName());
		((TextView) findViewById(R.id.description)).setText(updateInfo.getDescription());
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressTv = (TextView) findViewById(R.id.tv_progress);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.icon_logo);
		builder.setTicker("正在下载新版本");
		// Custom layout. Its title text and progress bar are set later through
		// notification.contentView.
		builder.setContent(new RemoteViews(getPackageName(), R.layout.download_notification_layout));
		// Ongoing, so the user cannot swipe it away while the download runs.
		builder.setOngoing(true);
		notification = builder.build();
		notification.contentView.setTextViewText(R.id.notification_title, "正在下载" + updateInfo.getVersionName());
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		new DownloadTask().execute(updateInfo.getApkUrl());
	}

	private class DownloadTask extends AsyncTask<String, Integer, File> {

		@Override
		protected File doInBackground(String... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				// -1 when the server sends no length. The percentage then stays at 0 for the whole
				// download.
				int total = conn.getContentLength();
				// Saved in the external cache under the URL's last path segment; for example
				// .../app/seller.apk becomes seller.apk.
				File apk = new File(getExternalCacheDir(), Uri.parse(params[0]).getLastPathSegment());
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apk);
				byte[] buf = new byte[4096];
				int len, done = 0;
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
					done += len;
					// Published after every chunk of up to 4096 bytes. The multiplication is done
					// in long, so 30,000,000 done of 60,000,000 gives 3,000,000,000 / 60,000,000 =
					// 50 instead of overflowing int.
					publishProgress(total > 0 ? (int) (done * 100L / total) : 0);
				}
				fos.close();
				is.close();
				return apk;
			} catch (Exception e) {
				LogHelper.e("NotificationUpdate", e.getMessage(), e);
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, so it is safe to touch both the views and the notification
			// here.
			progressBar.setProgress(values[0]);
			progressTv.setText(values[0] + "%");
			notification.contentView.setProgressBar(R.id.progressbar1, 100, values[0], false);
			notificationManager.notify(NOTIFY_ID_DOWNLOAD, notification);
		}

		@Override
		protected void onPostExecute(File apk) {
			notificationManager.cancel(NOTIFY_ID_DOWNLOAD);
			// The download flag is cleared whether the download worked or not.
			ApplicationContext.mApplicationContext.setDownload(false);
			if (apk == null) {
				MessageBox.CreateToast(NotificationUpdateActivity.this, "下载失败,请稍后再试").show();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The package-archive MIME type sends the file to the system installer.
				intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				startActivity(intent);
			}
			finish();
		}
	}
}
