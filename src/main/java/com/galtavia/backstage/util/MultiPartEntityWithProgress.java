/*
 * Wraps the output stream during writeTo so that every write reports the running byte count and
 * the total length to the listener.
 */
package com.galtavia.backstage.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that reports to its ProgressListener how many bytes of the body have been
 * written. The listener is called on the thread that sends the request.
 */
@SuppressWarnings("deprecation")
public class MultiPartEntityWithProgress extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long bytesSent, long totalBytes);
	}

	private ProgressListener progressListener;

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		// Without a listener, the body is written with no wrapping at all.
		if (progressListener == null) {
			super.writeTo(out);
			return;
		}
		// Read once before writing, the total can be negative when the length is unknown.
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(out) {
			private long sent;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes the whole chunk to the wrapped stream at once, instead of the
				// byte-by-byte default of FilterOutputStream. Chunks of 4096 and 1000 bytes with a
				// total of 5096 give the callbacks (4096, 5096) and then (5096, 5096).
				out.write(b, off, len);
				sent += len;
				progressListener.transferred(sent, total);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				progressListener.transferred(++sent, total);
			}
		});
	}
}
