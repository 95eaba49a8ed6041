/*
 * Covers the session lifecycle: automatic login at a later start, web login through a sign-in page
 * in a WebView, registering by e-mail, logout, relogin after sessions expire, closing and
 * resetting. The automatic login uses the credentials and Facebook token kept in the activity's
 * preferences. restart destroys the activity, clears the dialog registry and starts it again, so
 * each later start works only from what was stored in preferences and on the server. Results are
 * checked on the static Backstage.loginManager, the preferences, the server store and the dialogs
 * shown.
 */
package com.galtavia.backstage.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;

import com.galtavia.backstage.AppTest;
import com.galtavia.backstage.C2DMReceiver;
import com.galtavia.backstage.R;
import com.galtavia.backstage.data.ItemFactory;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.BackstageServer;
import standin.Store;

/** Logging in on a later start, through the web, by registering; logging out, expired sessions, closing and resetting the app. */
public class SessionTest extends AppTest {

	@Test
	public void aSecondStartLogsInWithTheStoredCredentialsAndFacebookToken() {
		startLoggedIn("ann", "secret");
		// The second start logs in from the stored credentials alone: tabs are enabled and the
		// login options stay hidden.
		restart();
		assertTrue(Backstage.loginManager.isLoggedIn());
		assertEquals("ann", Backstage.loginManager.getLoggedInUser().getName());
		assertTrue(app.getTabWidget().isEnabled());
		assertFalse(loginOptions().isShowing());

		// With a token stored, the next start also hands it to the Facebook object.
		prefs().edit().putString("fb_access_token", "fb-ann").commit();
		restart();
		assertTrue(Backstage.loginManager.isLoggedIn());
		assertFalse(loginOptions().isShowing());
		assertEquals("fb-ann", Backstage.loginManager.getFacebookObject().getAccessToken());
	}

	@Test
	public void aWrongStoredPasswordOrADeadFacebookSessionLeadsBackToTheLoginOptions() {
		startLoggedIn("ann", "secret");
		// "p" holds the stored password; changing it makes the automatic login fail with the
		// server's message.
		prefs().edit().putString("p", "changed").commit();
		restart();
		assertEquals("Wrong username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(Backstage.loginManager.isLoggedIn());
		assertTrue(loginOptions().isShowing());

		// An empty Facebook token fails differently: a generic login-failed message appears and
		// the stored username is dropped.
		prefs().edit().putString("p", "secret").putString("fb_access_token", "").commit();
		restart();
		assertEquals(app.getString(R.string.Login_failed_please_try_again),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(Backstage.loginManager.isLoggedIn());
		assertFalse(prefs().contains("login_username"));
		assertTrue(loginOptions().isShowing());
	}

	@Test
	public void theWebLoginLogsInWithWhatTheSignInPageHandsBack() throws Exception {
		start();
		click(R.id.btn_tos_accept);
		click(R.id.btn_login);
		WebView web = webLogin();
		assertEquals("https://auth.example/backstage1/fb/janrainConnect?clientType=1&bandId=75", shadowOf(web).getLastLoadedUrl());

		// The result URL carries the connection XML as mbsconnection; the app logs in with the
		// username and password in it and stores both the token and the password.
		signIn(web, "https://auth.example/backstage1/fb/janrainConnectSuccessResult", "<result><username>ann</username><password>secret</password>"
				+ "<access_token>fb-ann</access_token></result>");
		assertTrue(Backstage.loginManager.isLoggedIn());
		assertEquals("ann", Backstage.loginManager.getLoggedInUser().getName());
		assertEquals("fb-ann", prefs().getString("fb_access_token", null));
		assertEquals("secret", prefs().getString("p", null));
	}

	@Test
	public void withJanrainOffTheWebLoginUsesTheFacebookPageAndNeedsNoToken() throws Exception {
		// With the server's setting at 0 the app loads the other sign-in page, whose result has no
		// token, so none is stored.
		BackstageServer.store().janrainEnabled = 0;
		start();
		click(R.id.btn_tos_accept);
		click(R.id.btn_login);
		WebView web = webLogin();
		assertEquals("https://auth.example/fb_auth/connect.php?clientType=6&bandId=75", shadowOf(web).getLastLoadedUrl());

		signIn(web, "https://auth.example/fb_auth/success.php", "<result><username>bob</username>"
				+ "<password>bobpass</password></result>");
		assertEquals("bob", Backstage.loginManager.getLoggedInUser().getName());
		assertFalse(prefs().contains("fb_access_token"));
	}

	@Test
	public void registeringByEmailCreatesTheAccountAndLogsIn() {
		start();
		click(R.id.btn_tos_accept);
		// Opens the registration form directly through the login manager rather than through the
		// login options.
		Backstage.loginManager.createRegisterLogin();
		type(R.id.txt_register_email, "zoe@example.org");
		type(R.id.txt_register_password, "zoepass");
		type(R.id.txt_register_nick, "zoe");
		find(R.id.btn_register).performClick();
		// Read before settle, while the request is still pending, so the Registering progress
		// dialog is the latest dialog.
		assertEquals(app.getString(R.string.Registering_dots), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		settle();

		assertTrue(Backstage.loginManager.isLoggedIn());
		assertEquals("zoe", Backstage.loginManager.getLoggedInUser().getName());
		// The new account's handle comes from the login manager and is used to read its server
		// record; the e-mail, not the nick, becomes the stored login username.
		Store.User zoe = BackstageServer.store().users.get(Backstage.loginManager.getLoggedInUserHandle());
		assertEquals("zoe@example.org", zoe.email);
		assertEquals("zoepass", zoe.password);
		assertEquals("zoe@example.org", prefs().getString("login_username", null));
	}

	@Test
	public void aTakenNameIsRefusedAndTheFormStays() {
		start();
		click(R.id.btn_tos_accept);
		Backstage.loginManager.createRegisterLogin();
		type(R.id.txt_register_email, "ann2@example.org");
		type(R.id.txt_register_password, "pass");
		// "Ann" differs from the existing "ann" only in case and is still refused, leaving the
		// form in place.
		type(R.id.txt_register_nick, "Ann");
		click(R.id.btn_register);
		assertEquals("This e-mail or name is already registered",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(Backstage.loginManager.isLoggedIn());
		assertTrue(find(R.id.txt_register_nick).isShown());
	}

	@Test
	public void cancellingTheLoginOptionsClosesTheApp() {
		start();
		click(R.id.btn_tos_accept);
		// Going back from the login options dialog finishes the activity.
		loginOptions().onBackPressed();
		settle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void closingTheAppStopsItsMinutePoll() {
		startLoggedIn("ann", "secret");
		// The minute poll is a Runnable posted on periodicTasksHandler; destroying the activity
		// removes it.
		assertTrue(app.periodicTasksHandler.hasCallbacks(app.periodicTasks));
		controller.pause().stop().destroy();
		assertFalse(app.periodicTasksHandler.hasCallbacks(app.periodicTasks));
	}

	@Test
	public void logOutEndsTheSessionUnregistersPushAndShowsTheLoginOptions() {
		startLoggedIn("ann", "secret");
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.brarovio.evanescence")
				.putExtra("registration_id", "reg-ann"));
		settle();
		assertTrue(C2DMReceiver.isRegistered());
		// Cleared so that the next started service after logout is the UNREGISTER intent.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Store.User ann = BackstageServer.store().users.get(4L);
		// Item 409 is cached in ItemFactory before logout and gone afterwards, so logout empties
		// that cache.
		assertNotNull(ItemFactory.get(409));

		shadowOf((Activity) app).clickMenuItem(R.id.menu_logout);
		// Read before settle, while the logout request is still pending.
		assertEquals(app.getString(R.string.Logging_out_dots), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		settle();
		assertFalse(Backstage.loginManager.isLoggedIn());
		assertFalse(BackstageServer.store().isOnline(ann));
		assertFalse(C2DMReceiver.isRegistered());
		assertEquals("com.google.android.c2dm.intent.UNREGISTER",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertFalse(app.getTabWidget().isEnabled());
		assertNull(ItemFactory.get(409));
		assertFalse(prefs().contains("login_username"));
		assertTrue(find(R.id.dlg_login_options).isShown());
	}

	@Test
	public void aCallAfterTheSessionExpiredLogsInAgainAndTheUserGoesOn() {
		startLoggedIn("ann", "secret");
		// Every server session is made invalid, so the refresh's call fails and the app logs in
		// again, showing a Relogging in progress dialog.
		BackstageServer.expireSessions();
		shadowOf((Activity) app).clickMenuItem(R.id.menu_refresh);
		settle();

		boolean relogged = false;
		// The relogin dialog is searched among every dialog shown since the last reset, not just
		// the latest one.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			relogged |= dialog instanceof ProgressDialog
					&& app.getString(R.string.Relogging_in_dots).equals(shadowOf((ProgressDialog) dialog).getMessage().toString());
		assertTrue("Relogging in... shown", relogged);
		assertTrue(BackstageServer.store().isOnline(BackstageServer.store().users.get(4L)));
		// A dialog with the not-now button appears after the relogin and is closed here.
		click(R.id.btn_not_now);

		// A second refresh runs on the new session: no dialog opens and the news list fills.
		shadowOf((Activity) app).clickMenuItem(R.id.menu_refresh);
		settle();
		assertTrue(openDialogs().isEmpty());
		Gallery news = (Gallery) app.getTabHost().getTabContentView().getChildAt(0).findViewById(R.id.glrvw_newstab_contentview);
		assertTrue(news.getAdapter().getCount() > 1);
	}

	@Test
	public void resetAppForgetsTermsAndCredentialsAndTheNextStartAsksAgain() {
		startLoggedIn("ann", "secret");
		// Reset finishes the activity at once and drops the stored username; the next start shows
		// the terms again, and accepting them leads to the login options without logging in.
		shadowOf((Activity) app).clickMenuItem(R.id.menu_resetapp);
		assertTrue(app.isFinishing());
		assertFalse(prefs().contains("login_username"));

		restart();
		click(R.id.btn_tos_accept);
		assertTrue(loginOptions().isShowing());
		assertFalse(Backstage.loginManager.isLoggedIn());
	}

	private SharedPreferences prefs() {
		return app.getPreferences(0);
	}

	private void restart() {
		// Runs the activity through pause, stop and destroy; ShadowDialog.reset drops the old
		// activity's dialogs, so later lookups see only the new ones.
		controller.pause().stop().destroy();
		ShadowDialog.reset();
		start();
	}

	/** The login options dialog of the running app, shown or not. */
	private Dialog loginOptions() {
		// Searches every shown dialog for the login options layout, since an alert may be the
		// latest; the dialog is returned even when hidden so tests can assert either state.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.dlg_login_options) != null)
				return dialog;
		throw new AssertionError("no login options");
	}

	private static WebView webLogin() {
		// The web login dialog's content view holds the WebView as its first child.
		return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The sign-in service reaches its success page with the connection XML, as it would in the web view. */
	private static void signIn(WebView web, String successPage, String mbsconnection) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Calls the WebView client's onPageFinished directly with the success URL and the
		// URL-encoded XML as mbsconnection; the web dialog closes once the app has handled the
		// result.
		shadowOf(web).getWebViewClient().onPageFinished(web, successPage + "?mbsconnection=" + URLEncoder.encode(mbsconnection, "UTF-8"));
		settle();
		assertFalse(dialog.isShowing());
	}
}
