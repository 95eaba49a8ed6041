/*
 * Covers the Members tab, which is tab 3. A segment control switches between the paged list of all
 * members and a list of rankings, whose title and order change with the toolbar's right arrow.
 * Tapping a row opens that user's profile page. The tests compare visible row text with the
 * server's store, and they change that store (adding a session, recording a profile view) to check
 * that the app shows the server's results. membersSegment logs in and must be called first,
 * because it also sets the members field that the other helpers read.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavia.backstage.ui.pages.EventDetailsPage;
import com.galtavia.backstage.ui.pages.SparkDetailsPage;
import com.galtavia.backstage.ui.pages.UserDetailsPage;

import org.junit.Test;

import standin.BackstageServer;
import standin.Store;

/** The Members tab's lists of all members and rankings, and other users' profiles. */
public class MembersTabTest extends PageTest {

	private View members;

	private ListView membersSegment(int i) {
		startLoggedIn("ann", "secret");
		members = tab(3);
		segment(members.findViewById(R.id.vw_toolbar), R.id.sgmvw_control, i);
		// Segment 1 shows the all-members list; any other index shows the custom list used for
		// rankings.
		return (ListView) members.findViewById(i == 1 ? R.id.lstvw_all : R.id.lstvw_custom);
	}

	/** The user names in the list's rows, header and footer left out. */
	private static String names(ListView list) {
		StringBuilder b = new StringBuilder();
		// Positions below getHeaderViewsCount are header rows and the last getFooterViewsCount
		// positions are footers, so only member rows are read.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			b.append(((TextView) row(list, i).findViewById(R.id.txtvw_username)).getText()).append(' ');
		return b.toString().trim();
	}

	private View open(ListView list, int position) {
		tapRow(list, position);
		// Fails at once if the tap opened anything other than a profile page.
		assertTrue(top() instanceof UserDetailsPage);
		return top();
	}

	@Test
	public void allMembersArePagedAndTheSearchNarrowsThemByName() {
		ListView all = membersSegment(1);
		assertEquals("lena mark theo ann bob cara dan", names(all));
		// The first page holds seven members; reaching the end of the list loads the eighth.
		scrollToEnd(all);
		assertEquals("lena mark theo ann bob cara dan eve", names(all));

		((EditText) members.findViewById(R.id.txtvw_search)).setText("AN");
		click(members.findViewById(R.id.btn_search));
		frame();
		// The upper-case query matches lower-case names, so the search ignores case.
		assertEquals("ann dan", names(all));
		// Position 2 is the second member because the header sits at position 0.
		assertTrue(texts(open(all, 2)).contains("dan\n45 years, from Austin\n"));
	}

	@Test
	public void aProfileLeftOpenAtLogoutClosesAndTheTabShowsAgainAfterTheNextLogin() {
		// Position 5 is the fifth member row after the header. The logout menu item is clicked
		// while that profile is still open.
		open(membersSegment(1), 5);
		shadowOf((Activity) app).clickMenuItem(R.id.menu_logout);
		settle();
		logIn("dan", "danpass");
		click(R.id.btn_not_now);
		View page = tab(3);
		// After the next login the tab shows the logged-in user's own profile, with its edit
		// button, not the page left open before logout.
		assertTrue(page.isShown());
		assertTrue(texts(page).contains("Edit profile\ndan\n45 years, from Austin\n"));
	}

	private void nextRanking() {
		toTop(members);
		click(members.findViewById(R.id.btn_navright));
		frame();
	}

	@Test
	public void rankingsAreOrderedAsTheServerComputesThem() {
		Store store = BackstageServer.store();
		// A session for user 6 makes the server count that user as online, so the Online list has
		// two entries.
		store.sessions.put("cara's phone", store.users.get(6L));
		ListView ranked = membersSegment(2);
		TextView title = (TextView) members.findViewById(R.id.txtvw_navheader);
		assertEquals("Online members", title.getText().toString());
		assertEquals("ann cara", names(ranked));
		open(ranked, 2);
		click(top().findViewById(R.id.btn_left_button));
		// Opening a profile and going back records one view on the server, which puts that user
		// first in the next ranking.
		assertEquals(1, store.users.get(6L).profileViews);

		nextRanking();
		assertEquals("Most viewed members", title.getText().toString());
		assertEquals("cara lena mark theo ann bob dan", names(ranked));
		nextRanking();
		// This ranking's title is not checked. The test checks only its order and that offline
		// rows lack the online label.
		assertEquals("lena mark theo ann bob cara dan", names(ranked));
		assertTrue("offline lena shows no online text", !texts(row(ranked, ranked.getHeaderViewsCount())).contains("Online"));
		nextRanking();
		assertEquals("Most commented members", title.getText().toString());
		assertEquals("ann lena bob mark theo cara dan", names(ranked));
		nextRanking();
		assertEquals("Newest members", title.getText().toString());
		assertEquals("ann bob cara dan lena eve mark", names(ranked));
	}

	@Test
	public void anotherUsersProfileShowsCommentsActivitiesAndEvents() {
		View bob = open(membersSegment(1), 5);
		ListView list = (ListView) bob.findViewById(R.id.vw_list);
		assertTrue(texts(row(list, 0)).contains("bob\n31 years, from Oslo\n"));
		assertTrue(texts(row(list, 1)).matches("ann\n.*\nThanks for the photos!\n"));

		segment(bob, R.id.sgmvw_me_segments, 1);
		// One header row, five activity rows and one footer row.
		assertEquals(1 + 5 + 1, list.getCount());
		assertTrue(texts(row(list, 1)).matches("commented on ann's profile\n.*\nGreat to meet you at the winter show!\n"));
		assertTrue(texts(row(list, 2)).matches("posted a new image to The Band HQ\n.*\nMy ticket arrived\n"));
		assertTrue(texts(row(list, 3)).matches("commented on ann's post\n.*\nMe!\n"));
		// An activity about a post opens that post's page, while a comment on a profile opens that
		// profile.
		tapRow(list, 2);
		assertTrue(top() instanceof SparkDetailsPage);
		assertTrue(texts(top()).contains("My ticket arrived"));
		click(top().findViewById(R.id.btn_left_button));
		tapRow(list, 1);
		assertTrue(texts(top()).contains("ann\n27 years, from Berlin\n"));
		click(top().findViewById(R.id.btn_left_button));

		segment(bob, R.id.sgmvw_me_segments, 2);
		// Row 0 of the events segment is a summary, and the events follow from row 1.
		assertTrue(texts(row(list, 0)).contains("Attended 3 events, 0 check-ins"));
		assertTrue(texts(row(list, 3)).contains("Club Night: Oslo"));
		tapRow(list, 2);
		assertTrue(top() instanceof EventDetailsPage);
		assertTrue(texts(top()).contains("Spring Tour: Oslo"));
	}

	@Test
	public void aBandMembersProfileHasItsOwnSegments() {
		View mark = open(membersSegment(1), 2);
		// A band member's header row has its own segment buttons, checked here by their labels.
		assertTrue(texts(row((ListView) mark.findViewById(R.id.vw_list), 0)).contains("Comments\nActivities\nSend\n"));
		segment(mark, R.id.sgmvw_me_segments, 1);
		ListView list = (ListView) mark.findViewById(R.id.vw_list);
		assertEquals(1 + 3 + 1, list.getCount());
		assertTrue(texts(row(list, 1)).matches("posted a new audioclip to The Band HQ\n.*\nA riff idea for the next record\n"));
	}
}
