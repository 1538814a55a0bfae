// Stand-in for the IM SDK's ImageMessage: a picture message with thumbnail, local and remote Uris.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
	private Uri thumUri;
	private Uri localUri;
	private Uri remoteUri;

	private ImageMessage(Uri thumUri, Uri localUri) {
		this.thumUri = thumUri;
		this.localUri = localUri;
	}

	public static ImageMessage obtain(Uri thumUri, Uri localUri) {
		return new ImageMessage(thumUri, localUri);
	}

	public Uri getThumUri() {
		return thumUri;
	}

	public Uri getLocalUri() {
		return localUri;
	}

	public Uri getRemoteUri() {
		return remoteUri;
	}

	/** 图片在服务器上的地址(收到的图片消息带有它) */
	public void setRemoteUri(Uri remoteUri) {
		this.remoteUri = remoteUri;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Uri.writeToParcel(dest, thumUri);
		Uri.writeToParcel(dest, localUri);
		Uri.writeToParcel(dest, remoteUri);
	}

	public static final Parcelable.Creator<ImageMessage> CREATOR = new Parcelable.Creator<ImageMessage>() {
		@Override
		public ImageMessage createFromParcel(Parcel source) {
			ImageMessage message = new ImageMessage(Uri.CREATOR.createFromParcel(source),
					Uri.CREATOR.createFromParcel(source));
			message.remoteUri = Uri.CREATOR.createFromParcel(source);
			return message;
		}

		@Override
		public ImageMessage[] newArray(int size) {
			return new ImageMessage[size];
		}
	};
}
