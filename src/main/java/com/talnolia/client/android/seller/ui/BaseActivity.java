package com.talnolia.client.android.seller.ui;

import android.support.v4.app.FragmentActivity;

/**
 * 主界面的基类
 */
public class BaseActivity extends FragmentActivity {
}
