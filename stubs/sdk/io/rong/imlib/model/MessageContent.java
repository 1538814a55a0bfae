// Stand-in for the IM SDK's MessageContent: the Parcelable body of a message.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}
}
