/*
 * Tests the music player on the new-post screen against Device's MediaStore and ShadowMediaPlayer.
 * Each test fills the MediaStore before login, then openPlayer creates MusicPlayerService,
 * registers its binder and opens the screen, which binds to it. Robolectric only records
 * startService calls, so deliverStart passes the last recorded intent to onStartCommand by hand
 * after every action that should start playback. The service and screen fields are set by
 * openPlayer and read by the other helpers.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavia.backstage.app.NewPostAndMusicActivity;
import com.galtavia.backstage.service.MusicPlayerService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The local music player on the new-post screen: the device's songs by the band, played through MusicPlayerService. */
public class MusicPlayerTest extends AppTest {

	private MusicPlayerService service;
	private NewPostAndMusicActivity screen;

	@Test
	public void aChosenSongPlaysPausesAndCountsDownItsTime() {
		Device.installMediaStore();
		Device.addSong("Night Train", "Night Trains", "Evanescence", "a.mp3");
		Device.addSong("Home Light", "Night Trains", "Evanescence", "b.mp3");
		Device.addSong("Someone Else's Song", "Night Trains", "Another Band", "c.mp3");
		startLoggedIn("ann", "secret");
		openPlayer();

		ListView tracks = trackList();
		// Three songs are on the device but only two are by the band, so the list holds two rows.
		assertEquals(2, tracks.getCount());
		// The test does not fix the list's order, so the row is picked by its title.
		int chosen = title(tracks, 0).equals("Home Light") ? 0 : 1;
		tracks.performItemClick(tracks.getChildAt(chosen), chosen, 0);
		deliverStart();
		assertEquals("Now playing", shown(R.id.txtvw_status));
		assertEquals("Home Light", shown(R.id.txtvw_trackname));
		// 3:20 is the 200000 ms that addSong gives every song.
		assertEquals("3:20", shown(R.id.txtvw_time_remaining));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds of main-looper time move the countdown from 3:20 to 3:17.
		assertEquals("3:17", shown(R.id.txtvw_time_remaining));
		click(screen.findViewById(R.id.btn_audio_stop_play));
		assertEquals("Paused", shown(R.id.txtvw_status));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// While playback is paused, the countdown stays at 3:17.
		assertEquals("3:17", shown(R.id.txtvw_time_remaining));
		click(screen.findViewById(R.id.btn_audio_stop_play));
		assertEquals("Now playing", shown(R.id.txtvw_status));
	}

	@Test
	public void withoutTheBandsSongsTheListSaysSoAndAFileThePlayerCannotReadShowsWhy() {
		Device.installMediaStore();
		Device.addSong("Someone Else's Song", "Other Record", "Another Band", "c.mp3");
		startLoggedIn("ann", "secret");
		openPlayer();
		click(screen.findViewById(R.id.btn_audio_stop_play));
		// With no song by the band, the play button shows this alert instead of an empty track
		// list.
		assertEquals(app.getString(R.string.No_tracks_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (Dialog open : openDialogs())
			assertTrue("no empty track list on screen", !(open instanceof com.galtavia.backstage.ui.MusicSelectionDialog));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(screen.findViewById(R.id.btn_close));
		// Creates a zero-byte file; addException below makes the player throw when it is given
		// this path.
		String broken = Device.file("broken.mp3", new byte[0]).getPath();
		Device.addSong("Night Train", "Night Trains", "Evanescence", "broken.mp3");
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("Cannot read broken.mp3"));
		controller.pause().resume();
		settle();
		openPlayer();
		ListView tracks = trackList();
		tracks.performItemClick(tracks.getChildAt(0), 0, 0);
		deliverStart();
		// The exception's message is shown as the player's status.
		assertEquals("Cannot read broken.mp3", shown(R.id.txtvw_status));
	}

	@Test
	public void playRequestsCloseTheirMediaStoreRowAndStopOrTheTracksEndQuietsThePlayer() throws Exception {
		Device.installMediaStore();
		Device.addSong("Night Train", "Night Trains", "Evanescence", "a.mp3");
		startLoggedIn("ann", "secret");
		openPlayer();
		ListView tracks = trackList();
		tracks.performItemClick(tracks.getChildAt(0), 0, 0);
		deliverStart();
		// Delivering the same PLAY intent twice looks up its media row twice, giving two row
		// cursors, and both must be closed.
		deliverStart();
		assertEquals(2, Device.rowCursors.size());
		for (Cursor row : Device.rowCursors)
			assertTrue(row.isClosed());

		// A PLAY command with no song in the intent leaves the service idle and clears the status
		// text.
		service.onStartCommand(new Intent(app, MusicPlayerService.class).putExtra(MusicPlayerService.COMMAND,
				MusicPlayerService.Command.PLAY.ordinal()), 0, 2);
		settle();
		assertEquals(MusicPlayerService.Status.IDLE, service.getStatus());
		assertEquals("", shown(R.id.txtvw_status));

		deliverStart();
		// 201 s is just past the 200 s song, so the track ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
		settle();
		assertEquals(MusicPlayerService.Status.IDLE, service.getStatus());
		// Reads private fields by name, so renaming progressTimer or playerPositionUpdater in the
		// service breaks this test. No pending position update means the countdown stopped when
		// the track ended.
		Field timer = MusicPlayerService.class.getDeclaredField("progressTimer");
		timer.setAccessible(true);
		Field updater = MusicPlayerService.class.getDeclaredField("playerPositionUpdater");
		updater.setAccessible(true);
		assertFalse(((Handler) timer.get(service)).hasCallbacks((Runnable) updater.get(service)));
	}

	/** Opens the new-post screen from the toolbar; its player binds to the service as on a device. */
	private void openPlayer() {
		// Must run before the screen is built, so that its bindService call receives this
		// service's binder.
		service = Device.playerService();
		click(R.id.btn_post_and_music);
		screen = Robolectric.buildActivity(NewPostAndMusicActivity.class, shadowOf((Activity) app).getNextStartedActivity()).setup().get();
		settle();
	}

	/** Taps the track list button and returns the list it shows. */
	private ListView trackList() {
		click(screen.findViewById(R.id.btn_trackinfo));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The track list dialog's content view holds the ListView as its first child.
		return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Hands the PLAY command the view sent to the service, as the system does with startService. */
	private void deliverStart() {
		settle();
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		// The newest started-service intent is the one the last tap sent, and its component must
		// be the player service.
		Intent play = started.get(started.size() - 1);
		assertEquals(MusicPlayerService.class.getName(), play.getComponent().getClassName());
		service.onStartCommand(play, 0, 1);
		settle();
	}

	private static String title(ListView tracks, int row) {
		return ((TextView) tracks.getChildAt(row).findViewById(R.id.txtvw_title)).getText().toString();
	}

	private String shown(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
