/*
 * Drives the app through the dialogs that follow a login and through the settings dialog. Results
 * are checked in three places: the activity's preferences, the server store's record for ann's
 * account (handle 4), and the views or the outgoing Facebook feed. Each test first accepts the
 * terms and logs in, or calls startLoggedIn. Location cases set up the host geocoder with
 * placeHostInLyon before answering, then deliver the GPS fix with fixInLyon, so the position
 * reaches the server only after the fix. logOutAndIn lets a test check what the next login asks.
 */
package com.galtavia.backstage.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.galtavia.backstage.AppTest;
import com.galtavia.backstage.R;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.BackstageServer;
import standin.Store;

/** The questions after login (location, welcome, status) and the settings dialog. */
@Config(shadows = AppTest.HostGeocoder.class)
public class AfterLoginTest extends AppTest {

	@Test
	public void yesToShowMyLocationSendsThePositionAndItsPlace() {
		start();
		click(R.id.btn_tos_accept);
		logIn("ann", "secret");
		// Providers go on and the geocoder is set before the answer, so the fix delivered
		// afterwards can be turned into the city, country and areas asserted below.
		placeHostInLyon();
		click(R.id.btn_yes);
		fixInLyon();

		// show_location holds 1 after a yes and 2 after a no; it stays absent while the choice is
		// put off.
		assertEquals(1, prefs().getInt("show_location", 0));
		Store.User ann = BackstageServer.store().users.get(4L);
		assertEquals(45.764, ann.latitude, 1e-6);
		assertEquals(4.8357, ann.longitude, 1e-6);
		assertEquals("Lyon", ann.city);
		assertEquals("France", ann.country);
		assertEquals("Auvergne-Rhone-Alpes", ann.state);
		assertEquals("Rhone", ann.subAdministrativeArea);
	}

	@Test
	public void noSendsNothingAndDecideLaterAsksAgainAtTheNextLogin() {
		start();
		click(R.id.btn_tos_accept);
		logIn("ann", "secret");
		// Decide later stores nothing, so the question comes back at the next login; the not-now
		// click then closes the dialog that follows.
		click(R.id.btn_decide_later);
		assertFalse(prefs().contains("show_location"));
		click(R.id.btn_not_now);

		logOutAndIn();
		placeHostInLyon();
		click(R.id.btn_no);
		fixInLyon();
		assertEquals(2, prefs().getInt("show_location", 0));
		// A no answer leaves the server's latitude null even though a fix arrives afterwards.
		assertNull(BackstageServer.store().users.get(4L).latitude);
		click(R.id.btn_not_now);

		logOutAndIn();
		// Once the question has been answered it is skipped, and the dialog with the not-now
		// button comes up directly.
		assertNull(findOrNull(R.id.btn_yes));
		assertTrue(find(R.id.btn_not_now).isShown());
	}

	@Test
	public void theWelcomeDialogsNewStatusIsStoredShownAndPostedToFacebook() {
		start();
		click(R.id.btn_tos_accept);
		logIn("ann", "secret");
		click(R.id.btn_no);
		click(R.id.btn_update_status);
		type(R.id.txtvw_editor, "Front row in Lyon");
		// Checking this box also sends the status to the Facebook feed; only the last feed entry
		// is read, so only the newest post counts.
		click(R.id.cb_post_to_facebook);
		click(R.id.btn_right_button);

		assertEquals(app.getString(R.string.Status_updated_excl), ShadowToast.getTextOfLatestToast());
		assertTrue(openDialogs().isEmpty());
		assertEquals("Front row in Lyon", BackstageServer.store().users.get(4L).status);
		Bundle post = AsyncFacebookRunner.feed.get(AsyncFacebookRunner.feed.size() - 1);
		assertEquals("Front row in Lyon", post.getString("message"));
		// The posted link ends with ann's user id 4.
		assertTrue(post.getString("link").endsWith("&userId=4"));

		// Tab 3 holds the user's own page; settle lets it load before its status view is read,
		// which shows the status wrapped in quotes.
		app.getTabHost().setCurrentTab(3);
		settle();
		TextView status = (TextView) app.getTabHost().getTabContentView().getChildAt(3).findViewById(R.id.lstvw_me)
				.findViewById(R.id.txtvw_status);
		assertEquals("\"Front row in Lyon\"", status.getText().toString());
	}

	@Test
	public void dontShowAgainKeepsTheWelcomeDialogAway() {
		start();
		click(R.id.btn_tos_accept);
		logIn("ann", "secret");
		click(R.id.btn_no);
		click(R.id.btn_no_more_welcome);
		logOutAndIn();
		assertTrue(openDialogs().isEmpty());
	}

	@Test
	public void settingsShowVersionAndUserAndSaveLocationStatusAndPush() {
		startLoggedIn("ann", "secret");
		placeHostInLyon();
		shadowOf((Activity) app).clickMenuItem(R.id.menu_settings);
		assertEquals("App version 1.1.6.exported", text(R.id.txtvw_version));
		assertEquals("Current user: ann", text(R.id.txtvw_username));
		// A fresh account starts with location sharing off, the startup dialog on and push on;
		// each click below flips one of them.
		CheckBox location = (CheckBox) find(R.id.cb_share_location), welcome = (CheckBox) find(R.id.cb_status_on_startup),
				push = (CheckBox) find(R.id.cb_push_notifications);
		assertFalse(location.isChecked());
		assertTrue(welcome.isChecked());
		assertTrue(push.isChecked());
		click(location);
		click(welcome);
		click(push);
		// Services started so far, including the REGISTER intent from login, are cleared so that
		// the next started service is the one caused by saving.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		click(R.id.btn_right_button);
		fixInLyon();

		assertTrue(openDialogs().isEmpty());
		assertEquals(1, prefs().getInt("show_location", 0));
		assertEquals("Lyon", BackstageServer.store().users.get(4L).city);
		// Turning push off is stored as c2dmEnabled in a separate preferences file and starts an
		// UNREGISTER intent.
		assertFalse(app.getSharedPreferences("com.brarovio.75.c2dm", 0).getBoolean("c2dmEnabled", true));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		// After the next login no dialog opens because the startup dialog is off, and no REGISTER
		// intent starts because push stays off; the settings then show the saved choices.
		logOutAndIn();
		assertTrue(openDialogs().isEmpty());
		for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			assertFalse("push stays off", "com.google.android.c2dm.intent.REGISTER".equals(started.getAction()));
		shadowOf((Activity) app).clickMenuItem(R.id.menu_settings);
		assertTrue(((CheckBox) find(R.id.cb_share_location)).isChecked());
		assertFalse(((CheckBox) find(R.id.cb_status_on_startup)).isChecked());
		assertFalse(((CheckBox) find(R.id.cb_push_notifications)).isChecked());
	}

	private SharedPreferences prefs() {
		// The activity's own private preferences (mode 0), which hold show_location and the login
		// data.
		return app.getPreferences(0);
	}

	private void logOutAndIn() {
		// Settles after logging out so the login options are up before ann logs in again.
		shadowOf((Activity) app).clickMenuItem(R.id.menu_logout);
		settle();
		logIn("ann", "secret");
	}


	/** The host's location providers are on and its geocoder places every position in Lyon. */
	private void placeHostInLyon() {
		gps(true);
		HostGeocoder.place = new Address(Locale.FRANCE);
		HostGeocoder.place.setLocality("Lyon");
		HostGeocoder.place.setCountryName("France");
		HostGeocoder.place.setAdminArea("Auvergne-Rhone-Alpes");
		HostGeocoder.place.setSubAdminArea("Rhone");
	}

	/** The GPS gets a fix in Lyon. */
	private void fixInLyon() {
		// These coordinates are the latitude and longitude the tests expect on the server, within
		// 1e-6.
		gpsFix(45.764, 4.8357);
	}

}
