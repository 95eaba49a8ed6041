/*
 * Drives MediaActivity from the news gallery: each test logs in, taps a post page's open button
 * and builds the activity from the intent that tap started. Image posts load a thumbnail into the
 * WebView behind a loading dialog, and text posts show their text. Audio posts stream through
 * MediaPlayer. Video posts are downloaded to a local copy before the VideoView plays it, and that
 * copy is deleted when the screen is destroyed. Changes made to the server's store before login
 * set up the error cases.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.VideoView;

import com.galtavia.backstage.app.MediaActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class MediaActivityTest extends PostTabsTest {

	@Test
	public void openShowsAnImagePostsPictureAndATextPostsText() throws Exception {
		startLoggedIn("ann", "secret");
		Gallery news = gallery(page(0));
		MediaActivity image = open(select(news, 3));
		WebView web = (WebView) image.findViewById(R.id.vw_web);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://host.example/service1/api/mediathumb/320x470/406.jpg", url);
		// Opens the same address to check that the server answers it as a JPEG, not only that the
		// address is right.
		assertEquals("image/jpeg", new URL(url).openConnection().getContentType());
		Dialog loading = ShadowDialog.getLatestDialog();
		// Robolectric's WebView loads nothing, so the page-finished callback is called by hand.
		// The dialog captured just before must close when it runs.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertFalse(loading.isShowing());

		MediaActivity text = open(select(news, 0));
		assertEquals(View.VISIBLE, text.findViewById(R.id.vw_text).getVisibility());
		assertEquals("New songs in the works.", text(text.getWindow().getDecorView(), R.id.vw_text));
	}

	@Test
	public void anAudioPostPlaysAndAVideoPostIsFetchedThenPlayed() throws Exception {
		startLoggedIn("ann", "secret");
		Gallery news = gallery(page(0));
		// A one-element array lets the lambda hand out the shadow of the player that the activity
		// creates.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
		// Registers 2000 ms of audio with a 50 ms preparation delay. Idling the main looper 50 ms
		// below therefore completes prepare, which closes the dialog and starts playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/app1/files/403.wav"),
				new ShadowMediaPlayer.MediaInfo(2000, 50));
		MediaActivity audio = open(select(news, 6));
		Dialog preparing = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, audio.findViewById(R.id.vw_audio).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertFalse(preparing.isShowing());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

		VideoView video = (VideoView) open(select(news, 5)).findViewById(R.id.vw_video);
		// The download finishes after the screen is set up, so the test polls until the VideoView
		// has a path.
		waitUntil("video fetched", () -> shadowOf(video).getVideoPath() != null);
		byte[] fetched = Files.readAllBytes(new File(shadowOf(video).getVideoPath()).toPath());
		assertArrayEquals(standin.BackstageServer.store().files.get("404.mp4").bytes, fetched);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void anUnknownTypeOrAMissingVideoFileShowsItsError() {
		// The store is changed before login, so the app reads the altered post type and the
		// reduced file list.
		stored(406).mime = "image/png";
		standin.BackstageServer.store().files.remove("404.mp4");
		startLoggedIn("ann", "secret");
		Gallery news = gallery(page(0));
		open(select(news, 3));
		assertEquals("Unknown media type image/png", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		open(select(news, 5));
		// The error appears only after the failed download, and its message ends with the missing
		// file's path.
		waitUntil("the missing file's error", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith("/app1/files/404.mp4"));
	}

	@Test
	public void aFetchedVideosCopyGoesWithItsScreen() {
		startLoggedIn("ann", "secret");
		select(gallery(page(0)), 5).findViewById(R.id.btn_open).performClick();
		// The activity is built here rather than through open, so the controller stays at hand for
		// the pause, stop and destroy calls below.
		ActivityController<MediaActivity> screen = Robolectric.buildActivity(MediaActivity.class,
				shadowOf((Activity) app).getNextStartedActivity()).setup();
		VideoView video = (VideoView) screen.get().findViewById(R.id.vw_video);
		waitUntil("video fetched", () -> shadowOf(video).getVideoPath() != null);
		File copy = new File(shadowOf(video).getVideoPath());
		assertTrue(copy.exists());
		screen.pause().stop().destroy();
		assertFalse(copy.exists());
	}

	/** Taps a gallery page's open button and starts the media screen it asks for. */
	private MediaActivity open(View galleryPage) {
		galleryPage.findViewById(R.id.btn_open).performClick();
		Intent intent = shadowOf((Activity) app).getNextStartedActivity();
		// setup runs create, start and resume; settle then lets posted work finish before the
		// screen is inspected.
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
		settle();
		return media;
	}
}
