/*
 * Opens the local SQLite database named by Constant.DB_NAME. On first creation it builds one
 * table, db_user_info, keyed by a text _id of up to 32 characters.
 */
package com.talnolia.client.android.seller.databse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnolia.client.android.seller.config.Constant;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Android compares this with the stored schema version and calls onUpgrade instead of onCreate
	 * when it is raised.
	 */
	private static final int VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, Constant.DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table db_user_info(_id varchar(32) primary key,userid varchar(64),username varchar(64),portrait varchar(255),status varchar(20))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
