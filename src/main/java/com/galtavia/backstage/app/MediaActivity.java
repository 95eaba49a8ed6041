/*
 * Displays one media item handed over in the launching intent: JPEG images load in a WebView,
 * video is first copied to a cache file on a background thread and then played in a VideoView,
 * audio streams through a MediaPlayer, and plain text from an extra is shown when the intent has
 * no data URI. onCreate passes the intent's URI and MIME type to startMedia, which picks the
 * branch. The audio and video branches both call createMediaPlayer, which fills the shared
 * mediaPlayer and progressDialog fields. The listener callbacks onPrepared, onError and onCancel
 * later dismiss that dialog or release that player, and onDestroy deletes any downloaded copy.
 */
package com.galtavia.backstage.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.ProgressHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MediaActivity extends Activity implements DialogInterface.OnCancelListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	/**
	 * Intent extra key read by startMedia only when the intent carries no data URI; its string is
	 * shown in vw_text.
	 */
	public final static String INTENT_SPARK_TEXT = "com.galtavia.backstage.SPARKTEXT";
	private VideoView vwVideo;
	private MediaPlayer mediaPlayer;
	private ProgressDialog progressDialog;
	/**
	 * Set by downloadVideofile on the download thread and deleted in onDestroy; only the most
	 * recent temp file is tracked.
	 */
	private File downloadedVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mediaview);

		Uri mediaUri = getIntent().getData();
		String mediaType = getIntent().getType();

		startMedia(mediaType, mediaUri);
	}

	@Override
	public void onBackPressed() {
		// Releasing and nulling the player before default back handling lets the null checks in
		// onCancel and the error paths skip a second release.
		Backstage.requestNotifications(this);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		super.onBackPressed();
	};

	/**
	 * mediaType must be non-null whenever mediaUri is set, because startsWith is called on it; for
	 * example "video/mp4" takes the video branch, while "image/png" reaches the unknown-type
	 * branch since only the exact "image/jpeg" string selects the image path.
	 */
	protected void startMedia(String mediaType, Uri mediaUri) {
		if (mediaUri != null) {
			Log.d("Backstage", "opening " + mediaType + " from " + mediaUri.toString());
			if ("image/jpeg".equals(mediaType)) {
				findViewById(R.id.vw_main).setBackgroundColor(Color.BLACK);
				setImageFromUri(mediaUri);
			} else if (mediaType.startsWith("video/")) {
				findViewById(R.id.vw_main).setBackgroundColor(Color.BLACK);
				streamVideoFromUri(mediaType, mediaUri);
			} else if (mediaType.startsWith("audio/")) {
				findViewById(R.id.vw_audio).setVisibility(View.VISIBLE);
				streamAudioFromUri(mediaType, mediaUri);
			} else {
				findViewById(R.id.vw_nocontent).setVisibility(View.VISIBLE);
				ErrorHandler.displayError(this, "Unknown media type "
						+ mediaType);
			}
		} else {
			// With no URI and no text extra, nothing is made visible.
			String text = getIntent().getStringExtra(INTENT_SPARK_TEXT);
			if (text != null) {
				TextView vw = (TextView) findViewById(R.id.vw_text);
				vw.setText(text);
				vw.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * This dialog is local rather than the field, so onError and onPrepared never see it; it
	 * closes when the page finishes loading, and cancelling it finishes the screen.
	 */
	protected void setImageFromUri(final Uri mediaUri) {
		final ProgressDialog progressDialog = ProgressHelper
				.createProgressDialog(this,
						getString(R.string.loading), true);
		progressDialog.setCancelable(true);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		
		WebView vw = (WebView) findViewById(R.id.vw_web);
		vw.setVisibility(View.VISIBLE);
		vw.setBackgroundColor(Color.BLACK);
		// Built-in zoom controls let the user zoom the loaded image.
		vw.getSettings().setBuiltInZoomControls(true);
		vw.setWebViewClient(new WebViewClient() {	
			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.dismiss();
			}
		});
		vw.loadUrl(mediaUri.toString());
	}

	/**
	 * Sets up a MediaPlayer that streams the audio
	 * 
	 * @param mediaType
	 * @param mediaUri
	 */
	private void streamAudioFromUri(String mediaType, Uri mediaUri) {
		// prepareAsync returns at once, and onPrepared later dismisses the dialog and starts
		// playback; a failure during setup dismisses the dialog and shows the exception message
		// instead.
		createMediaPlayer();

		try {
			mediaPlayer.setDataSource(mediaUri.toString());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			progressDialog.dismiss();
			e.printStackTrace();
			ErrorHandler.displayError(this, e.getLocalizedMessage());
		}
	}

	/**
	 * Sets up VideoView and its MediaPlayer
	 * 
	 * @param mediaType
	 * @param mediaUri
	 */
	private void streamVideoFromUri(String mediaType, final Uri mediaUri) {
		createMediaPlayer();

		// VideoView setup
		vwVideo = (VideoView) findViewById(R.id.vw_video);
		vwVideo.setVisibility(View.VISIBLE);
		MediaController mc = new MediaController(this);
		vwVideo.setMediaController(mc);
		// Registering this activity on the VideoView routes its internal player's events to the
		// same onError, onPrepared and onCompletion used for audio.
		vwVideo.setOnErrorListener(this);
		vwVideo.setOnPreparedListener(this);
		vwVideo.setOnCompletionListener(this);

		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// download in the background, then play the local copy
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						// For a URI that is not a network URL, the path comes back unchanged and
						// is played directly.
						final String vpath = downloadVideofile(mediaUri
								.toString());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								vwVideo.setVideoPath(vpath);
								vwVideo.requestFocus();
								vwVideo.start();
							}
						});
					}

					catch (final IOException e) {
						// Only IOException is reported here: the dialog is dismissed, the unused
						// player is released, and the message is shown.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.e("Backstage", e.getMessage(), e);
								progressDialog.dismiss();
								e.printStackTrace();
								if (mediaPlayer != null) {
									mediaPlayer.release();
									mediaPlayer = null;
								}

								ErrorHandler.displayError(MediaActivity.this,
										e.getLocalizedMessage());
							}
						});
					}
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			progressDialog.dismiss();
			e.printStackTrace();
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			ErrorHandler.displayError(this, e.getLocalizedMessage());
		}
	}

	/**
	 * Overwrites both shared fields and attaches the listeners; cancelling the dialog goes to
	 * onCancel, which releases the player and finishes.
	 */
	private void createMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		progressDialog = ProgressHelper.createProgressDialog(this,
				getString(R.string.preparing_dots), true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);

		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	@Override
	protected void onDestroy() {
		if (downloadedVideo != null)
			downloadedVideo.delete();
		super.onDestroy();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("Backstage", "MediaPlayer.onError(" + what + ", " + extra + ")");
		if (progressDialog != null)
			progressDialog.dismiss();
		// Returning false tells a MediaPlayer the error was not handled, which by that API's
		// contract leads it to call onCompletion.
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
			ErrorHandler.displayError(this, "Server died!");
		else
			ErrorHandler.displayError(this, "Unknown error #" + what + ", "
					+ extra);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.v("Backstage", "MediaPlayer prepared, duration:  ===>" + mp.getDuration());
		// Relies on progressDialog having been created by createMediaPlayer, which both playing
		// branches call before anything is prepared.
		progressDialog.dismiss();
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("Backstage", "playback completed");
	}

	/**
	 * Create a temporary file, download a stream into that file and return the
	 * file's path. This allow to play videos.
	 * 
	 * @param path
	 *            path of the stream
	 * @return path of the temporary file into which the stream was retrieved
	 * @throws IOException
	 */
	private String downloadVideofile(String path) throws IOException {
		// The stream is copied in 128-byte chunks until read returns zero or less. The finally
		// block closes the file first, then the network stream, and a failure on the second close
		// is only logged.
		if (URLUtil.isNetworkUrl(path)) {
			URL url = new URL(path);
			URLConnection cn = url.openConnection();
			cn.connect();
			InputStream stream = cn.getInputStream();
			if (stream == null)
				throw new RuntimeException("stream is null");
			// The copy is deleted when this screen is destroyed.
			File temp = downloadedVideo = File.createTempFile("mediatmp", ".mp4",
					getExternalCacheDir());
			FileOutputStream out = new FileOutputStream(temp);
			byte buf[] = new byte[128];
			try {
				do {
					int numread = stream.read(buf);
					if (numread <= 0)
						break;
					out.write(buf, 0, numread);
				} while (true);
			} finally {
				out.close();
				try {
					stream.close();
				} catch (IOException ex) {
					Log.e("Backstage", "error: " + ex.getMessage(), ex);
				}
			}
			// The absolute temp path becomes the argument to setVideoPath.
			path = temp.getAbsolutePath();
		}
		return path;

	}
}
