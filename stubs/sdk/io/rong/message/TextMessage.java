// Stand-in for the IM SDK's TextMessage: a plain text message body.
package io.rong.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {
	private String content;

	private TextMessage(String content) {
		this.content = content;
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text);
	}

	public String getContent() {
		return content;
	}

	/**
	 * Parcels only the text, while the SDK's TextMessage also parcels its extra field and sender
	 * user info.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
	}

	public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {
		@Override
		public TextMessage createFromParcel(Parcel source) {
			return new TextMessage(source.readString());
		}

		@Override
		public TextMessage[] newArray(int size) {
			return new TextMessage[size];
		}
	};
}
