/*
 * Stand-in for the Facebook Android SDK's Facebook class (a sign-in service, not rebuilt here).
 * It keeps the session's access token and answers authorize at once, as a signed-in session would.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}

	/** The user grants the permissions at once: the session gets a token for this app. */
	public void authorize(Activity activity, String[] permissions, boolean singleSignOn, int activityCode,
			DialogListener listener) {
		// The activity, permissions, single sign-on flag and request code are ignored here. The
		// SDK instead starts a sign-in activity or dialog and reports to the listener later.
		accessToken = appId + "-session";
		accessExpires = 0;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(accessExpires));
		listener.onComplete(values);
	}

	/** authorize completes at once, so no authorization is ever waiting for this result. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
