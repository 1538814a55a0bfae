/*
 * Stores chat user records (user id, name, portrait, status) in the db_user_info table through one
 * shared DAO instance. getInstance builds that instance lazily, and its constructor creates the
 * databases directory under the app's data folder if the directory is absent. saveUser inserts a
 * row, findUserById reads the first row matching a user id, and updateUser rewrites the fields of
 * every row with that user id. Each data method is synchronized on the instance and opens and
 * closes its own database handle, so calls run one at a time and no connection is kept between
 * them.
 */
package com.talnolia.client.android.seller.databse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnolia.client.android.seller.domain.RongLocalUser;
import com.talnolia.client.android.seller.utils.UID;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UserInfoDao {

	private DBOpenHelper helper;
	/**
	 * The field is volatile so that the unlocked null check in getInstance sees a fully
	 * constructed instance.
	 */
	private static volatile UserInfoDao userInfodao = null;

	private UserInfoDao(Context context) {
		helper = new DBOpenHelper(context);
		try {
			String databasePath = "/data/data/" + context.getPackageName() + "/databases";
			File dirFile = new File(databasePath);
			if (dirFile.exists() == false) {
				dirFile.mkdirs();
				dirFile.createNewFile();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies in 1 KB chunks until read returns 0 or -1. The finally block closes both streams even
	 * when a read or write throws, so the caller must not reuse either stream.
	 */
	public void CopyDB(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		try {
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
		} finally {
			inputStream.close();
			outputStream.close();
		}
	}
	/**
	 * Only the first call's context is used to build the helper. Later calls return the same
	 * instance whatever context they pass.
	 */
	public static UserInfoDao getInstance(Context context) {
		if (userInfodao == null) {
			synchronized (UserInfoDao.class) {
				if (userInfodao == null) {
					userInfodao = new UserInfoDao(context);
				}
			}
		}
		return userInfodao;
	}

	public synchronized void saveUser(String userId, String userName, String portrait, String status) throws Exception {
		// The row's _id comes from the UID generator, not from userId, so callers look rows up by
		// userId.
		String _id = UID.getInstanse().getUID();
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "insert into db_user_info(_id,userid,username,portrait,status) values(?,?,?,?,?)";
		db.execSQL(sql, new Object[] { _id, userId, userName, portrait, status });
		db.close();
	}

	public synchronized RongLocalUser findUserById(String userId) throws Exception {
		SQLiteDatabase db = helper.getReadableDatabase();
		RongLocalUser rongLocalUser = null;
		String sql = "select * from db_user_info where userid=?";
		Cursor cursor = db.rawQuery(sql, new String[] { userId });
		// Only the first matching row is read. The method returns null when no row has this
		// userId.
		if (cursor.moveToNext()) {
			rongLocalUser = new RongLocalUser();
			String _id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			String userName = cursor.getString(cursor.getColumnIndexOrThrow("username"));
			String portrait = cursor.getString(cursor.getColumnIndexOrThrow("portrait"));
			String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));

			rongLocalUser.setId(_id);
			rongLocalUser.setUserId(userId);
			rongLocalUser.setUserName(userName);
			rongLocalUser.setPortrait(portrait);
			rongLocalUser.setStatus(status);
		}
		cursor.close();
		db.close();
		return rongLocalUser;
	}

	public synchronized void updateUser(String userId, String userName, String portrait, String status) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// If no row has this userId, nothing changes and no row is added, so a new user must go
		// through saveUser first.
		String sql = "update db_user_info set username=?,portrait=?,status=? where userid=?";
		db.execSQL(sql, new Object[] { userName, portrait, status, userId });
		db.close();
	}

}
