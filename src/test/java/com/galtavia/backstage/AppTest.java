/*
 * Base for tests that drive the Backstage activity with clicks, taps and typing. Before each test,
 * freshServer resets the server, clears caches and the in-flight request map, and routes every
 * AsyncTask through a counter. settle relies on that counter: it idles the main looper until no
 * task is running for several rounds in a row. The helpers find views in the newest dialog showing
 * them, else in the activity, and drive the host's location providers and geocoder.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.ItemFactory;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.BackstageServer;

/**
 * Drives the app from its start, as a user would, against the server stand-in: each test starts
 * from the seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<Backstage> controller;
	protected Backstage app;

	/** The app's AsyncTasks (HTTP calls, XML parsing) not yet finished. */
	private static final AtomicInteger running = new AtomicInteger();

	@Before
	public void freshServer() throws Exception {
		BackstageServer.reset();
		ItemFactory.clearCache();
		// No place means the geocoder returns an empty list.
		HostGeocoder.place = null;
		// A new process would start with no request in flight.
		Field inFlight = APIRequestManager.class.getDeclaredField("responseHandlers");
		inFlight.setAccessible(true);
		inFlight.set(null, null);
		// Counts the app's tasks, still run one at a time as AsyncTask.execute() runs them.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
	}

	/** Launches the app and lets it do what it does on its own. */
	protected Backstage start() {
		// setup takes the activity through create, start and resume before settling.
		controller = Robolectric.buildActivity(Backstage.class).setup();
		app = controller.get();
		settle();
		return app;
	}

	/** Starts the app, accepts the terms, logs in and answers the after-login questions with No and Not now. */
	protected Backstage startLoggedIn(String user, String password) {
		// Assumes start shows the terms, and that login is followed by the two questions answered
		// here.
		start();
		click(R.id.btn_tos_accept);
		logIn(user, password);
		click(R.id.btn_no);
		click(R.id.btn_not_now);
		return app;
	}

	/** Double-taps the login options screen and logs in with the user name and password. */
	protected void logIn(String user, String password) {
		doubleTap(find(R.id.dlg_login_options));
		type(R.id.txt_username, user);
		type(R.id.txt_password, password);
		click(R.id.btn_login);
		// Fails the test at once if the login did not take.
		assertTrue("logged in", Backstage.loginManager.isLoggedIn());
	}

	protected static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		// Each row is a down time, an event time and an action: down at t, up at t+50, down at
		// t+100, up at t+150, all at (20, 20). The second tap is 100 ms after the first, close
		// enough to count as a double tap.
		for (long[] e : new long[][] {{t, t, MotionEvent.ACTION_DOWN}, {t, t + 50, MotionEvent.ACTION_UP},
				{t + 100, t + 100, MotionEvent.ACTION_DOWN}, {t + 100, t + 150, MotionEvent.ACTION_UP}})
			view.dispatchTouchEvent(MotionEvent.obtain(e[0], e[1], (int) e[2], 20, 20, 0));
		settle();
	}

	/** The view with this id in the newest window showing it: a dialog, else the activity. */
	protected View find(int id) {
		View view = findOrNull(id);
		assertNotNull("view " + app.getResources().getResourceEntryName(id) + " on screen", view);
		return view;
	}

	protected View findOrNull(int id) {
		// Searches the newest dialog first and takes a view only if it is actually shown, so a
		// hidden view in a dialog does not hide the activity's view.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(i);
			if (dialog.isShowing() && dialog.findViewById(id) != null && dialog.findViewById(id).isShown())
				return dialog.findViewById(id);
		}
		// May return null when the activity has no such view.
		return app.findViewById(id);
	}

	protected void click(int id) {
		click(find(id));
	}

	protected static void click(View view) {
		// Fails the test instead of clicking a hidden or disabled view.
		assertTrue("clickable " + view, view.isShown() && view.isEnabled());
		view.performClick();
		settle();
	}

	protected void type(int id, String text) {
		((EditText) find(id)).setText(text);
	}

	protected String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	/** The dialogs now on screen, oldest first. */
	protected static List<Dialog> openDialogs() {
		List<Dialog> open = new java.util.ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				open.add(dialog);
		return open;
	}

	/** The host's location providers (GPS and network) switched on or off. */
	protected void gps(boolean on) {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** The host's GPS gets a fix at this position. */
	protected void gpsFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// A 20 m accuracy and the current time give the app a fresh, precise fix.
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations()).simulateLocation(fix);
		settle();
	}

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The host's geocoder (named in @Config(shadows) where a test needs it): every position is in the test's place. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		public static Address place;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Every position gives the same place, or an empty list when none is set.
			return place == null ? Collections.<Address>emptyList() : Collections.singletonList(place);
		}
	}

	/** Runs the main looper until the app's background work (HTTP calls, parsing) is done. */
	protected static void settle() {
		int quiet = 0;
		// Stops after three quiet rounds in a row, each with no task counted and the main looper
		// idle, or after 3000 rounds of about 10 ms each. A task that posts its result resets the
		// count, so that result is run before settle returns.
		for (int i = 0; i < 3000 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			sleep();
		}
	}

	protected static void waitUntil(String what, BooleanSupplier condition) {
		// Gives up after 1000 rounds, about 10 s, and the final assert then reports what was
		// awaited.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
