/*
 * Tests the post flow from start to finish: a tab's post button starts the chooser, a chooser
 * button starts the composer, and sending finishes both, so the tests must hand their results back
 * themselves. openChooser, chooserStarted and compose each build the next activity from the Intent
 * the previous one queued. They keep toChooser and toComposer so that returnResults can answer
 * them in order: composer to chooser, then chooser to the app. Each test then checks the post the
 * server stored and the item selected in the News or Wall gallery.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.galtavia.backstage.app.NewPostAndMusicActivity;
import com.galtavia.backstage.app.PostNewMessageActivity;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.data.SparkAudio;
import com.galtavia.backstage.data.SparkImage;
import com.galtavia.backstage.data.SparkVideo;
import com.galtavia.backstage.ui.tabs.NavigatableTabPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackstageServer;
import standin.Store;

/** New posts from the toolbar's post button, and private messages from a profile, through the composer. */
public class NewPostTest extends AppTest {

	/**
	 * The Intents that started the current chooser and composer. They are kept because
	 * receiveResult must be given the very Intent that the result answers.
	 */
	private Intent toChooser, toComposer;
	/**
	 * Built by chooserStarted. Both compose and returnResults use it, so openChooser, or
	 * chooserStarted after a profile button, must run first.
	 */
	private NewPostAndMusicActivity chooser;

	@Test
	public void aFansTextPostIsSentAndShownSelectedOnTheWall() {
		startLoggedIn("ann", "secret");
		openChooser();
		// The chooser opened from a toolbar shows the player. The one opened for a private message
		// does not, as a later test checks.
		assertTrue(chooser.findViewById(R.id.vw_musicplayer).isShown());
		send(compose(R.id.btn_write_message), "Hello from the front row");

		assertEquals("Message posted", ShadowToast.getTextOfLatestToast());
		// A fan's post switches the app to the Wall and selects the post in gallery 2.
		assertEquals("thewall", app.getTabHost().getCurrentTabTag());
		Store.Spark stored = newest();
		assertEquals("text", stored.type);
		assertEquals("ann", stored.from.name);
		assertFalse(stored.band);
		Spark shown = selected(2);
		assertEquals(stored.id, shown.getMediaId());
		assertEquals("Hello from the front row", shown.getDescription());
	}

	@Test
	public void aPostSharedOnFacebookGoesThereWithItsLink() {
		startLoggedIn("ann", "secret");
		openChooser();
		PostNewMessageActivity composer = compose(R.id.btn_write_message);
		// Ticking this box makes the send also post to the Facebook feed.
		click(composer.findViewById(R.id.cb_post_to_facebook));
		send(composer, "Shared with friends");

		assertEquals("Message posted", ShadowToast.getTextOfLatestToast());
		// Reads the latest feed entry, since the list may already hold earlier ones.
		Bundle shared = AsyncFacebookRunner.feed.get(AsyncFacebookRunner.feed.size() - 1);
		assertEquals("Shared with friends", shared.getString("message"));
		// The link ends with the stored post's id, so it leads back to this post.
		assertTrue(shared.getString("link").endsWith("sparkId=" + newest().id));
	}

	@Test
	@Config(shadows = AppTest.HostGeocoder.class)
	public void aModeratorsPhotoWithTheLocationOnGoesToTheNewsSelectedWithItsPlace() throws Exception {
		start();
		click(R.id.btn_tos_accept);
		logIn("lena", "lenapass");
		// Set before the fix so the place the geocoder returns for 59.9139, 10.7522 is Oslo,
		// Norway, which becomes gpsLocation.
		HostGeocoder.place = new Address(Locale.US);
		HostGeocoder.place.setLocality("Oslo");
		HostGeocoder.place.setCountryName("Norway");
		gps(true);
		// Answering yes turns location on for the post, and gpsFix then supplies the coordinates.
		click(R.id.btn_yes);
		gpsFix(59.9139, 10.7522);
		click(R.id.btn_not_now);

		// Installed before the pick so that pick can add a MediaStore row for the file.
		Device.installMediaStore();
		openChooser();
		PostNewMessageActivity composer = compose(R.id.btn_select_photo);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Encodes an actual 64 by 48 JPEG, so the picked file decodes as an image.
		ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		pick(composer, "image/*", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Device.file("stage.jpg", jpeg.toByteArray()));
		send(composer, "Soundcheck in Oslo");

		assertEquals("Message posted", ShadowToast.getTextOfLatestToast());
		// Lena's post is stored as a band post, so the app moves to News and selects the post in
		// gallery 0.
		assertEquals("news", app.getTabHost().getCurrentTabTag());
		Store.Spark stored = newest();
		assertTrue(stored.band);
		assertEquals("image", stored.type);
		assertEquals("Oslo, Norway", stored.gpsLocation);
		// Compared within 1e-6, since the latitude is a double.
		assertEquals(59.9139, stored.latitude, 1e-6);
		Spark shown = selected(0);
		assertTrue(shown instanceof SparkImage);
		assertEquals(stored.id, shown.getMediaId());
	}

	@Test
	public void aRecordedClipAndAPickedVideoAreUploadedWithTheirFiles() {
		Device.installMediaStore();
		startLoggedIn("ann", "secret");
		openChooser();
		PostNewMessageActivity composer = compose(R.id.btn_record_audio);
		// Starting a recording turns the second button into Stop, and stopping turns it into Play.
		click(composer.findViewById(R.id.btn_audio_rec));
		TextView stop = (TextView) composer.findViewById(R.id.btn_audio_stop_play);
		assertEquals(app.getString(R.string.Stop), stop.getText().toString());
		byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};
		// Written where the recorder's file lives, so the upload must send exactly these bytes,
		// which the store comparison below checks.
		Device.write(new File(Environment.getExternalStorageDirectory(), "backstageaudio.m4a"), clip);
		click(stop);
		assertEquals(app.getString(R.string.Play), stop.getText().toString());
		send(composer, "Humming the new one");

		Store.Spark audio = newest();
		assertEquals("audio", audio.type);
		assertArrayEquals(clip, BackstageServer.store().files.get(audio.file).bytes);
		// A fan's audio post also lands on the Wall.
		assertTrue(selected(2) instanceof SparkAudio);

		openChooser();
		composer = compose(R.id.btn_select_video);
		byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 1, 2, 3};
		pick(composer, "video/*", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Device.file("encore.mp4", video));
		send(composer, "The encore");

		Store.Spark stored = newest();
		assertEquals("video", stored.type);
		assertArrayEquals(video, BackstageServer.store().files.get(stored.file).bytes);
		Spark shown = selected(2);
		assertTrue(shown instanceof SparkVideo);
		assertEquals("The encore", shown.getDescription());
	}

	@Test
	public void aCancelledPickClosesTheComposerAndAClipNeverRecordedIsRefusedWithTheReason() {
		startLoggedIn("ann", "secret");
		int posts = BackstageServer.store().sparks.size();
		openChooser();
		PostNewMessageActivity composer = compose(R.id.btn_select_photo);
		// Answers the photo pick with RESULT_CANCELED and no data, as happens when the user backs
		// out of the gallery.
		shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		returnResults(composer);
		// No toast and no move to the Wall: the cancel closes both screens without posting.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("news", app.getTabHost().getCurrentTabTag());

		openChooser();
		composer = compose(R.id.btn_record_audio);
		((TextView) composer.findViewById(R.id.txtvw_editor)).setText("Nothing recorded");
		// Sending with no recording shows the reason in a dialog, leaves the composer open and
		// stores nothing.
		click(composer.findViewById(R.id.btn_right_button));
		assertEquals("No file was sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(composer.isFinishing());
		// The count was taken before both attempts, so any stored post would have raised it.
		assertEquals(posts, BackstageServer.store().sparks.size());
	}

	@Test
	public void aPrivateMessageFromAProfileGoesToThatUserAlone() {
		startLoggedIn("ann", "secret");
		app.getTabHost().setCurrentTab(3);
		settle();
		NavigatableTabPage members = (NavigatableTabPage) app.getTabHost().getTabContentView().getChildAt(3);
		// Child 1 of the segment control is the list of all members, which holds the search box.
		click(((ViewGroup) members.findViewById(R.id.sgmvw_control)).getChildAt(1).findViewById(R.id.button));
		View search = members.findViewById(R.id.vw_search);
		((TextView) search.findViewById(R.id.txtvw_search)).setText("bob");
		click(search.findViewById(R.id.btn_search));
		ListView found = (ListView) members.findViewById(R.id.lstvw_all);
		found.performItemClick(found.getChildAt(1), 1, 0);
		settle();
		// The profile opened from the list is the animator's displayed child, so its send button
		// is looked up there.
		click(members.getChildAt(members.getDisplayedChild()).findViewById(R.id.btn_send_message));

		chooserStarted();
		assertEquals("Private message to bob", ((TextView) chooser.findViewById(R.id.txtvw_message_to)).getText().toString());
		assertNull(chooser.findViewById(R.id.vw_musicplayer));
		send(compose(R.id.btn_write_message), "See you in Berlin");

		assertEquals("Message posted", ShadowToast.getTextOfLatestToast());
		assertEquals("members", app.getTabHost().getCurrentTabTag());
		Store.Spark stored = newest();
		assertEquals("See you in Berlin", stored.description);
		// The recipient must be the store's own user 5, bob, not a copy.
		assertSame(BackstageServer.store().users.get(5L), stored.to);
		assertFalse(stored.band);

		// Bob logs in after ann logs out, and the Members tab badge counts the one private message
		// he has not read.
		shadowOf((Activity) app).clickMenuItem(R.id.menu_logout);
		settle();
		logIn("bob", "bobpass");
		click(R.id.btn_not_now);
		assertEquals("1", ((TextView) app.getTabWidget().getChildAt(3).findViewById(R.id.badge)).getText().toString());
	}

	@Test
	public void deletingAPlayingClipStopsItAndClosingTheComposerEndsTheRecording() {
		startLoggedIn("ann", "secret");
		openChooser();
		click(chooser.findViewById(R.id.btn_record_audio));
		org.robolectric.android.controller.ActivityController<PostNewMessageActivity> screen =
				Robolectric.buildActivity(PostNewMessageActivity.class, shadowOf(chooser).getNextStartedActivity()).setup();
		View rec = screen.get().findViewById(R.id.btn_audio_rec);
		TextView stopPlay = (TextView) screen.get().findViewById(R.id.btn_audio_stop_play);
		TextView timer = (TextView) screen.get().findViewById(R.id.txtvw_timer);
		String clip = new File(Environment.getExternalStorageDirectory(), "backstageaudio.m4a").getAbsolutePath();
		// Gives the recorder's file a 5000 ms length so the shadow player can play it.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(clip),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
		click(rec);
		// The first click stops the recording and the second plays it.
		click(stopPlay);
		click(stopPlay);
		click(screen.get().findViewById(R.id.btn_audio_delete));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		click(rec);
		assertTrue(stopPlay.isShown());
		assertEquals(app.getString(R.string.Stop), stopPlay.getText().toString());

		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		screen.pause().stop().destroy();
		// Read only after destroy, so any later tick would be a recording that did not end.
		String recorded = timer.getText().toString();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(recorded, timer.getText().toString());
	}

	/** Taps a toolbar's post button and opens the chooser, its player bound to the service as on a device. */
	private void openChooser() {
		Device.playerService();
		click(app.getTabHost().getCurrentView().findViewById(R.id.btn_post_and_music));
		chooserStarted();
	}

	private void chooserStarted() {
		// Builds the chooser from the Intent the app queued and keeps that Intent for
		// returnResults.
		toChooser = shadowOf((Activity) app).getNextStartedActivity();
		chooser = Robolectric.buildActivity(NewPostAndMusicActivity.class, toChooser).setup().get();
	}

	/** Taps one of the chooser's buttons and returns the composer it opens. */
	private PostNewMessageActivity compose(int button) {
		click(chooser.findViewById(button));
		// Kept so returnResults can answer this exact Intent.
		toComposer = shadowOf(chooser).getNextStartedActivity();
		return Robolectric.buildActivity(PostNewMessageActivity.class, toComposer).setup().get();
	}

	/** Answers the composer's pick as the gallery does: a content Uri whose MediaStore row holds the file. */
	private static void pick(Activity composer, String type, Uri volume, File file) {
		Intent pick = shadowOf(composer).getNextStartedActivity();
		// Checks that the composer asked for content of the expected MIME type before answering
		// with the file's content Uri.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals(type, pick.getType());
		shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.addPicked(volume, file)));
	}

	/** Writes the text, taps Send, and hands the closed screens' results back. */
	private void send(PostNewMessageActivity composer, String text) {
		((TextView) composer.findViewById(R.id.txtvw_editor)).setText(text);
		click(composer.findViewById(R.id.btn_right_button));
		returnResults(composer);
	}

	/** Hands each closed screen's result to the one that opened it, as the system does. */
	private void returnResults(Activity composer) {
		// The test fails here if a screen stayed open, instead of passing on a result that screen
		// never set.
		assertTrue(composer.isFinishing());
		shadowOf(chooser).receiveResult(toComposer, shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
		assertTrue(chooser.isFinishing());
		shadowOf((Activity) app).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// Lets the app act on the chooser's result, such as switching tabs, before the asserts.
		settle();
	}

	/** The post the server stored last. */
	private static Store.Spark newest() {
		// Keeps the last value seen while walking the map, so it returns the newest post only
		// while store.sparks iterates in insertion order. It returns null when the store holds no
		// posts.
		Store.Spark last = null;
		for (Store.Spark s : BackstageServer.store().sparks.values())
			last = s;
		return last;
	}

	/** The post selected in a tab's gallery: 0 News, 2 Wall. */
	private Spark selected(int tab) {
		// The cast fails if the gallery's selected item is not a Spark.
		return (Spark) ((Gallery) app.getTabHost().getTabContentView().getChildAt(tab).findViewById(R.id.glrvw_newstab_contentview))
				.getSelectedItem();
	}
}
