package com.talnolia.client.android.seller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

/** A plain test host for the earlier-version fragments: the extra "fragment" names the one it shows. */
public class GoodsHost extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		// The add below targets android.R.id.custom, so the frame must carry that id before the
		// transaction commits.
		content.setId(android.R.id.custom);
		setContentView(content);
		try {
			Fragment f = (Fragment) Class.forName(getIntent().getStringExtra("fragment")).newInstance();
			getSupportFragmentManager().beginTransaction().add(android.R.id.custom, f, "f").commit();
		} catch (ReflectiveOperationException e) {
			// Reflection failures abort the test rather than leaving an empty host.
			throw new IllegalStateException(e);
		}
	}
}
