/*
 * Image viewer. It reads "photo" and "thumbnail" Uris from the Intent. A local photo is shown
 * directly. An http or https photo is fetched by DownloadTask while a local thumbnail and a
 * progress bar are shown, and the result replaces the thumbnail or is reported by a toast.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 查看图片消息的图片：本地图片直接显示，网络图片下载后显示，下载期间显示缩略图.
 */
public class PhotoActivity extends Activity {

	private ImageView mImageView;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.de_ac_photo);
		mImageView = (ImageView) findViewById(R.id.image);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

		Uri photo = getIntent().getParcelableExtra("photo");
		Uri thumbnail = getIntent().getParcelableExtra("thumbnail");
		// Without a photo there is nothing to show, so the screen closes.
		if (photo == null) {
			finish();
			return;
		}
		if (isRemote(photo)) {
			// setImageURI cannot load http Uris, so a remote thumbnail is skipped and the bar
			// shows alone.
			if (thumbnail != null && !isRemote(thumbnail)) {
				mImageView.setImageURI(thumbnail);
			}
			mProgressBar.setVisibility(View.VISIBLE);
			new DownloadTask().execute(photo.toString());
		} else {
			mImageView.setImageURI(photo);
		}
	}

	private static boolean isRemote(Uri uri) {
		// The comparison is case-sensitive, so "HTTP" counts as local. A null scheme gives false.
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}

	/**
	 * 下载网络图片
	 */
	private class DownloadTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.setConnectTimeout(10000);
				// 10 s to connect and 20 s between reads.
				conn.setReadTimeout(20000);
				InputStream in = conn.getInputStream();
				try {
					// decodeStream returns null for data it cannot decode. That case reaches the
					// same toast as a network failure.
					return BitmapFactory.decodeStream(in);
				} finally {
					// The finally block closes the stream and the connection whether decoding
					// succeeds or not.
					in.close();
					conn.disconnect();
				}
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The bar is hidden in both outcomes, so it never stays visible after the task ends.
			mProgressBar.setVisibility(View.GONE);
			if (bitmap == null) {
				Toast.makeText(PhotoActivity.this, "图片下载失败", Toast.LENGTH_SHORT).show();
			} else {
				mImageView.setImageBitmap(bitmap);
			}
		}
	}
}
