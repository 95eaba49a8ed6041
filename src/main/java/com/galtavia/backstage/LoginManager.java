/*
 * Drives sign-in, registration and sign-out for one activity. Dialogs collect credentials, doLogin
 * sends a login request, and on success it starts a user-details request and a band-config
 * request; results reach a LoginResponseHandler. loginProgressDialog is shared state and also
 * works as a cancel flag: cancel listeners set it to null, and each async success handler checks
 * for null before going on. Credentials are kept in the activity's private preferences so
 * doAutoLogin can replay them, checking a stored Facebook session first. logout ends the server
 * session, then any Facebook session, then clears the local state.
 */
package com.galtavia.backstage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.facebook.android.Facebook;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest.ResponseHandler;
import com.galtavia.backstage.api.BandConfigRequest;
import com.galtavia.backstage.api.EmailRegisterRequest;
import com.galtavia.backstage.api.LoginRequest;
import com.galtavia.backstage.api.UserDetailsRequest;
import com.galtavia.backstage.api.XMLRequest;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.DoubleTapLinearLayout;
import com.galtavia.backstage.ui.DoubleTapLinearLayout.LoginTapListener;
import com.galtavia.backstage.ui.LoginDialog;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.ProgressHelper;
import com.galtavia.backstage.util.SimpleAsyncOperation;

/**
 * Manages logging in and the logged in user.
 * 
 */
public class LoginManager {
	
	public static final String INTENT_LOGGED_IN_STATE = "com.galtavia.backstage.IS_LOGGED_IN";
	public static final String INTENT_LOGGED_IN_STATE_CHANGED = "com.galtavia.backstage.LOGGED_IN_STATE_CHANGED";
		 
	private Activity activity;
	
	/**
	 * Non-null while a login, registration or logout is running. Async callbacks read null as "the
	 * user cancelled" and report onLoginFailed instead of going on, so every finished path must
	 * dismiss the dialog and set this field to null.
	 */
	private Dialog loginProgressDialog;
	private Dialog loginOptionsDialog;
	private Dialog regularLoginDialog;
	private Dialog registerationLoginDialog;
    /**
     * Handler given to the constructor. The dialog buttons, logout and the Exit button use it;
     * methods that take their own handler parameter hide it inside their bodies.
     */
    public LoginResponseHandler loginResponseHandler;
	
	/**
	 * Set true in doLogin as soon as the login request succeeds, before user details arrive, and
	 * set again when the details load. It is cleared only by remoteLogoutComplete or the Exit
	 * button of the failure dialog.
	 */
	private boolean isLoggedIn;
	private UserItem loggedInUser;
	/**
	 * Built lazily by getFacebookObject from the stored token; remoteLogoutComplete sets it back
	 * to null.
	 */
	public Facebook facebook;
    

	/**
	 * Callback for login state changes.
	 */
	public static interface LoginResponseHandler {
		/**
		 * Within this class the password argument is always null, because loadLoggedInUserDetails
		 * passes only the stored username.
		 */
		public void onLoggedIn(String screenName, String password);
		public void onLoginFailed();
		public void onLoggedOut();
	}
	
	public LoginManager(Activity activity, LoginResponseHandler loginResponseHandler) {
		this.activity = activity;
        this.loginResponseHandler = loginResponseHandler;
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}
	
	public long getLoggedInUserHandle() {
		// Returns 0 until loadLoggedInUserDetails has filled loggedInUser, for example in the gap
		// between a successful login request and the arrival of user details.
		return loggedInUser == null ? 0 : loggedInUser.getHandle();
	}
	
	public UserItem getLoggedInUser() {
		return loggedInUser;
	}
	
	
	/**
	 * Prompts for login user/password options.
	 */
	public void displayLoginOptionsDialog() {
		// The dialog is cached and reused until removeDialogs sets the field to null, which
		// happens after band config loads or the user taps Exit.
		if (loginOptionsDialog != null) {
            loginOptionsDialog.show();
        } else {
            loginOptionsDialog = new Dialog(activity, R.style.TransparentFullDialog);
            if("75".equals("20"))
                loginOptionsDialog.setContentView(R.layout.dlg_loginregisteration);      
            else
                loginOptionsDialog.setContentView(R.layout.dlg_loginoptions);

            loginOptionsDialog.getWindow().getAttributes().windowAnimations = R.style.up_and_down_dialog;

            loginOptionsDialog.setCancelable(true);
            // Pressing back on the options dialog reports onLoginFailed to the constructor's
            // handler.
            loginOptionsDialog.setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    loginResponseHandler.onLoginFailed();
                }
            });

            if ("75".equals("20")) {

                final ImageButton btn_register_login = (ImageButton) loginOptionsDialog
                        .findViewById(R.id.btn_register_login);

                btn_register_login.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        createRegisterLogin();
                    }
                });

                final ImageButton btn_already_a_member_login = (ImageButton) loginOptionsDialog
                        .findViewById(R.id.btn_already_a_member_login);

                btn_already_a_member_login.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        createRegularLogin();
                    }
                });
            
            } else {
        		final ImageButton btn_fb_login = (ImageButton)loginOptionsDialog.findViewById(R.id.btn_login);
        		
        		// The login button opens a LoginDialog, and its dismissal decides which
        		// credentials to log in with.
        		btn_fb_login.setOnClickListener(new NewFacebookLoginClickListener());
        		// Must run after setContentView, because it looks up the dlg_login_options layout
        		// inside this dialog.
        		createDoubleTapLogin();
        	}
	 
			// Shown here only the first time; the cached branch above shows the dialog again on
			// later calls.
			loginOptionsDialog.show();
			Log.d("Backstage", "loginOptionsDialog shows");
		}
	}
	
	/**
	 * A double tap anywhere on the options layout opens the username/password dialog.
	 */
	private void createDoubleTapLogin(){
		final DoubleTapLinearLayout loginScreen = (DoubleTapLinearLayout)loginOptionsDialog.findViewById(R.id.dlg_login_options);
		loginScreen.setTapListener(new LoginTapListener() {
			
			@Override
			public void onDoubleTap() {
				createRegularLogin();
			}

		});
	}
	
	public void createRegularLogin() {
		// Builds a new dialog on every call and overwrites the field, so removeDialogs dismisses
		// only the latest one.
		regularLoginDialog = new Dialog(activity, android.R.style.Theme_Dialog);
	    regularLoginDialog.setContentView(R.layout.dlg_userpwd_login);
	    regularLoginDialog.getWindow().getAttributes().windowAnimations = R.style.up_and_down_dialog;
	     
	    final Button btnLogin = (Button)regularLoginDialog.findViewById(R.id.btn_login);
	    btnLogin.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				clearLoginCredentials();	// ensure any previous credentials are removed before trying new
				
    			final EditText u = (EditText)regularLoginDialog.findViewById(R.id.txt_username);
    			final EditText p = (EditText)regularLoginDialog.findViewById(R.id.txt_password);
    			// store=true, so the typed name and password are saved once the login request
    			// succeeds and doAutoLogin can reuse them later.
    			doLogin(u.getText().toString(), p.getText().toString(), true, loginResponseHandler);
			}
		});

		regularLoginDialog.show();
	}
	
	public void createRegisterLogin() {
		registerationLoginDialog = new Dialog(activity, android.R.style.Theme_Dialog);
		registerationLoginDialog.setContentView(R.layout.dlg_register);
		registerationLoginDialog.getWindow().getAttributes().windowAnimations = R.style.up_and_down_dialog;
		
	    final Button btnRegister = (Button)registerationLoginDialog.findViewById(R.id.btn_register);
	    btnRegister.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				clearLoginCredentials();	// ensure any previous credentials are removed before trying new
				
    			final EditText email = (EditText)registerationLoginDialog.findViewById(R.id.txt_register_email);
    			final EditText password = (EditText)registerationLoginDialog.findViewById(R.id.txt_register_password);
    			final EditText nick = (EditText)registerationLoginDialog.findViewById(R.id.txt_register_nick);
    			// Registration goes through doRegister, which logs in with the same email and
    			// password once the server accepts the registration.
    			doRegister(email.getText().toString(), password.getText().toString(), nick.getText().toString(), true, loginResponseHandler);
			}
		});
		registerationLoginDialog.show();
	}
		
	
    /**
     * Auto-login with stored credentials.
     */
    public void doAutoLogin(final LoginResponseHandler loginResponseHandler) {
    	// Needs both a stored username and a stored password. Without them the method does nothing
    	// at all, and the handler is never called.
    	if (hasLoginCredentials()) {
    		if (hasFacebookCredentials()) {
    			// ensure facebook session is still valid before performing login
    	    	if (loginProgressDialog == null) {
        			loginProgressDialog = ProgressHelper.createProgressDialog(activity, R.string.Logging_in_dots, true);
        			loginProgressDialog.setCancelable(true);
        			loginProgressDialog.setOnCancelListener(new OnCancelListener() {
            			public void onCancel(DialogInterface dialog) {
            				loginProgressDialog = null;
            				loginResponseHandler.onLoginFailed();
            			}
        			});
    	    	}
    			FacebookManager.isPermissionsOk(activity, new SimpleAsyncOperation() {
    				@Override
    				public void onSuccess(Object result) {
                        Log.d("Backstage", "facebook session is valid");
    					// Null here means the user cancelled the progress dialog while the session
    					// check was running.
    					if(loginProgressDialog == null) {
                            Log.d("Backstage", "but login was cancelled");
    						if (loginResponseHandler != null) {
    							loginResponseHandler.onLoginFailed();
    						}
    					}
    					else {
    						// store=false because these credentials came from preferences and are
    						// already saved.
    						doLogin(getStoredLoginUsername(), getStoredLoginPassword(), false, loginResponseHandler);
    					}
    				}

    				@Override
    				public void onFailure(Object result) {
                        Log.d("Backstage", "facebook session is NOT valid");
    	    			if (loginProgressDialog != null) {
    	    				loginProgressDialog.dismiss();
    	    				loginProgressDialog = null;
    	    			}
    					// An invalid Facebook session wipes every stored credential, so the next
    					// doAutoLogin does nothing. The handler gets onLoggedOut rather than
    					// onLoginFailed.
    					clearLoginCredentials();
    					showLoginFailedDialog(activity.getString(R.string.Login_failed_please_try_again));
    					if (loginResponseHandler != null) {
    						loginResponseHandler.onLoggedOut();
    					}
    				}
    			});
    		}
    		else {
    			// Plain stored credentials skip the session check and log in straight away.
    			doLogin(getStoredLoginUsername(), getStoredLoginPassword(), false, loginResponseHandler);
    		}
    	}
    }
	
	/**
	 * Logout current user.
	 * 
	 */
	public void logout() {
		// Replaces any current progress dialog. remoteLogoutComplete and the failure handler both
		// dismiss it without a null check, so it must be set before the request is sent.
		loginProgressDialog = ProgressHelper.createProgressDialog(activity, activity.getString(R.string.Logging_out_dots), true);
	
		// Sends the server a logout command with an empty parameter string. Local state is cleared
		// only after the server, and then Facebook if a token is stored, both report success.
		APIRequestManager.perform(new XMLRequest() {
			public String getCommand() {
				return "logout";
			}
			public String getParams() {
				return "";
			}
		}, new ResponseHandler() {
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				
				// if connected to facebook, logout from that also
				if (hasFacebookCredentials()) {
					FacebookManager.logout(activity, new SimpleAsyncOperation() {
						
						public void onSuccess(Object result) {
							remoteLogoutComplete();
						}
						
						public void onFailure(Object result) {
							ErrorHandler.displayError(activity, "Facebook logout failed: " + result.toString());
						}
					});
				}
				else {
					remoteLogoutComplete();
				}
			}
		
			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
				loginProgressDialog.dismiss();
				loginProgressDialog = null;
				
				ErrorHandler.displayError(activity, "Logout failed: " + reason);
			}
		});
	}
	
	
	
    /**
     * Called when logging out is complete.
     */
    protected void remoteLogoutComplete() {
    	// Dismisses the progress dialog first, then drops the Facebook object and all stored
    	// credentials. Only after that are isLoggedIn cleared and listeners told.
    	loginProgressDialog.dismiss();
		loginProgressDialog = null;
		
		facebook = null;	// destroy facebook object
		clearLoginCredentials();
		
		isLoggedIn = false;
        
		loginResponseHandler.onLoggedOut();
    }
    
    
	/**
	 * Performs actual login.
	 * 
	 * @param username
	 * @param password
     * @param store
     *            <code>true</code> if username and password should be stored
	 * @param loginResponseHandler
	 */
	private void doLogin(final String username, final String password, final boolean store, final LoginResponseHandler loginResponseHandler) {
    	// Reuses a progress dialog already opened by relogin, doAutoLogin or doRegister, so the
    	// cancel listener of whichever caller created it stays in effect.
    	if (loginProgressDialog == null) {
    		loginProgressDialog = ProgressHelper.createProgressDialog(activity, R.string.Logging_in_dots, true);
    		loginProgressDialog.setCancelable(true);
    		loginProgressDialog.setOnCancelListener(new OnCancelListener() {
	    		public void onCancel(DialogInterface dialog) {
	    			loginProgressDialog = null;
	    			loginResponseHandler.onLoginFailed();
	    		}
    		});
    	}
        Log.d("Backstage", "Entering doLogin:LoginRequest:");
		new LoginRequest(username, password).fire(new ResponseHandler() {
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				// The request finished after the user cancelled, so the result is dropped and the
				// login is reported as failed.
				if (loginProgressDialog == null) {
                    Log.d("Backstage", "login API call successful but login was cancelled");
	    			if (loginResponseHandler != null) {
	    				loginResponseHandler.onLoginFailed();
	    			}
	    		}
	    		else {
	    			// Credentials are saved before loadLoggedInUserDetails runs, so its
	    			// getStoredLoginUsername call returns the name just typed.
	    			if (store)
		    			storeLoginCredentials(username, password);
	    			
	    			// The user-details and band-config requests are both started here without
	    			// waiting for each other. onLoggedIn comes from the details response, while
	    			// the progress and login dialogs close only when band config succeeds.
	    			loadLoggedInUserDetails(((LoginRequest)apiRequest).getUserHandle(), loginResponseHandler);
	    			isLoggedIn = true;
	    			loadBandConfig();
	    		}
			}

			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
    			if (loginProgressDialog != null) {
    				loginProgressDialog.dismiss();
    				loginProgressDialog = null;
    			}
				// The handler is not told about this failure. The login dialogs stay open for
				// another try unless the user taps Exit.
				showLoginFailedDialog(reason);
			}
		});
	}
	
	
	/**
	 * Performs actual register.
	 * 
	 * @param email
	 * @param password
     * @param store
     *            <code>true</code> if username and password should be stored
	 * @param loginResponseHandler
	 */
	private void doRegister(final String email, final String password,final String nick, final boolean store, final LoginResponseHandler loginResponseHandler) {
    	if (loginProgressDialog == null) {
    		// This dialog stays up through the chained doLogin, because doLogin reuses any
    		// non-null progress dialog.
    		loginProgressDialog = ProgressHelper.createProgressDialog(activity, R.string.Registering_dots, true);
    		loginProgressDialog.setCancelable(true);
    		loginProgressDialog.setOnCancelListener(new OnCancelListener() {
	    		public void onCancel(DialogInterface dialog) {
	    			loginProgressDialog = null;
	    			loginResponseHandler.onLoginFailed();
	    		}
    		});
    	}

		new EmailRegisterRequest(email,password,nick).fire(new ResponseHandler() {
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				if (loginProgressDialog == null) {
                    Log.d("Backstage", "login API call successful but login was cancelled");
	    			if (loginResponseHandler != null) {
	    				loginResponseHandler.onLoginFailed();
	    			}
	    		}
	    		else {
	    			// The email is saved as the login username here; the chained doLogin gets
	    			// store=false so it does not write the same values again.
	    			if (store)
		    			storeLoginCredentials(email, password);
	    			
	    			doLogin(email,password, false, loginResponseHandler);
	    		}
			}

			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
    			if (loginProgressDialog != null) {
    				loginProgressDialog.dismiss();
    				loginProgressDialog = null;
    			}
				showLoginFailedDialog(reason);
			}
		});
	}
	
	/**
	 * Called when something causes app to need re-logging in.
	 * 
	 * @param loginResponseHandler
	 */
	public void relogin(final LoginResponseHandler loginResponseHandler) {
    	// Always creates a new dialog with this call's handler before doAutoLogin runs, so a
    	// cancel during re-login notifies the given handler.
    	loginProgressDialog = ProgressHelper.createProgressDialog(activity, R.string.Relogging_in_dots, true);
    	loginProgressDialog.setCancelable(true);
    	loginProgressDialog.setOnCancelListener(new OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			loginProgressDialog = null;
    			loginResponseHandler.onLoginFailed();
    		}
    	});
    	doAutoLogin(loginResponseHandler);
	}
	
	
	/**
	 * This call will only be performed if the login post was successful.
	 */
	private void loadLoggedInUserDetails(final long userHandle, final LoginResponseHandler loginResponseHandler) {
		
		// The numeric arguments are passed as they stand; only the user returned by the request is
		// used.
		APIRequestManager.perform(new UserDetailsRequest(userHandle, false, 1, 7), new ResponseHandler() {

			public void onSuccess(BackgroundHttpRequest apiRequest) {
				isLoggedIn = true;
				loggedInUser = ((UserDetailsRequest)apiRequest).getUser();
				loginResponseHandler.onLoggedIn(getStoredLoginUsername(),null);
			}

			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
				if (loginProgressDialog != null) {
					loginProgressDialog.dismiss();
					loginProgressDialog = null;
				}
				showLoginFailedDialog(reason);
			}
		});
	}
	
	
	/**
	 * Loads band config settings (private messages setting) that are needed throughout app.
	 */
	private void loadBandConfig() {
		// get band_private_messages_enabled (to true|false)
		APIRequestManager.perform(new BandConfigRequest(), new ResponseHandler() {

			public void onSuccess(BackgroundHttpRequest apiRequest) {
								
				// The flag is written to its own preferences file named by BAND_CONFIG_KEY,
				// separate from the activity preferences that hold the credentials.
				final boolean enableBandPrivateMessages = ((BandConfigRequest) apiRequest).getEnableBandPrivateMessages();
								
    			final Editor prefs = activity.getSharedPreferences(Preferences.BAND_CONFIG_KEY, Context.MODE_PRIVATE).edit();
    			if(enableBandPrivateMessages)
    			{
        			prefs.putBoolean(Preferences.BAND_CONFIG_PRIVATE_MESSAGES_USE_SERVICE, true);
    			}
        		else
        		{
        			prefs.putBoolean(Preferences.BAND_CONFIG_PRIVATE_MESSAGES_USE_SERVICE, false);
        		}
    			prefs.commit();
    			// A successful band-config load is the step that closes the progress dialog and
    			// every login dialog, which ends the login flow.
    			removeDialogs();
			}

			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
				if (loginProgressDialog != null) {
					loginProgressDialog.dismiss();
					loginProgressDialog = null;
				}
				showLoginFailedDialog(reason);
			}
		});
	}
	
	
	/**
	 * Displays a dialog indicating that the login screenName/password
	 * were wrong or otherwise not working and values should be re-entered.
	 * 
	 * @param reason
	 */
	private void showLoginFailedDialog(String reason) {
		// OK only closes this alert, so the login dialogs stay open for another try. Exit clears
		// the login state, closes all dialogs and reports onLoginFailed to the constructor's
		// handler.
		new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.internal_error)
			.setMessage(reason)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isLoggedIn = false;
					removeDialogs();
					loginResponseHandler.onLoginFailed();
				}
			})
			.show();
	}
	
	/**
	 * Each field is set to null after dismissal, so the next displayLoginOptionsDialog builds a
	 * new options dialog.
	 */
	private void removeDialogs() {
		
    	if (loginProgressDialog != null) {
			loginProgressDialog.dismiss();
			loginProgressDialog = null;
		}
    	
    	if (regularLoginDialog != null) {
    		regularLoginDialog.dismiss();
    		regularLoginDialog = null;
    	}
    	
    	if (registerationLoginDialog != null) {
    		registerationLoginDialog.dismiss();
    		registerationLoginDialog = null;
    	}
    	
    	if (loginOptionsDialog != null) {
    		loginOptionsDialog.dismiss();
    		loginOptionsDialog = null;
    	}
	}
    
	
	private void storeLoginCredentials(String screenName, String password) {
		// getPreferences uses the preferences file private to this activity, so the stored
		// credentials belong to the activity this manager was built with.
		final Editor prefs = activity.getPreferences(Context.MODE_PRIVATE).edit();
		prefs.putString(Preferences.KEY_LOGIN_USERNAME, screenName);		// screen name field
		prefs.putString(Preferences.KEY_LOGIN_PASSWORD, password);		// password field
		prefs.commit();
	}
	
	/**
	 * The only caller passes 0 for the expiration.
	 */
	private void storeFacebookCredentials(String accessToken, int accessExpiration) {
		final Editor prefs = activity.getPreferences(Context.MODE_PRIVATE).edit();
		prefs.putString(Preferences.KEY_FACEBOOK_ACCESS_TOKEN, accessToken);			// access token
		prefs.putInt(Preferences.KEY_FACEBOOK_ACCESS_EXPIRES, accessExpiration);		// access expires
		prefs.commit();
	}
	
	public void clearLoginCredentials() {
		// Removes both the password keys and the Facebook keys, so afterwards hasLoginCredentials
		// and hasFacebookCredentials both return false.
		final Editor prefs = activity.getPreferences(Context.MODE_PRIVATE).edit();
		prefs.remove(Preferences.KEY_LOGIN_USERNAME);
		prefs.remove(Preferences.KEY_LOGIN_PASSWORD);
		prefs.remove(Preferences.KEY_FACEBOOK_ACCESS_TOKEN);
		prefs.remove(Preferences.KEY_FACEBOOK_ACCESS_EXPIRES);
		prefs.commit();
	}
	
	private boolean hasLoginCredentials() {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		// Facebook sign-ins also store a username and password, through doLogin with store=true,
		// so this check passes for them as well.
		return prefs.contains(Preferences.KEY_LOGIN_USERNAME) && prefs.contains(Preferences.KEY_LOGIN_PASSWORD);
	}
	
	private boolean hasFacebookCredentials() {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		return prefs.contains(Preferences.KEY_FACEBOOK_ACCESS_TOKEN);
	}
	
	/**
	 * Returns an empty string when nothing is stored. doAutoLogin calls this only after
	 * hasLoginCredentials has confirmed the key exists.
	 */
	private final String getStoredLoginUsername() {
		return activity.getPreferences(Context.MODE_PRIVATE).getString(Preferences.KEY_LOGIN_USERNAME, "");
	}
	
	private final String getStoredLoginPassword() {
		return activity.getPreferences(Context.MODE_PRIVATE).getString(Preferences.KEY_LOGIN_PASSWORD, "");
	}
	
	private final String getStoredFacebookToken() {
		return activity.getPreferences(Context.MODE_PRIVATE).getString(Preferences.KEY_FACEBOOK_ACCESS_TOKEN, "");
	}
	
	
	public Facebook getFacebookObject() {
		
		// Built only when a token is stored and no instance exists yet. Without a stored token
		// this returns the current field, which is null after a logout.
		if (hasFacebookCredentials() && facebook == null) {
			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			facebook.setAccessToken(getStoredFacebookToken());
			facebook.setAccessExpires(0);
		}
		
		return facebook;
	}

	
    /**
     * Handles the login button. When the LoginDialog is dismissed, the fields it filled in decide
     * between a Facebook login, a plain credential login, or a failure.
     */
    private class NewFacebookLoginClickListener implements OnClickListener {
        
    	public void onClick(View v) {
    		
    		final LoginDialog dlg = new LoginDialog(activity, new OnDismissListener() {
    			
    			public void onDismiss(DialogInterface dialog) {
    				final LoginDialog fbDlg = (LoginDialog)dialog;
    				if (fbDlg.accessToken != null) {
    					// facebook login
                        Log.d("Backstage", "facebook login");
        				// The token is saved before logging in, so a later doAutoLogin checks the
        				// Facebook session before replaying the stored credentials.
        				storeFacebookCredentials(fbDlg.accessToken, 0);
        				doLogin(fbDlg.username, fbDlg.password, true, loginResponseHandler);
    				}
    				else if (fbDlg.username != null && fbDlg.password != null) {
    					// login with the username and password returned by the dialog
                        Log.d("Backstage", "janrain logins");
        				// Login with the username and password that the dialog returned; they are
        				// saved on success.
        				doLogin(fbDlg.username, fbDlg.password, true, loginResponseHandler);
    				}
    				else if (loginProgressDialog != null) {
                        Log.d("Backstage", "Facebook login fails");
    			    	loginProgressDialog.dismiss();
    				    loginProgressDialog = null;
                        showLoginFailedDialog("Failed to login with Facebook");
                    }
    			}
    			
    		});
    		
    		dlg.show();
    	}
    }
	
}
