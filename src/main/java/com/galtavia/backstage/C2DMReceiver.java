/*
 * Handles the two C2DM broadcasts and keeps the registration state in two static fields shared by
 * every receiver instance and the rest of the app. registerIfNecessary loads the saved id from
 * SharedPreferences and, when there is none, sends a REGISTER service intent. The answer arrives
 * later in onReceive as a REGISTRATION broadcast, which saves the id and announces it to the
 * server; unregister undoes both. A RECEIVE broadcast's XML payload becomes a status-bar
 * notification and an in-app broadcast.
 */
package com.galtavia.backstage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.C2DMAnnounceRequest;
import com.galtavia.backstage.api.C2DMAnnounceRequest.AnnounceMode;
import com.galtavia.backstage.app.Backstage;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Receives the C2DM push broadcasts. REGISTRATION stores the registration id and announces it to
 * the server; RECEIVE shows the pushed message in the status bar and tells the open app to check
 * its notifications.
 */
public class C2DMReceiver extends BroadcastReceiver {

	/**
	 * Sender account named in every REGISTER request; the C2DM service answers only messages from
	 * this sender.
	 */
	private static final String SENDER = "YOUR_C2DM_SENDER_ACCOUNT";
	/**
	 * Package of the device service that takes the REGISTER and UNREGISTER intents; setPackage
	 * makes the intents explicit.
	 */
	private static final String C2DM_SERVICE_PACKAGE = "com.google.android.gsf";

	/** Stored registration id, read at start from the C2DM preferences */
	private static String registrationId;
	/**
	 * Last error reported by a REGISTRATION broadcast; a later successful registration sets it
	 * back to null.
	 */
	private static String errorMessage;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action other than these two is ignored.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			handleRegistration(context, intent);
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			handleMessage(context, intent.getStringExtra("payload"));
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		// Order matters: an error wins over the other extras, and an unregister notice wins over a
		// registration id.
		if (intent.getStringExtra("error") != null) {
			errorMessage = intent.getStringExtra("error");
			Log.e("Backstage", "C2DM registration failed: " + errorMessage);
		} else if (intent.getStringExtra("unregistered") != null) {
			// Null both clears the static field and removes the key from the preferences.
			storeRegistrationId(context, null);
		} else if (intent.getStringExtra("registration_id") != null) {
			errorMessage = null;
			storeRegistrationId(context, intent.getStringExtra("registration_id"));
			// Reads the static field that storeRegistrationId has just set, so the two calls must
			// stay in this order.
			announce(new C2DMAnnounceRequest(AnnounceMode.REGISTER, registrationId));
		}
	}

	private void handleMessage(Context context, String payload) {
		String message;
		try {
			// Takes the text of the first message element. A null payload, bad XML or a missing
			// message element (item(0) gives null) ends up in the catch, so no notification is
			// shown.
			message = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(payload)))
					.getElementsByTagName("message").item(0).getTextContent();
		} catch (Exception e) {
			Log.e("Backstage", "C2DM payload is not a notification: " + payload);
			return;
		}

		// Tapping the notification opens the Backstage activity.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Backstage.class), 0);
		// Auto-cancel removes the notification when it is tapped, and the fixed id 1 makes each
		// new message replace the previous one.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);

		// Lets any open part of the app that listens for this action check its notifications.
		context.sendBroadcast(new Intent("com.galtavia.backstage.C2DM.Notification"));
	}

	public static boolean isRegistered() {
		return registrationId != null;
	}

	public static boolean hasError() {
		return errorMessage != null;
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	public static void registerIfNecessary(Context context) {
		// Must run before isRegistered means anything after a process start, because the static
		// field starts out null.
		registrationId = prefs(context).getString(Preferences.C2DM_REGISTRATION_KEY, null);
		if (!isRegistered())
			register(context);
	}

	/**
	 * Asks the device's C2DM service for a registration id; it answers with a REGISTRATION broadcast.
	 */
	public static void register(Context context) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(C2DM_SERVICE_PACKAGE);
		// The broadcast PendingIntent identifies the calling app to the C2DM service.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", SENDER);
		context.startService(intent);
	}

	public static void unregister(Context context) {
		// Announces only while an id is still held, and before storeRegistrationId clears it.
		if (isRegistered())
			announce(new C2DMAnnounceRequest(AnnounceMode.UNREGISTER));
		storeRegistrationId(context, null);

		Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage(C2DM_SERVICE_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	private static void storeRegistrationId(Context context, String id) {
		registrationId = id;
		SharedPreferences.Editor editor = prefs(context).edit();
		if (id == null)
			editor.remove(Preferences.C2DM_REGISTRATION_KEY);
		else
			editor.putString(Preferences.C2DM_REGISTRATION_KEY, id);
		// commit writes synchronously, so the preference change is on disk when the method
		// returns.
		editor.commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(Preferences.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
	}

	private static void announce(C2DMAnnounceRequest request) {
		// Fires in the background; the outcome is only logged and changes no state.
		request.fire(new BackgroundHttpRequest.ResponseHandler() {
			public void onSuccess(BackgroundHttpRequest request) {
				Log.d("Backstage", "C2DM announce sent");
			}

			public void onFailure(BackgroundHttpRequest request, String error) {
				Log.e("Backstage", "C2DM announce failed: " + error);
			}
		});
	}
}
