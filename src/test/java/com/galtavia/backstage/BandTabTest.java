/*
 * Tests the band tab through the app's screens: the members list and the shows list on the tab's
 * second segment. Opening a show gives an EventDetailsPage with attendees and shouts. Joining,
 * leaving and checking in are verified against BackstageServer's store. The location tests move
 * the main looper's clock with idleFor to pass the app's waits, and switch the host's providers to
 * reach each branch of check-in.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.galtavia.backstage.ui.pages.EventDetailsPage;
import com.galtavia.backstage.ui.pages.UserDetailsPage;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackstageServer;
import standin.Store;

public class BandTabTest extends PageTest {

	private ListView shows() {
		View band = tab(1);
		// Re-selects segment 1 on every call, so it always returns the list currently shown.
		segment(band, R.id.sgmvw_control, 1);
		return (ListView) band.findViewById(R.id.vw_shows_list);
	}

	/** Opens the show at this row of the shows list. */
	private View openShow(int position) {
		tapRow(shows(), position);
		assertTrue(top() instanceof EventDetailsPage);
		return top();
	}

	/** Logs in with the location providers on and says yes to showing the location, so a network-precision lookup starts. */
	private void startShowingMyLocation() {
		start();
		click(R.id.btn_tos_accept);
		gps(true);
		logIn("ann", "secret");
		click(R.id.btn_yes);
		click(R.id.btn_not_now);
	}

	private static int drawable(View view) {
		// The resource id the background drawable was created from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void bandMembersAreListedAndATapOpensTheMembersProfile() {
		startLoggedIn("ann", "secret");
		ListView members = (ListView) tab(1).findViewById(R.id.vw_members_list);
		// Each row's texts end in "--", giving three members in order, with only theo lacking a
		// status line.
		assertEquals("lena\n\"Rehearsing for the tour\"\nLittle Rock\n0\n--\nmark\n\"New strings on every guitar\"\nLittle Rock\n0\n--\ntheo\nAustin\n0\n--\n",
				rowTexts(members, 0, 3));

		tapRow(members, 1);
		assertTrue(top() instanceof UserDetailsPage);
		// Row 1 is mark, whose profile opens on top.
		assertTrue(texts(top()).startsWith("Back\nmark\n38 years, from Little Rock\n"));
	}

	@Test
	public void showsArePagedToldApartAndTheTicketButtonOpensTheBrowser() {
		startLoggedIn("ann", "secret");
		ListView shows = shows();
		// Seven shows plus one extra last row; after scrolling to the end, a second page brings
		// the count to 9 + 1.
		assertEquals(7 + 1, shows.getCount());
		assertEquals("Coming\nSpring Tour: Berlin\nCity Arena, Berlin\n2 attending, 2 shouts\nTickets\n", texts(row(shows, 0)));
		// The next show, later shows and past shows each get their own background: rows 0, 2 and
		// 5.
		assertEquals(R.drawable.nextgig_background, drawable(row(shows, 0)));
		assertEquals("Coming\nSpring Tour: Lyon\nRiverside Club, Lyon\n2 attending, 1 shout\n", texts(row(shows, 2)));
		assertEquals(R.drawable.upcominggig_background, drawable(row(shows, 2)));
		assertEquals("Past\nWinter Show: Little Rock\nMain Hall, Little Rock\n2 attending, 1 shout\n", texts(row(shows, 5)));
		assertEquals(R.drawable.pastgig_background, drawable(row(shows, 5)));

		scrollToEnd(shows);
		assertEquals(9 + 1, shows.getCount());
		assertEquals("Past\nAlbum Release Party\nStudio One, Little Rock\n0 attending\n", texts(row(shows, 8)));

		click(row(shows, 1).findViewById(R.id.btn_buy_tickets));
		Intent browser = shadowOf((Activity) app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Row 1 is show 102, and its ticket button opens that show's ticket URL in a browser.
		assertEquals("http://host.example/tickets/102", browser.getDataString());
	}

	@Test
	public void aShowListsItsAttendeesAndShoutsAndTakesANewShout() {
		startLoggedIn("ann", "secret");
		// Row 0 is show 101, which ann already attends.
		View show = openShow(0);
		assertTrue(texts(show).contains("Spring Tour: Berlin\nCity Arena, Berlin\n"));
		View grid = row((ListView) show.findViewById(R.id.lstvw_attendees), 0);
		// Ann's own cell offers leaving, the second cell shows bob, and the third cell is empty.
		assertTrue("own cell", grid.findViewById(R.id.vw_attendeecell_1).findViewById(R.id.vw_leave_event).isShown());
		assertTrue("bob", grid.findViewById(R.id.vw_attendeecell_2).findViewById(R.id.imgvw_participant_avatar).isShown());
		assertEquals(0, ((ViewGroup) grid.findViewById(R.id.vw_attendeecell_3)).getChildCount());

		segment(show, R.id.sgmvw_control, 1);
		ListView shouts = (ListView) show.findViewById(R.id.lstvw_comments);
		// Two shouts plus the extra last row; the newest shout comes first.
		assertEquals(2 + 1, shouts.getCount());
		assertTrue(texts(row(shouts, 0)).matches("bob\n.*\nI will be there at five.\n"));
		assertTrue(texts(row(shouts, 1)).matches("ann\n.*\nWho is coming early\\?\n"));

		((EditText) show.findViewById(R.id.txtvw_post_comment)).setText("Meet at the gate");
		click(show.findViewById(R.id.btn_send));
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		assertEquals(3 + 1, shouts.getCount());
		assertTrue(texts(row(shouts, 0)).matches("ann\n.*\nMeet at the gate\n"));
		// The server appends the new shout, so it is the third comment in the store.
		assertEquals("Meet at the gate", BackstageServer.store().events.get(101L).comments.get(2).text);

		// After the new shout, row 1 is bob's, so his profile opens.
		tapRow(shouts, 1);
		assertTrue(top() instanceof UserDetailsPage);
		assertTrue(texts(top()).contains("bob\n31 years, from Oslo\n"));
	}

	@Test
	public void aPastShowOffersNeitherJoiningNorCheckingIn() {
		startLoggedIn("ann", "secret");
		// Row 5 is a past show: dan's avatar button carries his id 7, and his cell offers no
		// leaving.
		View show = openShow(5);
		View grid = row((ListView) show.findViewById(R.id.lstvw_attendees), 0);
		View dan = grid.findViewById(R.id.vw_attendeecell_1).findViewById(R.id.imgvw_participant_avatar);
		assertTrue(dan.isShown());
		assertEquals(7L, dan.findViewById(R.id.btn_avatar).getTag());
		assertFalse(grid.findViewById(R.id.vw_attendeecell_1).findViewById(R.id.vw_leave_event).isShown());
		assertEquals(0, ((ViewGroup) grid.findViewById(R.id.vw_attendeecell_2)).getChildCount());

		Dialog before = ShadowDialog.getLatestDialog();
		click(show.findViewById(R.id.btn_right_button));
		// No dialog opens, so the right button starts no check-in for a past show.
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void joiningAndLeavingAShowSwitchesTheCellAndTheCounts() {
		startLoggedIn("ann", "secret");
		View show = openShow(1);
		View cell = row((ListView) show.findViewById(R.id.lstvw_attendees), 0).findViewById(R.id.vw_attendeecell_1);
		assertTrue(cell.findViewById(R.id.btn_join_event).isShown());

		// performClick instead of click, so the progress dialog can be read before settling.
		cell.findViewById(R.id.btn_join_event).performClick();
		assertEquals("Joining...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		settle();
		frame();
		assertTrue(cell.findViewById(R.id.vw_leave_event).isShown());
		assertFalse(cell.findViewById(R.id.btn_join_event).isShown());
		Store.Event oslo = BackstageServer.store().events.get(102L);
		// User 4 is ann, and she is now a participant of show 102.
		assertTrue(oslo.participants.contains(BackstageServer.store().users.get(4L)));
		click(show.findViewById(R.id.btn_left_button));
		scrollToEnd(shows());
		assertTrue(texts(row(shows(), 1)).contains("2 attending"));

		show = openShow(1);
		cell = row((ListView) show.findViewById(R.id.lstvw_attendees), 0).findViewById(R.id.vw_attendeecell_1);
		// Reopens the show, because the earlier page was closed with the left button.
		cell.findViewById(R.id.btn_leave_event).performClick();
		assertEquals("Leaving...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		settle();
		frame();
		assertTrue(cell.findViewById(R.id.btn_join_event).isShown());
		// After leaving, only the show's other participant remains.
		assertEquals(1, oslo.participants.size());
		click(show.findViewById(R.id.btn_left_button));
		assertTrue(texts(row(shows(), 1)).contains("1 attending"));
	}

	@Test
	public void checkingInSendsTheHostsLocation() {
		startLoggedIn("ann", "secret");
		gps(true);
		View show = openShow(0);

		// Not settled yet, so the waiting dialog can be read before any fix arrives.
		show.findViewById(R.id.btn_right_button).performClick();
		assertEquals("Checking in: waiting for location...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		gpsFix(52.52, 13.405);
		assertEquals("Checked in", ShadowToast.getTextOfLatestToast());
		Store.Event berlin = BackstageServer.store().events.get(101L);
		Store.User ann = BackstageServer.store().users.get(4L);
		assertTrue(berlin.confirmed.contains(ann));
		// The check-in stores the fix as a pair, with the longitude at index 1.
		assertEquals(13.405, berlin.checkIns.get(ann)[1], 1e-6);
	}

	@Test
	public void checkingInWithoutAFixOrWithoutGpsFails() {
		startLoggedIn("ann", "secret");
		gps(true);
		View show = openShow(0);

		show.findViewById(R.id.btn_right_button).performClick();
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Two minutes of looper time pass with no fix, so the wait gives up, closes its dialog and
		// reports a failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		settle();
		assertFalse(waiting.isShowing());
		assertEquals("Failed to check in to the show", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(BackstageServer.store().events.get(101L).confirmed.isEmpty());

		gps(false);
		// With the providers off, check-in first asks about the location settings, and answering
		// no fails the same way.
		click(show.findViewById(R.id.btn_right_button));
		assertEquals(app.getString(R.string.Location_settings_question),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals("Failed to check in to the show", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void yesToTurningOnGpsOpensTheLocationSettings() {
		startLoggedIn("ann", "secret");
		gps(false);
		click(openShow(0).findViewById(R.id.btn_right_button));
		// Answering yes opens the system's location source settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf((Activity) app).getNextStartedActivity().getAction());
	}

	@Test
	public void aCheckInQueuedBehindTheNetworkFallbackFailsWithIt() {
		startShowingMyLocation();
		View show = openShow(0);
		// 31 s pass on the lookup started at login before the check-in is tapped, and 30 s more
		// after it. The expected failure alert shows that the check-in fails together with that
		// lookup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		click(show.findViewById(R.id.btn_right_button));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		settle();
		assertEquals("Failed to check in to the show", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void gpsSwitchedBackOnRestartsTheCheckInsWholeWait() {
		startShowingMyLocation();
		click(openShow(0).findViewById(R.id.btn_right_button));
		// Switching the providers off and on after the tap restarts the wait, so a fix after 60 s
		// of looper time still checks in.
		gps(false);
		gps(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		gpsFix(52.52, 13.405);
		assertEquals("Checked in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCheckInLeftWaitingForGpsDoesNotBreakTheNextShowsCheckIn() {
		startLoggedIn("ann", "secret");
		gps(false);
		click(openShow(0).findViewById(R.id.btn_right_button));
		// The first check-in is left waiting in the settings, then the page is closed with back.
		// Checking in to show 1 afterwards must still succeed on the next fix.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		gps(true);
		app.onBackPressed();
		click(openShow(1).findViewById(R.id.btn_right_button));
		gpsFix(52.52, 13.405);
		assertEquals("Checked in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapOnTheShoutsFooterOpensNothing() {
		startLoggedIn("ann", "secret");
		View show = openShow(0);
		segment(show, R.id.sgmvw_control, 1);
		ListView shouts = (ListView) show.findViewById(R.id.lstvw_comments);
		// The last row is the extra one, and tapping it must leave the same page on top.
		tapRow(shouts, shouts.getCount() - 1);
		assertEquals(show, top());
	}
}
