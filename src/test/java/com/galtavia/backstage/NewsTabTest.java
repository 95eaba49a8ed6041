/*
 * Checks the News tab's two areas against BackstageServer data. One is the latest-posts gallery,
 * which a guest sees replaced by a guest view. The other is the custom lists reached through the
 * segment control. Helpers from PostTabsTest add comments, read item ids from adapters, select
 * gallery pages and scroll lists, and each test starts the app itself, logging in where the
 * content needs a user.
 */
package com.galtavia.backstage;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galtavia.backstage.ui.pages.SparkDetailsPage;

import org.junit.Test;

public class NewsTabTest extends PostTabsTest {

	@Test
	public void guestsSeeTheGuestViewThenTheBandsPostsPageInWithTheirComments() {
		// Added before start, so the gallery's first load already gives post 407 these nine
		// comments.
		commentMany(407, 9);
		start();
		click(R.id.btn_tos_accept);
		View news = app.getTabHost().getTabContentView().getChildAt(0);
		ViewAnimator area = (ViewAnimator) news.findViewById(R.id.vw_latest_and_custom_area);
		assertEquals(R.id.vw_subview_guest, area.getCurrentView().getId());
		logIn("ann", "secret");
		click(R.id.btn_no);
		click(R.id.btn_not_now);
		// Logging in swaps the guest view for the latest area inside the same animator.
		assertEquals(R.id.vw_subview_latest, area.getCurrentView().getId());

		Gallery gallery = gallery(news);
		// The gallery loads seven posts at first, newest first, while its counter already shows
		// all nine.
		assertEquals(asList(409L, 408L, 407L, 406L, 405L, 404L, 403L), items(gallery.getAdapter()));
		View first = gallery.getSelectedView();
		assertEquals("1 / 9", text(first, R.id.txtvw_pagecounter));
		assertEquals("New songs in the works.", text(first, R.id.txtvw_description));
		assertEquals("lena", text(first, R.id.txtvw_username));
		assertEquals(asList("Can't wait!"), comments(first));

		// Selecting page 7 makes the gallery load the last two posts, 402 and 401.
		select(gallery, 7);
		assertEquals(asList(409L, 408L, 407L, 406L, 405L, 404L, 403L, 402L, 401L), items(gallery.getAdapter()));
		View welcome = select(gallery, 8);
		assertEquals("9 / 9", text(welcome, R.id.txtvw_pagecounter));
		assertEquals("3 COMMENTS", text(welcome, R.id.txtvw_comments_header));
		assertEquals(asList("Hello from Milan.", "Finally!", "So happy this exists!"), comments(welcome));

		View thanks = select(gallery, 2);
		// Post 407, page 2, shows seven comments until its list is scrolled, which loads the rest,
		// so item 8 is "Comment 9".
		assertEquals(7, comments(thanks).size());
		scrollToEnd((ListView) thanks.findViewById(R.id.lstvw_content));
		assertEquals("Comment 9", comments(thanks).get(8));
	}

	@Test
	public void customListsFollowTheServersCountsAndASearchHitOpensItsPost() {
		startLoggedIn("ann", "secret");
		View news = page(0);
		click(((ViewGroup) news.findViewById(R.id.sgmvw_control)).getChildAt(1));
		ListView list = (ListView) news.findViewById(R.id.vw_custom_content);
		assertEquals("All Material", text(news, R.id.txtvw_navheader));
		scrollToEnd(list);
		// Scrolling loads the rest of All Material, giving all nine posts newest first.
		assertEquals(asList(409L, 408L, 407L, 406L, 405L, 404L, 403L, 402L, 401L), items(list.getAdapter()));

		click(news.findViewById(R.id.btn_navright));
		assertEquals("Most Commented", text(news, R.id.txtvw_navheader));
		// The order follows the server's counts, not the ids. The next list's header is not
		// checked.
		assertEquals(asList(401L, 405L, 409L, 402L, 408L, 407L, 406L), items(list.getAdapter()));
		click(news.findViewById(R.id.btn_navright));
		assertEquals(asList(405L, 401L, 409L, 402L, 403L, 408L, 407L), items(list.getAdapter()));
		click(news.findViewById(R.id.btn_navright));
		assertEquals("Most Viewed", text(news, R.id.txtvw_navheader));
		assertEquals(asList(405L, 401L, 404L, 402L, 403L, 406L, 407L), items(list.getAdapter()));

		// A fourth press reaches the list with the search box.
		click(news.findViewById(R.id.btn_navright));
		((TextView) news.findViewById(R.id.txtvw_search)).setText("oslo");
		click(news.findViewById(R.id.btn_search));
		assertEquals(asList(406L), items(list.getAdapter()));
		tap(list, 0);
		SparkDetailsPage details = (SparkDetailsPage) top(news);
		assertEquals("Backstage in Oslo", text(details, R.id.txtvw_description));
		// After the post is opened, the stored view count reads 13.
		assertEquals(13, stored(406).viewCount);
	}

	@Test
	public void aSearchSentWhileTheLastOneRunsShowsOnlyItsOwnHits() {
		startLoggedIn("ann", "secret");
		View news = page(0);
		click(((ViewGroup) news.findViewById(R.id.sgmvw_control)).getChildAt(1));
		for (int i = 0; i < 4; i++)
			click(news.findViewById(R.id.btn_navright));
		((TextView) news.findViewById(R.id.txtvw_search)).setText("oslo");
		// Uses performClick instead of click, so the Oslo search is still running when the piano
		// search is sent. Only the piano hit, 403, may show, not Oslo's 406.
		news.findViewById(R.id.btn_search).performClick();
		((TextView) news.findViewById(R.id.txtvw_search)).setText("piano");
		click(news.findViewById(R.id.btn_search));
		assertEquals(asList(403L), items(((ListView) news.findViewById(R.id.vw_custom_content)).getAdapter()));
	}
}
