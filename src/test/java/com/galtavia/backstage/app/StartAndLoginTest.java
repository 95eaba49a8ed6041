/*
 * Robolectric tests that walk the app's first screens: the terms, the login options and the
 * name-and-password form. They use AppTest's helpers start, find, findOrNull, click, type,
 * doubleTap and settle on the activity held in app and controller. Each test starts fresh and
 * accepts the terms before logging in. It then checks preferences, the login manager, the tab
 * widget and the dialogs that Robolectric recorded.
 */
package com.galtavia.backstage.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;

import com.galtavia.backstage.AppTest;
import com.galtavia.backstage.R;
import com.galtavia.backstage.data.Spark;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartAndLoginTest extends AppTest {

	@Test
	public void termsComeFirstOnceAndCanBeRead() {
		start();
		assertTrue(find(R.id.btn_tos_read).isShown());
		assertFalse(app.getTabWidget().isEnabled());
		// Until the terms are accepted, the login options must be absent, not merely hidden.
		assertNull(findOrNull(R.id.dlg_login_options));

		click(R.id.btn_tos_read);
		Dialog page = ShadowDialog.getLatestDialog();
		// The terms page is a dialog whose content view holds the WebView as its first child, and
		// Robolectric's shadow reports the URL it loaded.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://tos.example/backstage1/html/legal/9", shadowOf(web).getLastLoadedUrl());
		page.dismiss();

		click(R.id.btn_tos_accept);
		assertEquals(1, app.getPreferences(0).getInt("tos_accepted", 0));
		assertTrue(find(R.id.dlg_login_options).isShown());

		// Destroying the activity and clearing the recorded dialogs leaves only the saved
		// preference behind, so the second start must skip the terms screen.
		controller.pause().stop().destroy();
		ShadowDialog.reset();
		start();
		assertNull(findOrNull(R.id.btn_tos_accept));
		assertTrue(find(R.id.dlg_login_options).isShown());
	}

	@Test
	public void nameAndPasswordLogInAndShowTheBandsNews() {
		start();
		click(R.id.btn_tos_accept);
		// The username and password fields are typed into right after this double tap, so the
		// gesture is what brings up the form.
		doubleTap(find(R.id.dlg_login_options));
		type(R.id.txt_username, "ann");
		type(R.id.txt_password, "secret");
		find(R.id.btn_login).performClick();
		// The progress dialog is taken before settle(), while the login is still pending, and it
		// must be gone once the login has completed.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.Logging_in_dots), shadowOf(progress).getMessage());
		settle();

		assertTrue(Backstage.loginManager.isLoggedIn());
		assertEquals("ann", Backstage.loginManager.getLoggedInUser().getName());
		assertEquals("ann", app.getPreferences(0).getString("login_username", null));
		// The band setting lives in its own shared preferences file, apart from the activity's
		// preferences that hold the username.
		assertTrue(app.getSharedPreferences("com.brarovio.75.band_config", 0).getBoolean("band_private_messages_enabled", false));
		assertTrue(app.getTabWidget().isEnabled());
		assertFalse(progress.isShowing());

		// The news tab is the first child of the tab content view, and its Gallery adapter holds
		// the posts.
		Gallery news = (Gallery) app.getTabHost().getTabContentView().getChildAt(0).findViewById(R.id.glrvw_newstab_contentview);
		assertTrue(news.getAdapter().getCount() > 1);
		Spark first = (Spark) news.getAdapter().getItem(0);
		assertTrue(first.getFromUser().isModerator());
		assertEquals(409, first.getMediaId());
	}

	@Test
	public void aWrongPasswordShowsTheReasonThenOkStaysAndExitCloses() {
		start();
		click(R.id.btn_tos_accept);
		doubleTap(find(R.id.dlg_login_options));
		type(R.id.txt_username, "ann");
		type(R.id.txt_password, "wrong");
		click(R.id.btn_login);

		// The alert's message is the reason text sent back for the rejected login.
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wrong username or password", shadowOf(failed).getMessage().toString());
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(failed.isShowing());
		assertFalse(Backstage.loginManager.isLoggedIn());
		assertTrue(find(R.id.txt_username).isShown());
		assertFalse(app.isFinishing());

		// The same wrong password brings the alert back, and this time its negative button must
		// finish the activity.
		click(R.id.btn_login);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(app.isFinishing());
	}
}
