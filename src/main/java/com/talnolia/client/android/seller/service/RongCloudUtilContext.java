/*
 * Holds a process-wide instance that registers a location provider with RongIM and keeps the most
 * recent location callback. When a chat requests a location, the provider stores the callback and
 * opens SOSOLocationActivity, which can read it back through getInstance(). init must run first;
 * getInstance before init yields an instance with a null context and no provider.
 */
package com.talnolia.client.android.seller.service;

import android.content.Context;
import android.content.Intent;

import com.talnolia.client.android.seller.ui.SOSOLocationActivity;

import io.rong.imkit.RongIM;

public class RongCloudUtilContext {

    private static RongCloudUtilContext mInstance;
    public Context mContext;
    private RongIM.LocationProvider.LocationCallback mLastLocationCallback;//设置当前会话位置提供者的回调

    /**
     * Lazily creates the private no-context instance, which does not register a location provider.
     */
    public static RongCloudUtilContext getInstance() {
        if (mInstance == null) {
            mInstance = new RongCloudUtilContext();
        }
        return mInstance;
    }

    private RongCloudUtilContext() {

    }

    private RongCloudUtilContext(Context context) {
        mContext = context;
        mInstance = this;
        RongIM.setLocationProvider(new LocationProvider());//设置地理位置提供者
    }

    public static void init(Context context) {

        // Each call replaces the shared instance and registers a new provider with RongIM.
        mInstance = new RongCloudUtilContext(context);

    }

    /**
     * SOSOLocationActivity中获取的当第一起会话的Callback
     */
    public RongIM.LocationProvider.LocationCallback getLastLocationCallback() {
        return mLastLocationCallback;
    }

    public void setLastLocationCallback(RongIM.LocationProvider.LocationCallback lastLocationCallback) {
        mLastLocationCallback = lastLocationCallback;
    }




    /**
     * 位置信息提供者
     */
    class LocationProvider implements RongIM.LocationProvider {

        @Override
        public void onStartLocation(Context context, LocationCallback locationCallback) {
            // Only the latest callback is kept, so a new request replaces an earlier unanswered
            // one.
            RongCloudUtilContext.getInstance().setLastLocationCallback(locationCallback);
            Intent intent = new Intent(context, SOSOLocationActivity.class);

            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
