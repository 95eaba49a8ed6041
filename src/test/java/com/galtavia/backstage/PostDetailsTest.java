/*
 * Drives the post details flows end to end against BackstageServer's store. It covers commenting
 * from a News gallery item and from a Wall post's thread, opening a post from a notification with
 * a thread paged in by scrolling, rating with thumbs, reporting abuse, and the error paths when a
 * post is removed from the store. Each test logs in, reaches a page through the PostTabsTest
 * helpers, acts on views, and then checks both the screen and the stored post. Where a progress
 * dialog is checked, the button is pressed with performClick and settle() runs only after the
 * check.
 */
package com.galtavia.backstage;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavia.backstage.ui.pages.SparkDetailsPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackstageServer;
import standin.Store;

/** Comments, ratings, reports and the post details page. */
public class PostDetailsTest extends PostTabsTest {

	@Test
	public void aCommentFromTheNewsGalleryIsPostedListedAndCountedButAnEmptyOneIsNot() {
		startLoggedIn("ann", "secret");
		View oslo = select(gallery(page(0)), 3);
		View field = oslo.findViewById(R.id.txtvw_post_comment);
		long t = SystemClock.uptimeMillis();
		// A finger lift on the comment field, not a click, opens the separate comment entry dialog
		// that is read next.
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		Dialog entry = ShadowDialog.getLatestDialog();
		((TextView) entry.findViewById(R.id.txtvw_comment_entry)).setText("   ");
		click(entry.findViewById(R.id.btn_send));
		// A blank comment is refused before any request: the dialog stays open and the stored post
		// keeps zero comments.
		assertTrue(entry.isShowing());
		assertEquals(0, stored(406).comments.size());

		((TextView) entry.findViewById(R.id.txtvw_comment_entry)).setText(" Great news ");
		entry.findViewById(R.id.btn_send).performClick();
		assertEquals("Posting comment...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		settle();
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		assertFalse(entry.isShowing());
		// The stored text has its outer spaces trimmed, and the page's header and list both update
		// to one comment.
		assertEquals("Great news", stored(406).comments.get(0).text);
		assertEquals("1 COMMENT", text(oslo, R.id.txtvw_comments_header));
		assertEquals(asList("Great news"), comments(oslo));
	}

	@Test
	public void theWallsCommentsButtonOpensTheThreadCountsAViewAndTakesAComment() {
		startLoggedIn("ann", "secret");
		View wall = page(2);
		Gallery gallery = gallery(wall);
		click(select(gallery, 5).findViewById(R.id.btn_comments));
		SparkDetailsPage details = (SparkDetailsPage) top(wall);
		// Opening the thread counts a view: the Wall shows 14 views for this post, so the store
		// now holds 15.
		assertEquals(15, stored(420).viewCount);
		assertEquals("Who else is going to the Berlin show?", text(details, R.id.txtvw_description));
		ListView thread = (ListView) details.findViewById(R.id.vw_list);
		// The thread lists comments newest first, as the new comment landing at index 0 later
		// shows.
		assertEquals(asList("Next time.", "I'll be in Lyon instead.", "Me!"), items(thread.getAdapter()));

		((TextView) details.findViewById(R.id.txtvw_post_comment)).setText("  ");
		click(details.findViewById(R.id.btn_send));
		// The store still holds three comments, so a blank field sends nothing from the details
		// page either.
		assertEquals(3, stored(420).comments.size());
		((TextView) details.findViewById(R.id.txtvw_post_comment)).setText("Count me in");
		details.findViewById(R.id.btn_send).performClick();
		assertEquals("Posting comment...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		settle();
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(details, R.id.txtvw_post_comment));
		assertEquals(asList("Count me in", "Next time.", "I'll be in Lyon instead.", "Me!"), items(thread.getAdapter()));

		click(details.findViewById(R.id.btn_left_button));
		// Going back shows the gallery item with the new total, 3 + 1 = 4.
		assertEquals("4 comments", text(select(gallery, 5), R.id.btn_comments));
	}

	@Test
	public void aNotificationOpensItsPostByIdWithAPagedThread() {
		// Eight extra stored comments make the thread longer than its first page.
		commentMany(425, 8);
		startLoggedIn("ann", "secret");
		View members = page(3);
		click(((ViewGroup) members.findViewById(R.id.sgmvw_me_segments)).getChildAt(1));
		// Segment 1 of the members tab lists notifications, and tapping row 1 opens the post it
		// names, 425.
		tap((ListView) members.findViewById(R.id.lstvw_me), 1);

		SparkDetailsPage details = (SparkDetailsPage) top(members);
		assertEquals("Poster from the winter show", text(details, R.id.txtvw_description));
		// The Wall shows 4 views for post 425, and opening it from the notification adds one.
		assertEquals(5, stored(425).viewCount);
		ListView thread = (ListView) details.findViewById(R.id.vw_list);
		// Seven comments come with the first page. After scrolling to the end all 9 are loaded:
		// the 8 added plus the post's earlier comment, which sorts last.
		assertEquals(7, items(thread.getAdapter()).size());
		scrollToEnd(thread);
		assertEquals(9, items(thread.getAdapter()).size());
		assertEquals("I want one!", items(thread.getAdapter()).get(8));
	}

	@Test
	public void thumbsRateOthersPostsWithTheServersNewAverageButNotOwnPosts() {
		startLoggedIn("ann", "secret");
		View sketch = select(gallery(page(0)), 6);
		assertEquals("2 ratings", text(sketch, R.id.txtvw_rating_count));
		assertEquals(0xffaaaaaa, ((TextView) sketch.findViewById(R.id.txtvw_rating_count)).getCurrentTextColor());
		// Two ratings averaging 3 light three fifths of the star strip.
		assertEquals(stars(3), starsShown(sketch));
		sketch.findViewById(R.id.btn_thumbs_down).performClick();
		assertEquals(app.getString(R.string.rating_item_dots), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		settle();
		// The store keeps the thumbs down as a rating of 1 from user 4, the logged-in account.
		assertEquals(1, (int) stored(403).ratings.get(BackstageServer.store().users.get(4L)));
		// The count stays at 2, while the stars follow the average in the server's answer, here 1.
		assertEquals("2 ratings", text(sketch, R.id.txtvw_rating_count));
		assertEquals(stars(1), starsShown(sketch));

		View wall = page(2);
		Gallery gallery = gallery(wall);
		// Post 425 at gallery position 0 belongs to the logged-in user. Its thumbs are therefore
		// INVISIBLE in the gallery and GONE on the details page.
		assertEquals(View.INVISIBLE, gallery.getSelectedView().findViewById(R.id.btn_thumbs_up).getVisibility());
		click(gallery.getSelectedView().findViewById(R.id.btn_comments));
		assertEquals(View.GONE, top(wall).findViewById(R.id.btn_thumbs_up).getVisibility());
		click(top(wall).findViewById(R.id.btn_left_button));
		click(select(gallery, 1).findViewById(R.id.btn_comments));
		View hello = top(wall);
		click(hello.findViewById(R.id.btn_thumbs_up));
		// A thumbs up on a post with no ratings gives one rating and a full five-star average.
		assertEquals("1 rating", text(hello, R.id.txtvw_rating_count));
		assertEquals(stars(5), starsShown(hello));
	}

	@Test
	public void aReportSendsItsReasonAndTheServerHoldsItAfterAFailureKeptTheText() {
		startLoggedIn("ann", "secret");
		View wall = page(2);
		click(select(gallery(wall), 4).findViewById(R.id.btn_comments));
		click(top(wall).findViewById(R.id.btn_report_abuse));
		Dialog report = ShadowDialog.getLatestDialog();
		((TextView) report.findViewById(R.id.txtvw_editor)).setText("Selling tickets");
		// Removing the post from the store makes the report request fail, and the dialog must stay
		// open with its typed reason.
		Store.Spark ticket = BackstageServer.store().sparks.remove(421L);
		click(report.findViewById(R.id.btn_right_button));
		assertEquals("No such post", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(report.isShowing());

		BackstageServer.store().sparks.put(421L, ticket);
		report.findViewById(R.id.btn_right_button).performClick();
		assertEquals("Sending report...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		settle();
		assertEquals("Reported", ShadowToast.getTextOfLatestToast());
		assertFalse(report.isShowing());
		Store.Report held = BackstageServer.store().reports.get(0);
		// The held report links the post id, the reporter's name and the reason.
		assertEquals(asList(421L, "ann", "Selling tickets"), asList(held.spark.id, held.by.name, held.reason));
	}

	/** The width of the lit stars for an average rating, as RatingView crops them. */
	private int stars(float average) {
		// Worked number: with a strip 100 px wide, an average of 3 gives 100 * 3 / 5 = 60 px.
		return (int) (BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_stars_on_metal).getWidth() * average / 5.);
	}

	private static int starsShown(View root) {
		ImageView stars = (ImageView) root.findViewById(R.id.imgvw_stars_on);
		// Hidden stars count as width 0, so an unrated post compares equal to stars(0).
		return stars.getVisibility() == View.VISIBLE ? ((BitmapDrawable) stars.getDrawable()).getBitmap().getWidth() : 0;
	}

	@Test
	public void aThreadAtItsEndTwiceWhileAPageLoadsGetsThatPageOnce() {
		commentMany(425, 8);
		startLoggedIn("ann", "secret");
		View members = page(3);
		click(((ViewGroup) members.findViewById(R.id.sgmvw_me_segments)).getChildAt(1));
		tap((ListView) members.findViewById(R.id.lstvw_me), 1);
		ListView thread = (ListView) top(members).findViewById(R.id.vw_list);
		android.widget.AbsListView.OnScrollListener listener = shadowOf(thread).getOnScrollListener();
		int count = thread.getAdapter().getCount();
		// onScroll reports every row visible up to the last one, and then two idle states arrive
		// before settle() lets the page request answer. Getting 9 comments, not more, shows that
		// the second idle neither loaded nor added the page again.
		listener.onScroll(thread, 0, count, count);
		listener.onScrollStateChanged(thread, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		listener.onScrollStateChanged(thread, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals(9, items(thread.getAdapter()).size());
	}

	@Test
	public void aPostGoneFromTheServerShowsTheErrorAndItsEmptyThreadStaysOpen() {
		startLoggedIn("ann", "secret");
		View members = page(3);
		click(((ViewGroup) members.findViewById(R.id.sgmvw_me_segments)).getChildAt(1));
		// The post is removed before the notification is tapped, so loading its details fails.
		BackstageServer.store().sparks.remove(425L);
		tap((ListView) members.findViewById(R.id.lstvw_me), 1);
		assertEquals("No such post", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ListView thread = (ListView) top(members).findViewById(R.id.vw_list);
		scrollToEnd(thread);
		// Scrolling the empty thread to its end must neither crash nor close the details page.
		assertTrue(top(members) instanceof SparkDetailsPage);
	}
}
