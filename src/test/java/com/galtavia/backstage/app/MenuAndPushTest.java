/*
 * Checks the options menu's refresh and test notification, the unread badges on the tabs and on
 * the inbox segment, C2DM registration answers and pushed payloads. Other users post with postAs
 * straight through the server's HTTP API. The app therefore sees those posts only when it reloads,
 * polls or receives a push. Registration answers and pushes arrive as broadcasts in the app's
 * category, each followed by settle so their handlers have run before the asserts. Badges and
 * notifications are then read from the views and from the shadow notification manager.
 */
package com.galtavia.backstage.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.galtavia.backstage.AppTest;
import com.galtavia.backstage.C2DMReceiver;
import com.galtavia.backstage.R;
import com.galtavia.backstage.data.Spark;

import java.time.Duration;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import standin.BackstageServer;

/** Refresh and test notification from the menu, notification badges, push registration and pushed messages. */
public class MenuAndPushTest extends AppTest {

	@Test
	public void refreshReloadsTheShownNewsOrWallListAndIsOffElsewhere() throws Exception {
		startLoggedIn("ann", "secret");
		assertTrue(refreshEnabled());
		// The post is made after the news tab is shown, so it becomes the gallery's first item
		// only because refresh reloads the list.
		postAs("mark", "markpass", "news", "Soundcheck done");
		menu(R.id.menu_refresh);
		assertEquals("Soundcheck done", firstShown(0).getDescription());

		app.getTabHost().setCurrentTab(1);
		settle();
		// Tab 1 shows neither the news nor the wall list, so refresh is disabled there.
		assertFalse(refreshEnabled());

		app.getTabHost().setCurrentTab(2);
		settle();
		assertTrue(refreshEnabled());
		postAs("bob", "bobpass", "wall", "Who else is in Berlin?");
		menu(R.id.menu_refresh);
		assertEquals("Who else is in Berlin?", firstShown(2).getDescription());
	}

	@Test
	public void theTestNotificationShowsAsAPushedMessage() {
		startLoggedIn("ann", "secret");
		menu(R.id.menu_testnotif);
		// notification() reads the notification with id 1.
		assertEquals("This is a test notification!", notification().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void badgesCountWhatOthersPostedSinceTheLastCheck() throws Exception {
		startLoggedIn("ann", "secret");
		// Before anything new is posted, tab 0 shows no badge while tab 3 and the inbox segment
		// already show 1.
		assertNull(badge(0));
		assertEquals("1", badge(3));
		assertEquals("1", inboxBadge());

		// A news post by mark counts on tab 0, and a private message to handle 4 counts on tab 3
		// and the inbox, so each rises by one: none to 1, and 1 to 2.
		postAs("mark", "markpass", "news", "Tickets for Lyon are out");
		postAs("bob", "bobpass", "4", "See you at the front");
		// Advancing the main looper by 61 seconds runs the minute poll once; settle then lets the
		// requests it started finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		settle();
		assertEquals("1", badge(0));
		assertEquals("2", badge(3));
		assertEquals("2", inboxBadge());
		assertEquals("Tickets for Lyon are out", firstShown(0).getDescription());
	}

	@Test
	public void pushRegistrationAnnouncesTheIdAndStopsPolling() throws Exception {
		startLoggedIn("ann", "secret");
		// Login starts a REGISTER service intent addressed to the com.google.android.gsf package.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());

		// A registration id makes the receiver count as registered and sends the id to the server,
		// where it lands on ann's record.
		registration("registration_id", "reg-ann");
		assertEquals("reg-ann", BackstageServer.store().users.get(4L).pushRegistrationId);
		assertTrue(C2DMReceiver.isRegistered());

		// With push registered the poll no longer fetches counts, so the members badge stays at
		// its starting 1 despite the new message.
		postAs("bob", "bobpass", "4", "See you at the front");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		settle();
		assertEquals("1", badge(3));
	}

	@Test
	public void aFailedRegistrationShowsInSettingsUntilOneSucceeds() {
		startLoggedIn("ann", "secret");
		// An error answer leaves push unregistered, and its value shows in the settings dialog
		// until a registration id arrives; the left button closes the dialog.
		registration("error", "ACCOUNT_MISSING");
		assertFalse(C2DMReceiver.isRegistered());
		menu(R.id.menu_settings);
		assertEquals("ACCOUNT_MISSING", text(R.id.txtvw_c2dm_error));
		click(R.id.btn_left_button);

		registration("registration_id", "reg-ann");
		menu(R.id.menu_settings);
		assertNull(findOrNull(R.id.txtvw_c2dm_error));
		click(R.id.btn_left_button);

		// An unregistered answer clears the registered state again.
		registration("unregistered", "com.brarovio.evanescence");
		assertFalse(C2DMReceiver.isRegistered());
	}

	@Test
	public void aPushedMessageShowsNotificationOneAndUpdatesTheBadges() throws Exception {
		startLoggedIn("ann", "secret");
		registration("registration_id", "reg-ann");
		postAs("bob", "bobpass", "4", "See you at the front");
		// The receiver parses this XML payload and posts its message as notification 1; the badges
		// are reloaded, so the members badge shows 2.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brarovio.evanescence")
				.putExtra("payload", "<notification><message>bob sent you a message</message></notification>"));
		settle();
		assertEquals("bob sent you a message", notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals("2", badge(3));

		// Pausing and resuming the activity cancels notification 1.
		controller.pause().resume();
		settle();
		assertNull(notification());
	}

	@Test
	public void aPayloadThatIsNoNotificationIsDropped() {
		startLoggedIn("ann", "secret");
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brarovio.evanescence")
				.putExtra("payload", "<notification><message>broken</notification></message>"));
		settle();
		assertNull(notification());
	}

	private void menu(int id) {
		shadowOf((Activity) app).clickMenuItem(id);
		settle();
	}

	private boolean refreshEnabled() {
		// A fresh menu is created and prepared each time, so the refresh item's state reflects the
		// tab that is current now.
		RoboMenu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_refresh).isEnabled();
	}

	/** The first post in the gallery of tab 0 (News) or 2 (Wall). */
	private Spark firstShown(int tab) {
		// Tabs 0 and 2 use the same gallery view id, so one lookup serves both.
		Gallery gallery = (Gallery) app.getTabHost().getTabContentView().getChildAt(tab).findViewById(R.id.glrvw_newstab_contentview);
		return (Spark) gallery.getAdapter().getItem(0);
	}

	/** The badge text on a tab, null if hidden. */
	private String badge(int tab) {
		// Each tab indicator in the widget carries its own badge view.
		return shownText(app.getTabWidget().getChildAt(tab).findViewById(R.id.badge));
	}

	/** The badge on the Inbox segment of the Members tab's own page. */
	private String inboxBadge() {
		View segments = app.getTabHost().getTabContentView().getChildAt(3).findViewById(R.id.sgmvw_me_segments);
		// The fourth child of the segment view is the Inbox segment.
		return shownText(((android.view.ViewGroup) segments).getChildAt(3).findViewById(R.id.badge));
	}

	private static String shownText(View view) {
		// Any visibility other than VISIBLE counts as no badge and gives null.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/** The device's C2DM service answers a registration with this extra. */
	private void registration(String extra, String value) {
		// Settle lets the work the receiver starts finish before the test reads any state.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.brarovio.evanescence")
				.putExtra(extra, value));
		settle();
	}

	/** Another user posts a text through the server's API, as their own app would: to "news", the "wall" or a user's handle. */
	private static void postAs(String user, String password, String to, String text) throws Exception {
		// One client serves both requests, so the session cookie from the login GET is kept for
		// the post; each entity is consumed so the connection is freed for the next request.
		DefaultHttpClient http = new DefaultHttpClient();
		String api = "http://api.fanportal.example/backstage1/api/";
		EntityUtils.consume(http.execute(new HttpGet(api + "login?bandId=75&username=" + user + "&password=" + password)).getEntity());
		MultipartEntity body = new MultipartEntity();
		body.addPart("type", new StringBody("wfm/link"));
		body.addPart("description", new StringBody(text));
		// Anything other than "news" or "wall" is taken as a user handle and sent private with a
		// "to" part. A news post names band 75 in toBand, while a wall post carries neither part.
		boolean isPrivate = !to.equals("news") && !to.equals("wall");
		body.addPart("markPrivate", new StringBody(String.valueOf(isPrivate)));
		if (isPrivate)
			body.addPart("to", new StringBody(to));
		else if (to.equals("news"))
			body.addPart("toBand", new StringBody("75"));
		HttpPost post = new HttpPost(api + "preview?");
		post.setEntity(body);
		EntityUtils.consume(http.execute(post).getEntity());
	}
}
