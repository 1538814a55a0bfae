/*
 * Shows the conversation list screen by inflating its layout; any further behaviour comes from
 * what that layout contains.
 */
package com.talnolia.client.android.seller.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talnolia.client.android.seller.R;

public class ConversationListActivity extends FragmentActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_list);
    }
}
