/*
 * Starts BackstageServer, launches the activity that the package's launch intent names under
 * Robolectric, and runs the main looper until it is idle. It then draws the activity's window and
 * each dialog still showing into PNG files. save lays out a view that has never been measured
 * before drawing it.
 */
package com.galtavia.backstage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on this machine: starts the server stand-in, launches the manifest's launcher
 * activity under Robolectric (the host here) and saves a PNG of each window on screen to target/.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// The server must be up before the activity starts, since the app may call it during
		// setup.
		standin.BackstageServer.ensureStarted();

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class is read from the package's launch intent, not named here.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup takes the activity through create, start and resume.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the work the activity posted while starting, so dialogs it opens are showing before
		// capture.
		shadowOf(Looper.getMainLooper()).idle();

		save(activity.getWindow().getDecorView(), "start-1-activity.png");
		// The activity is image 1, and dialogs are numbered from 2 in the order they were shown.
		int n = 1;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				save(dialog.getWindow().getDecorView(), "start-" + (++n) + "-dialog.png");
	}

	static void save(View view, String name) throws Exception {
		// Zero width means the view was never laid out. It is measured at the exact screen width
		// and at most the screen height.
		if (view.getWidth() == 0) {
			int width = view.getResources().getDisplayMetrics().widthPixels;
			int height = view.getResources().getDisplayMetrics().heightPixels;
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality 100 has no effect; the target directory must already
			// exist.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
