/*
 * Shows a full-screen settings dialog with check boxes for location sharing, the startup status
 * dialog and push notifications. The boxes are filled from saved preferences when the dialog is
 * built and written back when the toolbar's right button is pressed. The constructor inflates the
 * layout first, so every findViewById call after it can find its views. On save, the location and
 * status choices are staged in one editor on the prefs passed in, while the push choice goes to a
 * separate preferences file and registers or unregisters with C2DMReceiver at once.
 */
package com.galtavia.backstage.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtavia.backstage.C2DMReceiver;
import com.galtavia.backstage.Preferences;
import com.galtavia.backstage.R;
import com.galtavia.backstage.app.Backstage;

public class SettingsDialog extends Dialog {

	private SharedPreferences prefs;
	public boolean isLocationPrefChanged;

	public SettingsDialog(Context context, SharedPreferences prefs) {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		setContentView(R.layout.dlg_settings);
		this.prefs = prefs;
		listenSaveButton();
		updateView();
	}

	protected void updateView() {
		((TextView)findViewById(R.id.txtvw_version))
			.setText("App version 1.1.6.exported");
		
		// Boxes are only ever set to checked here; a box whose condition fails keeps the state the
		// layout gave it.
		if(prefs.getInt(Preferences.KEY_SHOW_LOCATION, Preferences.UNDECIDED_SHOW_LOCATION) == Preferences.SHOW_LOCATION) {
			((CheckBox)findViewById(R.id.cb_share_location)).setChecked(true);
		}
		if(!prefs.contains(Preferences.KEY_NO_WELCOME_DIALOG)) {
			((CheckBox)findViewById(R.id.cb_status_on_startup)).setChecked(true);
		}
		// Push counts as on when the key is missing, and the receiver's error text is shown only
		// while push is on.
		if(getContext().getSharedPreferences(Preferences.SHARED_PREFS_KEY, Context.MODE_PRIVATE).getBoolean(Preferences.C2DM_USE_SERVICE, true)) {
			((CheckBox)findViewById(R.id.cb_push_notifications)).setChecked(true);
			if(C2DMReceiver.hasError()) {
				TextView txtvwError = ((TextView)findViewById(R.id.txtvw_c2dm_error));
				txtvwError.setText(C2DMReceiver.getErrorMessage());
				txtvwError.setVisibility(View.VISIBLE);
			}
		}
		((TextView)findViewById(R.id.txtvw_username))
			.setText("Current user: "+ Backstage.loginManager.getLoggedInUser().getName());
	}
	
	private void listenSaveButton() {
		BackstageToolbar toolbar = (BackstageToolbar)findViewById(R.id.vw_toolbar);
		toolbar.setRightButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				
				// Public so the dialog's owner can read, after dismissal, whether the stored
				// location value was rewritten.
				isLocationPrefChanged =
					updateLocationSetting(prefsEditor, (CheckBox)findViewById(R.id.cb_share_location));
				
				updateStatusDialogSetting(prefsEditor, (CheckBox)findViewById(R.id.cb_status_on_startup));
				updateC2DMSetting(prefsEditor, (CheckBox)findViewById(R.id.cb_push_notifications));

				// The location and status settings are written together before the dialog closes.
				prefsEditor.commit();
				
				dismiss();
			}
		});
		toolbar.setLeftButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The left button closes the dialog without staging or committing anything.
				cancel();
			}
		});
	}

	/**
	 * Runs on every save, so the receiver is registered or unregistered even when the box did not
	 * change.
	 */
	protected void updateC2DMSetting(SharedPreferences.Editor prefsEditor, CheckBox cb) {
		// Stored in the C2DM preferences file, where updateView and Backstage read it.
		getContext().getSharedPreferences(Preferences.SHARED_PREFS_KEY, Context.MODE_PRIVATE).edit().putBoolean(Preferences.C2DM_USE_SERVICE, cb.isChecked()).commit();
		if(cb.isChecked()) {
			C2DMReceiver.register(getContext());
		} else {
			C2DMReceiver.unregister(getContext());
		}
	}

	/**
	 * The stored value has three states, with UNDECIDED_SHOW_LOCATION as the default, and it is
	 * written (returning true) only when the box disagrees with it. Example: with nothing stored
	 * and the box left unchecked, HIDE_LOCATION is written and true is returned.
	 */
	protected boolean updateLocationSetting(SharedPreferences.Editor prefsEditor, CheckBox cb) {
		boolean result;
		if(cb.isChecked() && prefs.getInt(Preferences.KEY_SHOW_LOCATION, Preferences.UNDECIDED_SHOW_LOCATION) != Preferences.SHOW_LOCATION) {
			prefsEditor.putInt(Preferences.KEY_SHOW_LOCATION, Preferences.SHOW_LOCATION);
			result = true;
		} else if(!cb.isChecked() && prefs.getInt(Preferences.KEY_SHOW_LOCATION, Preferences.UNDECIDED_SHOW_LOCATION) != Preferences.HIDE_LOCATION) {
			prefsEditor.putInt(Preferences.KEY_SHOW_LOCATION, Preferences.HIDE_LOCATION);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * The presence of KEY_NO_WELCOME_DIALOG suppresses the startup dialog, so a checked box
	 * removes the key and an unchecked one stores it; a checked box with the key already absent
	 * writes nothing.
	 */
	protected void updateStatusDialogSetting(SharedPreferences.Editor prefsEditor, CheckBox cb) {
		if(cb.isChecked() && prefs.contains(Preferences.KEY_NO_WELCOME_DIALOG)) {
			prefsEditor.remove(Preferences.KEY_NO_WELCOME_DIALOG);
		} else if(!cb.isChecked()) {
			prefsEditor.putBoolean(Preferences.KEY_NO_WELCOME_DIALOG, true);
		}
	}
	
}
