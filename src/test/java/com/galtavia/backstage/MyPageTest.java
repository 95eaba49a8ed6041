/*
 * Drives the Members tab's own page against the BackstageServer store. Each test calls openMyPage
 * to log in, take tab 3 and keep its lstvw_me list, then switches segments and checks the row
 * texts. Row counts are written as 1 + n + 1: position 0 is the profile header, and one more row
 * follows the n items, so a count of 9 means seven items are shown. Tests that add data call
 * messageFromCara before openMyPage, so the message is on the server when the page first loads.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavia.backstage.ui.pages.EventDetailsPage;
import com.galtavia.backstage.ui.pages.PrivateSparkDetailsPage;
import com.galtavia.backstage.ui.pages.SparkDetailsPage;
import com.galtavia.backstage.ui.pages.UserDetailsPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.BackstageServer;
import standin.Store;

/** The Members tab's own page: comments, notifications, events and inbox. */
public class MyPageTest extends PageTest {

	/**
	 * Set by openMyPage; every test must call it before it touches page or list.
	 */
	private View page;
	private ListView list;

	/**
	 * Logs in as ann, the user whose data most tests check.
	 */
	private void openMyPage() {
		openMyPage("ann", "secret");
	}

	private void openMyPage(String user, String password) {
		startLoggedIn(user, password);
		page = tab(3);
		list = (ListView) page.findViewById(R.id.lstvw_me);
	}

	/** The own page's segment titles. */
	private String segments() {
		toTop(page);
		ViewGroup segments = (ViewGroup) page.findViewById(R.id.sgmvw_me_segments);
		StringBuilder b = new StringBuilder();
		// Joins each segment button's label with a space, and trim drops the last space, giving
		// for example "Comments Notifications Events Inbox".
		for (int i = 0; i < segments.getChildCount(); i++)
			b.append(((TextView) segments.getChildAt(i).findViewById(R.id.button)).getText()).append(' ');
		return b.toString().trim();
	}

	/** Puts a text message from cara to this user on the server, sent this many milliseconds before bob's message 451. */
	private static Store.Spark messageFromCara(long to, String text, long before) {
		// The id is fixed at 460, so a second call in one test replaces the first message in
		// store.sparks instead of adding another.
		Store store = BackstageServer.store();
		Store.Spark message = new Store.Spark();
		message.id = 460;
		message.type = "text";
		message.from = store.users.get(6L);
		// The to argument is a key of store.users: the tests pass 4 for ann and 1 for lena.
		message.to = store.users.get(to);
		message.description = text;
		// Dating the message from message 451 fixes the order. A before of 0 gives both the same
		// time, and 3600000 puts cara's message one hour earlier, so it lists after bob's.
		message.created = store.sparks.get(451L).created - before;
		store.sparks.put(message.id, message);
		return message;
	}

	/**
	 * Ann starts with two comments. Six more make eight, but only seven show until a scroll loads
	 * the eighth, so the first page holds seven.
	 */
	@Test
	public void myPageShowsMyCommentsPagedWithEachSegmentOnce() {
		openMyPage();
		assertTrue(texts(row(list, 0)).startsWith("Edit profile\nann\n27 years, from Berlin\n"));
		assertEquals("Comments Notifications Events Inbox", segments());
		assertEquals(1 + 2 + 1, list.getCount());
		assertTrue(texts(row(list, 1)).matches("cara\n.*\nSaving you a spot in Lyon.\n"));

		// Leaving for Events and coming back must neither duplicate segments nor append the
		// comments twice, which the later counts and the segments() check confirm.
		segment(page, R.id.sgmvw_me_segments, 2);
		segment(page, R.id.sgmvw_me_segments, 0);
		for (int i = 1; i <= 6; i++)
			post(page, "Note " + i);
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		// Newest first, so the last post, Note 6, is row 1.
		assertEquals(1 + 7 + 1, list.getCount());
		assertTrue(texts(row(list, 1)).matches("ann\n.*\nNote 6\n"));

		scrollToEnd(list);
		// The scroll loads bob's oldest comment as row 8, and the header still shows each segment
		// once.
		assertEquals(1 + 8 + 1, list.getCount());
		assertTrue(texts(row(list, 8)).matches("bob\n.*\nGreat to meet you at the winter show!\n"));
		assertEquals("Comments Notifications Events Inbox", segments());
		segment(page, R.id.sgmvw_me_segments, 2);
		// Events still shows ann's three events after the paging, so each segment keeps its own
		// list.
		assertEquals(1 + 3 + 1, list.getCount());
	}

	@Test
	public void aBandMembersOwnPageMapsTheOwnSegments() {
		// Cara's message goes to user 1, lena, and must be stored before login so her inbox shows
		// it.
		messageFromCara(1L, "Will you play the piano sketch live?", 0);
		openMyPage("lena", "lenapass");
		for (int i = 1; i <= 7; i++)
			post(page, "Note " + i);
		scrollToEnd(list);
		assertEquals(1 + 8 + 1, list.getCount());
		assertEquals("Comments Notifications Events Inbox", segments());

		segment(page, R.id.sgmvw_me_segments, 1);
		// Segment 1 holds notifications, here a comment left on lena's profile.
		assertTrue(texts(row(list, 1)).matches("New profile comment\n.*\nYour piano sketch made my day.\n"));
		segment(page, R.id.sgmvw_me_segments, 2);
		// Lena has attended no events, so the events header shows zeros.
		assertTrue(texts(row(list, 0)).contains("Attended 0 events, 0 check-ins"));
		segment(page, R.id.sgmvw_me_segments, 3);
		// The question mark is escaped because matches takes a regular expression.
		assertTrue(texts(row(list, 1)).matches("From\ncara\n.*\nWill you play the piano sketch live\\?\n.*"));
	}

	@Test
	public void writingOnAnotherUsersProfileAddsTheComment() {
		openMyPage();
		// Tapping row 2 opens the profile of that comment's writer, bob.
		tapRow(list, 2);
		View bob = top();
		assertTrue(bob instanceof UserDetailsPage);
		ListView comments = (ListView) bob.findViewById(R.id.vw_list);
		assertEquals(1 + 1 + 1, comments.getCount());

		post(bob, "See you in Berlin");
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		// The new comment lists first, above ann's earlier one, on the profile page.
		assertEquals(1 + 2 + 1, comments.getCount());
		assertTrue(texts(row(comments, 1)).matches("ann\n.*\nSee you in Berlin\n"));
		assertTrue(texts(row(comments, 2)).matches("ann\n.*\nThanks for the photos!\n"));
		// User 5 is bob. The new text sits at index 1 of his stored comments, so the server keeps
		// them oldest first while the page lists them newest first.
		assertEquals("See you in Berlin", BackstageServer.store().users.get(5L).comments.get(1).text);
	}

	@Test
	public void notificationsListWhatOthersDidAndOpenThePost() {
		openMyPage();
		segment(page, R.id.sgmvw_me_segments, 1);
		// Seven notifications load at first.
		assertEquals(1 + 7 + 1, list.getCount());
		assertTrue(texts(row(list, 1)).matches("New comment\n.*\nI want one!\nView\n"));
		assertTrue(texts(row(list, 2)).matches("New profile comment\n.*\nSaving you a spot in Lyon.\n"));
		assertTrue(texts(row(list, 3)).matches("New message posted\n.*\nNew songs in the works.\nView\n"));
		// Two scrolls are needed because fifteen notifications at seven per page take three pages.
		scrollToEnd(list);
		scrollToEnd(list);
		assertEquals(1 + 15 + 1, list.getCount());
		assertTrue(texts(row(list, 15)).contains("\nWelcome to our fan app!"));

		// Row 2 is a profile comment with no View link, so tapping it must not open a post. Row
		// 1's View does open the commented post.
		tapRow(list, 2);
		assertFalse(top() instanceof SparkDetailsPage);
		tapRow(list, 1);
		assertTrue(top() instanceof SparkDetailsPage);
		assertTrue(texts(top()).contains("Poster from the winter show"));
	}

	@Test
	public void myEventsShowTheStatsAndOpenTheShow() {
		openMyPage();
		segment(page, R.id.sgmvw_me_segments, 2);
		// The header row holds ann's totals, and rows 1 to 3 hold her three shows.
		assertTrue(texts(row(list, 0)).contains("Attended 3 events, 0 check-ins"));
		assertEquals("Spring Tour: Berlin|Spring Tour: Lyon|Winter Show: Little Rock|",
				description(1) + description(2) + description(3));

		// Row 3 is the Little Rock show, the last of the three.
		tapRow(list, 3);
		assertTrue(top() instanceof EventDetailsPage);
		assertTrue(texts(top()).contains("Winter Show: Little Rock\nMain Hall, Little Rock\n"));
	}

	@Test
	public void tappingTheHeaderOverMyEventsOpensNoShow() {
		openMyPage();
		segment(page, R.id.sgmvw_me_segments, 2);
		// Row 0 is the stats header, so tapping it must open no show.
		tapRow(list, 0);
		assertFalse(top() instanceof EventDetailsPage);
	}

	private String description(int position) {
		// The bar after each description lets the three be compared as one string while still
		// showing where each ends.
		return ((TextView) row(list, position).findViewById(R.id.txtvw_description)).getText() + "|";
	}

	@Test
	public void theInboxMarksUnreadMessagesAndAThreadTakesAReply() {
		Store store = BackstageServer.store();
		// Marked read and dated an hour before bob's message 451, so it lists second and shows no
		// unread mark, while bob's unread message is first.
		messageFromCara(4L, "Lyon tickets are on sale", 3600000).read = true;
		openMyPage();

		segment(page, R.id.sgmvw_me_segments, 3);
		assertEquals(1 + 2 + 1, list.getCount());
		assertTrue(texts(row(list, 1)).matches("From\nbob\n.*\nYes! Meet at the entrance.\n.*"));
		assertTrue(row(list, 1).findViewById(R.id.imgvw_unread).isShown());
		assertTrue(texts(row(list, 2)).matches("From\ncara\n.*\nLyon tickets are on sale\n.*"));
		assertFalse(row(list, 2).findViewById(R.id.imgvw_unread).isShown());

		tapRow(list, 1);
		View thread = top();
		assertTrue(thread instanceof PrivateSparkDetailsPage);
		assertTrue(texts(thread).startsWith("Back\nFrom bob\nbob\n"));
		// Opening the thread marks message 451 read on the server.
		assertTrue(store.sparks.get(451L).read);
		post(thread, "At five then");
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		ListView replies = (ListView) thread.findViewById(R.id.vw_list);
		assertTrue(texts(row(replies, 1)).matches("ann\n.*\nAt five then\n"));
		// The reply becomes the first stored comment on message 451.
		assertEquals("At five then", store.sparks.get(451L).comments.get(0).text);
	}
}
