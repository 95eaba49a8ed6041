/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (a sign-in service, not rebuilt
 * here). Each Graph request is answered at once through its listener, as Facebook would answer a
 * session with or without an access token; posts to me/feed are kept in {@link #feed}.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	/** The posts made to me/feed in this process, oldest first. */
	public static final List<Bundle> feed = new ArrayList<Bundle>();
	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), listener);
	}

	/**
	 * This answers on the caller's thread before returning, with a null state. The SDK's runner
	 * makes the call on a new thread and calls the listener from there.
	 */
	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		String token = facebook.getAccessToken();
		if (token == null || token.length() == 0) {
			listener.onComplete("{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}", null);
		} else if ("me/permissions".equals(graphPath)) {
			listener.onComplete("{\"data\":[{\"installed\":1,\"publish_stream\":1,\"read_stream\":1}]}", null);
		} else if ("me/feed".equals(graphPath) && "POST".equals(parameters.getString("method"))) {
			feed.add(parameters);
			listener.onComplete("{\"id\":\"" + feed.size() + "\"}", null);
		} else {
			listener.onFacebookError(new FacebookError("Unsupported request: " + graphPath), null);
		}
	}

	public void logout(Context context, RequestListener listener) {
		facebook.setAccessToken(null);
		listener.onComplete("true", null);
	}
}
