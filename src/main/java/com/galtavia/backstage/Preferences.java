/*
 * Holds the constant key names and value codes used with Android shared preferences for push
 * settings, band settings, login data and the terms and location flags. `TermsOfServiceManager`
 * reads and writes `KEY_TOS_ACCEPTED` with the `TOS_` codes. The int codes are only meaningful
 * under their own key, so the same number can mean different things under different keys.
 */
package com.galtavia.backstage;

public class Preferences {

	// private shared prefs keys
	public static final String SHARED_PREFS_KEY = "com.brarovio.75.c2dm";
	/**
	 * Meant to be used with the `C2DM_SERVICE_ENABLED` and `C2DM_SERVICE_DISABLED` values below.
	 */
	public static final String C2DM_USE_SERVICE = "c2dmEnabled";
	
	public static final boolean C2DM_SERVICE_ENABLED = true;
	public static final boolean C2DM_SERVICE_DISABLED = false;
	
	public static final String C2DM_REGISTRATION_KEY = "c2dmRegistrationKey";
	
	// band-level config keys
	public static final String BAND_CONFIG_KEY = "com.brarovio.75.band_config";
	/**
	 * Meant to be used with the two `BAND_CONFIG_PRIVATE_MESSAGES_` values that follow.
	 */
	public static final String BAND_CONFIG_PRIVATE_MESSAGES_USE_SERVICE = "band_private_messages_enabled";
	
	public static final boolean	BAND_CONFIG_PRIVATE_MESSAGES_ENABLED = true;
	public static final boolean	BAND_CONFIG_PRIVATE_MESSAGES_DISABLED = false;
	
	public static final String KEY_NO_WELCOME_DIALOG = "no_welcome_dialog";
	public static final String KEY_SHOW_LOCATION = "show_location";
	public static final String KEY_TOS_ACCEPTED = "tos_accepted";
	public static final String KEY_LOGIN_USERNAME = "login_username";
	public static final String KEY_LOGIN_PASSWORD = "p";
	public static final String KEY_FACEBOOK_ACCESS_TOKEN = "fb_access_token";
	public static final String KEY_FACEBOOK_ACCESS_EXPIRES = "fb_access_expires";

	/**
	 * Stored as ints under `KEY_TOS_ACCEPTED`; only 1 counts as accepted.
	 */
	public static final int TOS_NOT_ACCEPTED = 0;
	public static final int TOS_ACCEPTED = 1;
	/**
	 * Location choice has three states under `KEY_SHOW_LOCATION`: 0 undecided, 1 show and 2 hide.
	 */
	public static final int HIDE_LOCATION = 2;
	public static final int SHOW_LOCATION = 1;
	public static final int UNDECIDED_SHOW_LOCATION = 0;	
			
}
