// Stand-in for the IM SDK's LocationInputProvider: asks the app's LocationProvider and sends the chosen location.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.message.LocationMessage;

public class LocationInputProvider extends InputProvider.ExtendProvider {

	public LocationInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public Drawable obtainPluginDrawable(Context context) {
		return context.getResources().getDrawable(android.R.drawable.ic_menu_mylocation);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return "位置";
	}

	@Override
	public void onPluginClick(View view) {
		RongIM.LocationProvider provider = RongIM.getInstance().getLocationProvider();
		if (provider == null) {
			return;
		}
		final Conversation conversation = getCurrentConversation();
		provider.onStartLocation(getContext(), new RongIM.LocationProvider.LocationCallback() {
			@Override
			public void onSuccess(LocationMessage message) {
				RongIM.getInstance().getRongIMClient().sendMessage(
						conversation.getConversationType(), conversation.getTargetId(),
						message, "[位置]", "", null);
			}
		});
	}
}
