package com.talnolia.client.android.seller;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
