/*
 * Static helpers that show an alert dialog with an OK button, using the alert or info icon.
 * handleAPIError sends an HTTP 401 answer to a new login instead of a dialog.
 */
package com.galtavia.backstage.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.app.Backstage;

import org.apache.http.HttpResponse;

/**
 * Shows errors to the user. A failed API call whose response is marked 401 (expired login) logs in
 * again with the stored credentials instead.
 */
public final class ErrorHandler {

	public static void handleAPIError(Context context, APIRequest request) {
		HttpResponse response = request.getHttpResponse();
		// With no HTTP response, or any status other than 401, the request's error text is shown.
		if (response != null && response.getStatusLine().getStatusCode() == 401) {
			// Logs in again through the login manager's own handler, and shows the user no dialog.
			Backstage.loginManager.relogin(Backstage.loginManager.loginResponseHandler);
		} else {
			displayError(context, request.getError());
		}
	}

	public static void displayError(Context context, String message) {
		// The title always comes from the Error string resource.
		show(context, android.R.drawable.ic_dialog_alert, context.getString(R.string.Error), message);
	}

	public static void displayMessage(Context context, String title, String message) {
		show(context, android.R.drawable.ic_dialog_info, title, message);
	}

	/**
	 * The context must be able to show a dialog, such as an activity.
	 */
	private static void show(Context context, int icon, String title, String message) {
		new AlertDialog.Builder(context)
			.setIcon(icon)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
}
