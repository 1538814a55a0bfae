// Stand-in for the IM SDK's VoIPInputProvider: voice calls are a device service and are not rebuilt.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import io.rong.imkit.RongContext;

public class VoIPInputProvider extends InputProvider.ExtendProvider {

	public VoIPInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public Drawable obtainPluginDrawable(Context context) {
		return context.getResources().getDrawable(android.R.drawable.ic_menu_call);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return "语音通话";
	}

	@Override
	public void onPluginClick(View view) {
		Toast.makeText(view.getContext(), "语音通话不可用", Toast.LENGTH_SHORT).show();
	}
}
