/*
 * Adds a quick-message entry to the RongIM chat input's extension panel, taking its icon and title
 * from app resources. A tap sends a bare ACTION_QUICKMESSAGE_RECEIVE broadcast and leaves the
 * response to whichever receiver registers for that action.
 */
package com.talnolia.client.android.seller.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.config.Constant;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;

public  class QuickMessageProvider extends InputProvider.ExtendProvider {
    private Context mContext;

    public QuickMessageProvider(RongContext context) {
        super(context);
        // The RongContext is kept because onPluginClick gets only a View, and the broadcast is
        // sent through this context.
        mContext = context;
    }

    @Override
    public Drawable obtainPluginDrawable(Context context) {

        return context.getResources().getDrawable(R.drawable.quick_message);
    }

    @Override
    public CharSequence obtainPluginTitle(Context context) {
        return context.getString(R.string.quickMessage);
    }

    @Override
    public void onPluginClick(View view) {

        Intent intent = new Intent();
        intent.setAction(Constant.ACTION_QUICKMESSAGE_RECEIVE);
        mContext.sendBroadcast(intent);
    }

}
