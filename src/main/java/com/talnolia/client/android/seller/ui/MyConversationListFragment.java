package com.talnolia.client.android.seller.ui;

import io.rong.imkit.fragment.ConversationListFragment;

/**
 * 主页面的会话列表页.
 */
public class MyConversationListFragment extends ConversationListFragment {
}
