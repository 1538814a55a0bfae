/*
 * Request body that reports upload progress. writeTo wraps the destination in a
 * CountingOutputStream and lets the superclass write the body through it. After every write, the
 * running byte total goes to the ProgressListener, which must not be null.
 */
package com.talnolia.client.android.seller.async;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 统计已写出字节数的MultipartEntity，用于显示上传进度
 */
public class AndroidMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public AndroidMultiPartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter is made on each call, so every writeTo, including a repeated one, counts
		// again from zero. The total includes part boundaries and headers as well as file bytes.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Forwards the whole range at once rather than taking the inherited byte-by-byte path,
			// so no byte is counted twice. For example, writes of 4096 and then 100 bytes report
			// 4096 and then 4196.
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
