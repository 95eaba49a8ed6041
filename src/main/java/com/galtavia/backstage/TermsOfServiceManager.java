/*
 * Asks for acceptance of the terms of service once and records it. The flag is stored in the
 * calling activity's private preferences. If the flag is already set, `acceptIfNotAccepted` calls
 * `onAccept` at once. Otherwise it shows a dialog that can't be cancelled: Accept stores the flag
 * and calls `onAccept`, and Read opens the full terms in a web view.
 */
package com.galtavia.backstage;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class TermsOfServiceManager {
	
	public static void acceptIfNotAccepted(Activity activity, ResponseHandler handler) {
		
		// `getPreferences` is specific to the activity class, so the check, the accept button and
		// `clearAcceptance` must run from the same activity to share the flag.
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		
		if (prefs.getInt(Preferences.KEY_TOS_ACCEPTED, Preferences.TOS_NOT_ACCEPTED) == Preferences.TOS_ACCEPTED) {
			
			// already accepted...
			handler.onAccept();
		} else {
			
			tosQueryDialog(activity, handler);
		}
	}
	
	/**
	 * Removing the key makes the next check fall back to `TOS_NOT_ACCEPTED`, so the dialog shows
	 * again.
	 */
	public static void clearAcceptance(Activity activity) {
		SharedPreferences.Editor prefsEditor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
		prefsEditor.remove(Preferences.KEY_TOS_ACCEPTED);
		prefsEditor.commit();
	}

	private static void tosQueryDialog(final Activity activity, final ResponseHandler handler) {
		
		final Dialog dlg = new Dialog(activity);
		dlg.setTitle(R.string.tos_accept_terms);
		dlg.setContentView(R.layout.dlg_accept_tos);
		// Not cancellable, so the back key can't dismiss it; the user has to tap a button.
		dlg.setCancelable(false);

		final Button btn_accept = (Button) dlg.findViewById(R.id.btn_tos_accept);
		btn_accept.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The dialog is dismissed before `onAccept`, and `commit` writes the flag
				// synchronously before the handler runs.
				dlg.dismiss();
				
				// set the flag
				SharedPreferences.Editor prefsEditor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
				prefsEditor.putInt(Preferences.KEY_TOS_ACCEPTED, Preferences.TOS_ACCEPTED);
				prefsEditor.commit();
				
				handler.onAccept();					
			}
		});
		
		final Button btn_read = (Button) dlg.findViewById(R.id.btn_tos_read);
		btn_read.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// A new full-screen dialog is opened over the terms dialog, which stays open so
				// Accept is still available after reading.
				Dialog dlg = new Dialog(activity, android.R.style.Theme);
				
				final ProgressDialog loadProgress = new ProgressDialog(activity);
				loadProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
				loadProgress.setMessage("Loading...");
				loadProgress.setIndeterminate(true);
				loadProgress.setCancelable(false);
				
				WebView tosContentView = new WebView(activity);
				// A progress dialog is shown while each page load is running and dismissed when
				// that load finishes.
				tosContentView.setWebViewClient(new WebViewClient() {
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						loadProgress.show();
					}
					
					public void onPageFinished(WebView view, String url) {
						loadProgress.dismiss();
					}
				});
				
				dlg.setContentView(tosContentView);
				dlg.setTitle(R.string.tos_accept_terms);
				
				// Shows a local placeholder HTML string until the remote page below replaces it.
				tosContentView.loadData((String) activity.getText(R.string.tos_html_loading),
						"text/html",
						"utf-8");
				
				tosContentView.loadUrl("http://tos.example/backstage1/html/legal/9");
				
				dlg.show();
			}
		});
		
		dlg.show();			
	}

	public interface ResponseHandler {
		public void onAccept();
		public void onReject();
	}
	
}
