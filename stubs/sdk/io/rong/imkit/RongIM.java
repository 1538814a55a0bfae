// Stand-in for the IM SDK's RongIM: the kit entry (connect, user info, listeners, input extensions) over the in-memory RongIMClient.
package io.rong.imkit;

import android.content.Context;
import android.view.View;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;

import java.util.HashMap;
import java.util.Map;

public class RongIM {

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface LocationProvider {
		void onStartLocation(Context context, LocationCallback callback);

		interface LocationCallback {
			void onSuccess(LocationMessage message);
		}
	}

	public interface ConversationBehaviorListener {
		boolean onUserPortraitClick(Context context,
				Conversation.ConversationType conversationType, UserInfo user);

		boolean onUserPortraitLongClick(Context context,
				Conversation.ConversationType conversationType, UserInfo user);

		boolean onMessageClick(Context context, View view, Message message);

		boolean onMessageLinkClick(String link);

		boolean onMessageLongClick(Context context, View view, Message message);
	}

	public interface OnReceiveUnreadCountChangedListener {
		void onMessageIncreased(int count);
	}

	private static RongIM sInstance;

	private UserInfoProvider mUserInfoProvider;
	private boolean mCacheUserInfo;
	private final Map<String, UserInfo> mUserInfoCache = new HashMap<String, UserInfo>();
	private LocationProvider mLocationProvider;
	private ConversationBehaviorListener mBehaviorListener;
	private OnReceiveUnreadCountChangedListener mCountListener;
	private Conversation.ConversationType[] mCountTypes;
	private int mReportedCount;
	private final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> mExtendProviders =
			new HashMap<Conversation.ConversationType, InputProvider.ExtendProvider[]>();

	/** 初始化，内存中的会话和设置全部重置 */
	public static void init(Context context) {
		RongContext.init(context);
		RongIMClient.init();
		final RongIM im = new RongIM();
		sInstance = im;
		RongIMClient.getInstance().addObserver(new Runnable() {
			@Override
			public void run() {
				im.reportUnreadCount(false);
			}
		});
	}

	public static RongIM getInstance() {
		if (sInstance == null) {
			sInstance = new RongIM();
		}
		return sInstance;
	}

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		RongIMClient.getInstance().connect(token, callback);
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		getInstance().mUserInfoProvider = provider;
		getInstance().mCacheUserInfo = isCacheUserInfo;
	}

	public static void setLocationProvider(LocationProvider provider) {
		getInstance().mLocationProvider = provider;
	}

	public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
		getInstance().mBehaviorListener = listener;
	}

	public void disconnect() {
		RongIMClient.getInstance().disconnect();
	}

	public RongIMClient getRongIMClient() {
		return RongIMClient.getInstance();
	}

	/** 设置后立即报告一次当前的未读数，之后每次变化时报告 */
	public void setOnReceiveUnreadCountChangedListener(
			OnReceiveUnreadCountChangedListener listener,
			Conversation.ConversationType... types) {
		mCountListener = listener;
		mCountTypes = types;
		reportUnreadCount(true);
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		mUserInfoCache.put(userInfo.getUserId(), userInfo);
		RongIMClient.getInstance().notifyChanged();
	}

	/** 先查缓存，再问UserInfoProvider，都没有时返回null */
	public UserInfo getUserInfo(String userId) {
		UserInfo info = mUserInfoCache.get(userId);
		if (info == null && mUserInfoProvider != null) {
			info = mUserInfoProvider.getUserInfo(userId);
			if (info != null && mCacheUserInfo) {
				mUserInfoCache.put(userId, info);
			}
		}
		return info;
	}

	public LocationProvider getLocationProvider() {
		return mLocationProvider;
	}

	public ConversationBehaviorListener getConversationBehaviorListener() {
		return mBehaviorListener;
	}

	public void resetInputExtensionProvider(Conversation.ConversationType type,
			InputProvider.ExtendProvider[] providers) {
		mExtendProviders.put(type, providers);
	}

	/** 该会话类型的扩展功能，没有设置时为空数组 */
	public InputProvider.ExtendProvider[] getExtendProviders(Conversation.ConversationType type) {
		InputProvider.ExtendProvider[] providers = mExtendProviders.get(type);
		return providers == null ? new InputProvider.ExtendProvider[0] : providers;
	}

	private void reportUnreadCount(boolean always) {
		if (mCountListener == null) {
			return;
		}
		int count = RongIMClient.getInstance().getUnreadCount(mCountTypes);
		if (always || count != mReportedCount) {
			mReportedCount = count;
			mCountListener.onMessageIncreased(count);
		}
	}
}
