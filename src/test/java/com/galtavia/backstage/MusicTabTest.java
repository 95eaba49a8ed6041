/*
 * Tests the Music tab, which is tab 4. Its view shows either an albums gallery or a songs gallery,
 * chosen by a segment control, and pushes album and song pages on top of them. Ownership on albums
 * and songs comes from the songs Device puts in the MediaStore before login, matched against the
 * server's track lists. Galleries and paging lists load further pages from the server when their
 * last item is selected or scrolled to. The helpers therefore settle the main looper after every
 * selection and fire the idle scroll state by hand. Tests read back both the views and the server
 * store to check that comments, ratings and lyric edits reached the server.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavia.backstage.ui.LoadFooter;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.pages.AlbumDetailsPage;
import com.galtavia.backstage.ui.pages.AlbumTrackDetailsPage;
import com.galtavia.backstage.ui.pages.UserDetailsPage;
import com.galtavia.backstage.ui.tabs.MusicTabPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackstageServer;
import standin.Store;

/** The Music tab: albums, songs, an album's page and a song's page, against the server stand-in. */
public class MusicTabTest extends AppTest {

	/**
	 * Set by showMusic; page and the tests' segment lookups read it.
	 */
	private MusicTabPage music;

	@Test
	public void albumsShowCoverRatingAndCommentsPageOnAndCountTheSongsOwned() {
		Device.installMediaStore();
		Device.addSong("Night Train", "Night Trains", "Evanescence", "a.mp3");
		Device.addSong("Home Light", "Night Trains", "Evanescence", "b.mp3");
		Device.addSong("Platform Nine", "Night Trains", "Another Band", "c.mp3");
		Device.addSong("Paper Lantern", "Paper Lanterns", "Evanescence", "d.mp3");
		Gallery albums = openMusic();

		View newest = albums.getSelectedView();
		assertEquals("Night Trains", text(newest, R.id.txtvw_name));
		assertEquals("0 comments", text(newest, R.id.txtvw_comments_count));
		// Two of the album's three tracks are on the device under the band. The third song added
		// to this album is under another artist, so it is not counted and later shows as one to
		// buy.
		assertEquals("You currently own 2/3 songs", text(newest, R.id.txtvw_songscount));
		// The cover bitmap is 200 px wide.
		assertEquals(200, ((BitmapDrawable) ((ImageView) newest.findViewById(R.id.imgbtn_album_cover)).getDrawable()).getBitmap().getWidth());
		// Four of five stars are lit, allowing 0.02 for bitmap rounding.
		assertEquals(4 / 5f, stars(newest), 0.02);

		View lanterns = select(albums, 5);
		assertEquals("Paper Lanterns", text(lanterns, R.id.txtvw_name));
		assertEquals("2 comments", text(lanterns, R.id.txtvw_comments_count));
		assertEquals("You currently own 1/2 songs", text(lanterns, R.id.txtvw_songscount));
		// Eight albums are on the first page.
		assertEquals(8, albums.getCount());

		select(albums, 7);
		// Selecting the last item, position 7, loads the next page, which adds one album.
		assertEquals(9, albums.getCount());
		assertEquals("Glass Rivers", text(albums.getSelectedView(), R.id.txtvw_name));
		View first = select(albums, 8);
		assertEquals("First Light", text(first, R.id.txtvw_name));
		assertEquals("You currently own 0/3 songs", text(first, R.id.txtvw_songscount));
		// This album shows no lit stars at all.
		assertEquals(View.INVISIBLE, select(albums, 6).findViewById(R.id.vw_rating).findViewById(R.id.imgvw_stars_on).getVisibility());
	}

	@Test
	public void songsByReleaseTellOwnedFromToBuyAndBuyOpensTheShopOrIsHiddenWithoutOne() {
		Device.installMediaStore();
		Device.addSong("Night Train", "Night Trains", "Evanescence", "a.mp3");
		openMusic();
		click(segment(music.findViewById(R.id.sgmvw_control), 1));
		// The user leaves and comes back: a new screen in the same process logs in again by itself.
		controller.pause().stop().destroy();
		start();
		showMusic();
		click(segment(music.findViewById(R.id.sgmvw_control), 1));
		Gallery songs = (Gallery) music.findViewById(R.id.vw_songs);

		View owned = songs.getSelectedView();
		assertEquals("Night Train", text(owned, R.id.txtvw_name));
		assertEquals("Night Trains", text(owned, R.id.txtvw_album_name));
		// The song on the device has no buy button.
		assertEquals(View.INVISIBLE, owned.findViewById(R.id.btn_buy).getVisibility());
		View toBuy = select(songs, 1);
		assertEquals("Platform Nine", text(toBuy, R.id.txtvw_name));
		assertTrue(toBuy.findViewById(R.id.btn_buy).isShown());
		assertEquals(R.drawable.bgr_coverflow_havent_song,
				shadowOf(((ImageView) toBuy.findViewById(R.id.imgbtn_album_cover)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.bgr_coverflow_owned_song,
				shadowOf(((ImageView) owned.findViewById(R.id.imgbtn_album_cover)).getDrawable()).getCreatedFromResId());

		click(toBuy.findViewById(R.id.btn_buy));
		Intent shop = shadowOf((Activity) app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		// The buy button opens the song's shop page through a view intent.
		assertEquals("http://host.example/shop/323", shop.getDataString());

		select(songs, 7);
		// Positions 7 and 14 are the last items of loaded pages. Each selection loads the next
		// page, so position 17 exists only after both.
		select(songs, 14);
		View lastFerry = select(songs, 17);
		assertEquals("Last Ferry", text(lastFerry, R.id.txtvw_name));
		// This song has no shop, so its buy button is hidden even though the song is not owned.
		assertEquals(View.INVISIBLE, lastFerry.findViewById(R.id.btn_buy).getVisibility());
		click(lastFerry.findViewById(R.id.btn_album_cover));
		assertEquals("Last Ferry", text(page(AlbumTrackDetailsPage.class).findViewById(R.id.vw_toolbar), R.id.txtvw_title));
	}

	@Test
	public void albumPageListsTracksPagesItsCommentsAndPostsOne() {
		Gallery albums = openMusic();
		click(select(albums, 5).findViewById(R.id.imgbtn_album_cover));
		AlbumDetailsPage album = page(AlbumDetailsPage.class);
		assertEquals("Quiet songs for late nights.", text(album, R.id.txtvw_description));
		PagingListView list = (PagingListView) album.findViewById(R.id.vw_list);
		// rows leaves out the header and the footer.
		assertEquals(2, rows(list));

		for (int i = 1; i <= 6; i++) {
			((TextView) album.findViewById(R.id.txtvw_post_comment)).setText("Lantern light " + i);
			click(album.findViewById(R.id.btn_send));
			assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		}
		// The server now holds the two seeded comments plus the six posted ones.
		assertEquals(8, BackstageServer.store().albums.get(204L).comments.size());
		assertEquals(7, rows(list));
		// The newest comment comes first: row 1 holds the last one posted, because row 0 is the
		// header.
		assertEquals("Lantern light 6", text(list.getChildAt(1), R.id.txtvw_description));
		// STAYHERE says more comments remain on the server, since seven rows show out of eight.
		assertEquals(LoadFooter.Status.STAYHERE, list.getFooterView().getStatus());
		scrollToEnd(list);
		assertEquals(8, rows(list));
		// After the last page loads, the footer reports DONE.
		assertEquals(LoadFooter.Status.DONE, list.getFooterView().getStatus());

		// Tapping a comment opens its author's profile; going back returns to the album page.
		list.performItemClick(list.getChildAt(1), 1, 0);
		settle();
		page(UserDetailsPage.class);
		app.onBackPressed();
		list.setSelection(0);
		settle();

		click(segment(album.findViewById(R.id.vw_content_segments), 1));
		assertEquals(2, rows(list));
		assertEquals("1. Paper Lantern", text(list.getChildAt(1), R.id.txtvw_track_name));
		assertEquals("2. Candle Hours", text(list.getChildAt(2), R.id.txtvw_track_name));
		// Row 2 is the second track, and tapping it opens that song's page.
		click(list.getChildAt(2));
		assertEquals("Candle Hours", text(page(AlbumTrackDetailsPage.class).findViewById(R.id.vw_toolbar), R.id.txtvw_title));
	}

	@Test
	public void songPagePostsACommentRatesWithStarsAndEditsTheLyrics() {
		Gallery albums = openMusic();
		click(albums.getSelectedView().findViewById(R.id.imgbtn_album_cover));
		AlbumDetailsPage album = page(AlbumDetailsPage.class);
		click(segment(album.findViewById(R.id.vw_content_segments), 1));
		click(((ListView) album.findViewById(R.id.vw_list)).getChildAt(1));
		AlbumTrackDetailsPage song = page(AlbumTrackDetailsPage.class);
		PagingListView comments = (PagingListView) song.findViewById(R.id.lstvw_album);
		int seeded = rows(comments);

		((TextView) song.findViewById(R.id.txtvw_post_comment)).setText("Best song on the record");
		click(song.findViewById(R.id.btn_send));
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		assertEquals(seeded + 1, rows(comments));
		assertEquals("Best song on the record", text(comments.getChildAt(1), R.id.txtvw_description));

		View stars = song.findViewById(R.id.vw_rating);
		int[] at = new int[2];
		stars.getLocationInWindow(at);
		// A tap on the screen at the right end of the second star.
		float x = at[0] + stars.findViewById(R.id.imgvw_stars_off).getWidth() * 2 / 5 - 2;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			stars.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, at[1] + 5, 0));
		settle();
		assertEquals("Item rated", ShadowToast.getTextOfLatestToast());
		// The rating is stored per user on the song; the new one is under user 4.
		assertEquals(Integer.valueOf(2), BackstageServer.store().songs.get(322L).ratings.get(BackstageServer.store().users.get(4L)));

		click(segment(comments.findViewById(R.id.sgmvw_me_segments), 1));
		TextView lyrics = (TextView) song.findViewById(R.id.txtvw_lyrics);
		assertTrue(lyrics.isShown());
		assertEquals("Night train, carry me home\npast every town I have known", lyrics.getText().toString());
		click(song.findViewById(R.id.btn_edit));
		type(R.id.txtvw_editor, "Night train, take me home");
		// The editor dialog's right toolbar button saves the lyrics.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.vw_toolbar).findViewById(R.id.btn_right_button));
		assertEquals("Song updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Night train, take me home", lyrics.getText().toString());
		assertEquals("Night train, take me home", BackstageServer.store().songs.get(322L).lyrics);
		// The server records who made the last lyric edit.
		assertEquals("ann", BackstageServer.store().songs.get(322L).lastEditedBy);

		app.onBackPressed();
		// Two back presses close the song page and then the album page, returning to the
		// galleries.
		app.onBackPressed();
		settle();
		click(segment(music.findViewById(R.id.sgmvw_control), 1));
		View nightTrain = ((Gallery) music.findViewById(R.id.vw_songs)).getSelectedView();
		assertEquals("Night Train", text(nightTrain, R.id.txtvw_name));
		// The average of the three ratings, the new 2 with the 5 and 3 already there, is 10/3 ≈
		// 3.33 stars, so about 0.67 of the bar is lit.
		assertEquals((2 + 5 + 3) / 3f / 5, stars(nightTrain), 0.02);
	}

	@Test
	public void theAlbumsPagingItemSelectedAgainWhileItsPageLoadsAddsThatPageOnce() {
		Gallery albums = openMusic();
		// The listener fires twice for position 7 before the main looper runs, so the second
		// selection arrives while the first page is still loading.
		albums.getOnItemSelectedListener().onItemSelected(albums, null, 7, 0);
		albums.getOnItemSelectedListener().onItemSelected(albums, null, 7, 0);
		settle();
		// Only one page is added: eight albums plus one.
		assertEquals(9, albums.getCount());
	}

	@Test
	public void aTrackRowSelectedWithTheKeysGivesItsSongsId() {
		Gallery albums = openMusic();
		click(albums.getSelectedView().findViewById(R.id.imgbtn_album_cover));
		AlbumDetailsPage album = page(AlbumDetailsPage.class);
		click(segment(album.findViewById(R.id.vw_content_segments), 1));
		ListView list = (ListView) album.findViewById(R.id.vw_list);
		// Selects the row by key rather than by tap. The row's item id must be the song's id, 322.
		list.setSelection(1);
		settle();
		assertEquals(322L, list.getSelectedItemId());
	}

	@Test
	public void aSongPagePagesItsCommentsFromTheStartAndKeepsEditedLyrics() {
		Store store = BackstageServer.store();
		// Six extra comments are seeded on the song before login, so the server returns them.
		for (int i = 1; i <= 6; i++) {
			Store.Comment comment = new Store.Comment();
			comment.id = 6000 + i;
			comment.text = "Shout " + i;
			comment.from = store.users.get(5L);
			store.songs.get(322L).comments.add(comment);
		}
		Gallery albums = openMusic();
		click(albums.getSelectedView().findViewById(R.id.imgbtn_album_cover));
		click(segment(page(AlbumDetailsPage.class).findViewById(R.id.vw_content_segments), 1));
		click(((ListView) page(AlbumDetailsPage.class).findViewById(R.id.vw_list)).getChildAt(1));
		AlbumTrackDetailsPage song = page(AlbumTrackDetailsPage.class);
		PagingListView comments = (PagingListView) song.findViewById(R.id.lstvw_album);
		assertEquals(7, rows(comments));
		scrollToEnd(comments);
		// The song's comments page too: scrolling to the end adds one more row.
		assertEquals(8, rows(comments));

		comments.setSelection(0);
		settle();
		click(segment(comments.findViewById(R.id.sgmvw_me_segments), 1));
		click(song.findViewById(R.id.btn_edit));
		type(R.id.txtvw_editor, "Night train, take me home");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.vw_toolbar).findViewById(R.id.btn_right_button));
		// Switches back to the comments segment. Posting a comment there must not bring back the
		// old lyrics.
		click(segment(song.findViewById(R.id.vw_lyrics).findViewById(R.id.sgmvw_me_segments), 0));
		((TextView) song.findViewById(R.id.txtvw_post_comment)).setText("New words");
		click(song.findViewById(R.id.btn_send));
		assertEquals("Night train, take me home", text(song, R.id.txtvw_lyrics));
		click(segment(comments.findViewById(R.id.sgmvw_me_segments), 1));
		click(song.findViewById(R.id.btn_edit));
		// When the editor opens again, it starts from the edited text.
		assertEquals("Night train, take me home", text(R.id.txtvw_editor));
	}

	/** Logs ann in, opens the Music tab and returns its albums. */
	private Gallery openMusic() {
		startLoggedIn("ann", "secret");
		return showMusic();
	}

	private Gallery showMusic() {
		app.getTabHost().setCurrentTab(4);
		settle();
		// The tab content's child 4 is the Music tab's page.
		music = (MusicTabPage) app.getTabHost().getTabContentView().getChildAt(4);
		return (Gallery) music.findViewById(R.id.vw_albums);
	}

	/** Flings the gallery to this item and returns its view once what selecting it loads is there. */
	private static View select(Gallery gallery, int position) {
		// setSelection fires the gallery's item-selected listener, and settle lets whatever that
		// loads arrive.
		gallery.setSelection(position);
		settle();
		return gallery.getSelectedView();
	}

	/** The page now shown in the Music tab, of this type. */
	private <T extends View> T page(Class<T> type) {
		// The page on top is the displayed child of the tab's view. The cast fails if another type
		// of page is shown.
		return type.cast(music.getChildAt(music.getDisplayedChild()));
	}

	/** A segment's button. */
	private static View segment(View control, int index) {
		// Each segment is a view with its own button child, and the tap must go to that button.
		return ((ViewGroup) control).getChildAt(index).findViewById(R.id.button);
	}

	private static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	/** How much of a rating's star bar is lit, 0 to 1. */
	private static float stars(View item) {
		ImageView lit = (ImageView) item.findViewById(R.id.vw_rating).findViewById(R.id.imgvw_stars_on);
		// Divides the lit width by the full lit-star bitmap width. For example, a lit bitmap 80 px
		// wide over a 100 px bar gives 0.8.
		return ((BitmapDrawable) lit.getDrawable()).getBitmap().getWidth()
				/ (float) ((BitmapDrawable) item.getResources().getDrawable(R.drawable.icon_stars_on_metal)).getBitmap().getWidth();
	}

	/** The list's rows between its header and its footer. */
	private static int rows(ListView list) {
		// Assumes exactly one header and one footer around the rows.
		return list.getAdapter().getCount() - 2;
	}

	/** Scrolls the list to its end and lets it come to rest, as a fling does. */
	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		settle();
		// setSelection alone reports no scroll state, so the idle state is sent to the list's
		// listener by hand. This is what makes the list load its next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}
}
