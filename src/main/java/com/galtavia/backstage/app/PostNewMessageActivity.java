/*
 * Composes a spark from the launch extras: a media type, a destination, a recipient and a location
 * flag. For a photo or video, onCreate opens the gallery at once and onActivityResult keeps the
 * picked file's path. A location lookup, when enabled, fills a field in the background. The
 * toolbar's right button calls send, which builds a SparkSendRequest, shows upload progress and,
 * on success, either posts to Facebook first or goes straight to finishWithSpark.
 */
package com.galtavia.backstage.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.galtavia.backstage.FacebookManager;
import com.galtavia.backstage.LocationProvider;
import com.galtavia.backstage.R;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.SparkSendRequest;
import com.galtavia.backstage.ui.AudioRecorderView;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.MultiPartEntityWithProgress;
import com.galtavia.backstage.util.ProgressHelper;
import com.galtavia.backstage.util.SimpleAsyncOperation;

/**
 * Writes and sends a new post or private message: text, a recorded audio clip, a photo or a video
 * picked from the gallery, with the location when enabled. Answers RESULT_OK with the new spark's
 * id, its destination and, for a private message, the recipient.
 */
public class PostNewMessageActivity extends Activity {

	/**
	 * Codes carried in the MEDIA_TYPE extra; any other value, such as the default 0, sends text
	 * only.
	 */
	private static final int MEDIA_TYPE_AUDIO = 1;
	private static final int MEDIA_TYPE_PHOTO = 3;
	private static final int MEDIA_TYPE_VIDEO = 4;

	private int mediaType;
	private int destination;
	/**
	 * Used only for private messages, but always returned in the result.
	 */
	private long toUser;
	/**
	 * Set by onActivityResult; it stays null until a pick succeeds.
	 */
	private String pickedFilename;
	/**
	 * Filled in asynchronously; a post sent before the lookup answers goes without a location.
	 */
	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mediaType = getIntent().getIntExtra("com.galtavia.backstage.MEDIA_TYPE", 0);
		destination = getIntent().getIntExtra("com.galtavia.backstage.SPARK_DESTINATION", SparkSendRequest.SPARK_DESTINATION_WALL);
		toUser = getIntent().getLongExtra("com.galtavia.backstage.USER_ID", 0);

		// The audio layout holds the recorder; every other type uses the plain message layout.
		setContentView(mediaType == MEDIA_TYPE_AUDIO ? R.layout.new_post_audio : R.layout.newmessage);

		BackstageToolbar toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);
		toolbar.setLeftButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		toolbar.setRightButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});

		// The request code tells onActivityResult whether the pick was an image or a video.
		if (mediaType == MEDIA_TYPE_PHOTO || mediaType == MEDIA_TYPE_VIDEO) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType(mediaType == MEDIA_TYPE_PHOTO ? "image/*" : "video/*");
			startActivityForResult(pick, mediaType == MEDIA_TYPE_PHOTO ? R.id.activity_image_pick : R.id.activity_video_pick);
		}

		// The lookup only asks for network precision, and a failure is only logged, so sending is
		// never blocked.
		if (getIntent().getBooleanExtra("com.galtavia.backstage.LOCATION_ENABLED", false)) {
			Backstage.locationProvider.asyncGetLocation(this, new LocationProvider.LocationProviderListener() {
				public void onLocation(Location newLocation) {
					location = newLocation;
				}

				public void onFailed(int errCode) {
					Log.e("Backstage", "post goes without location, error #" + errCode);
				}

				public LocationProvider.Precision getWantedPrecision() {
					return LocationProvider.Precision.NETWORK_PRECISION;
				}
			});
		}
	}

	/**
	 * The picked photo or video; its path comes from the MediaStore DATA column. Cancelling the
	 * pick closes the composer.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the gallery, or any other non-OK result, closes the composer without a
		// result.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		String[] filePathColumn = {MediaStore.MediaColumns.DATA};
		// Turns the content URI into a file path through the DATA column.
		Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
		cursor.moveToFirst();
		pickedFilename = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
		cursor.close();

		// Only photos get a preview; a video's path is just kept.
		if (requestCode == R.id.activity_image_pick)
			((ImageView) findViewById(R.id.imgvw)).setImageBitmap(BitmapFactory.decodeFile(pickedFilename));
	}

	private void send() {
		final String text = ((EditText) findViewById(R.id.txtvw_editor)).getText().toString();
		// A private message is addressed to the user id, and every other destination is passed on
		// as it is.
		final SparkSendRequest request = destination == SparkSendRequest.SPARK_DESTINATION_PRIVATE
				? new SparkSendRequest(SparkSendRequest.MimeTypeText, text, toUser)
				: new SparkSendRequest(SparkSendRequest.MimeTypeText, text, destination);

		// The text is always sent; media is attached on top according to mediaType.
		if (mediaType == MEDIA_TYPE_AUDIO) {
			AudioRecorderView recorder = (AudioRecorderView) findViewById(R.id.audio_recorder);
			request.attachExternalMedia(recorder.getRecordedFilename(), SparkSendRequest.MimeTypeAudio);
		} else if (mediaType == MEDIA_TYPE_PHOTO) {
			request.addBitmap(BitmapFactory.decodeFile(pickedFilename));
		} else if (mediaType == MEDIA_TYPE_VIDEO) {
			request.attachExternalMedia(pickedFilename, SparkSendRequest.MimeTypeVideo);
		}
		if (location != null)
			request.addLocation(location, this);

		final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(this, R.string.posting_message, true);
		request.setProgressListener(new MultiPartEntityWithProgress.ProgressListener() {
			public void transferred(final long bytesSent, final long totalBytes) {
				// The listener runs on the sending thread, so the dialog must be updated on the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						// Skips the update when the length is unknown or zero, so the division
						// never divides by zero. For example, 512 of 2048 bytes shows "25%".
						if (totalBytes > 0)
							progressDialog.setMessage(getString(R.string.posting_message) + " " + (100 * bytesSent / totalBytes) + "%");
					}
				});
			}
		});

		request.fire(new BackgroundHttpRequest.ResponseHandler() {
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				progressDialog.dismiss();
				// The new spark's id is read from the live-feed URL the server returned.
				long sparkId = SparkSendRequest.detectSparkIdFromLiveFeedUrl(request.getLiveFeedUrl());
				CheckBox cbFacebook = (CheckBox) findViewById(R.id.cb_post_to_facebook);
				// The checkbox may be missing from the layout, hence the null check.
				if (cbFacebook != null && cbFacebook.isChecked())
					shareOnFacebook(sparkId, text);
				else
					finishWithSpark(sparkId);
			}

			public void onFailure(BackgroundHttpRequest apiRequest, String error) {
				progressDialog.dismiss();
				// The composer stays open after a failure, so the user can send again.
				ErrorHandler.handleAPIError(PostNewMessageActivity.this, request);
			}
		});
	}

	private void shareOnFacebook(final long sparkId, String text) {
		final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(this, R.string.updating_Facebook_dots, true);
		// If the Facebook post fails, an error is shown and the activity stays open without a
		// result, even though the spark was already sent.
		FacebookManager.postStreamMessage(this, sparkId, text, null, null, new SimpleAsyncOperation() {
			public void onSuccess(Object result) {
				progressDialog.dismiss();
				finishWithSpark(sparkId);
			}

			public void onFailure(Object error) {
				progressDialog.dismiss();
				ErrorHandler.displayError(PostNewMessageActivity.this, "Facebook update failed!");
			}
		});
	}

	private void finishWithSpark(long sparkId) {
		// The caller gets the spark id, its destination and the recipient, which is 0 unless one
		// was given.
		Intent result = new Intent();
		result.putExtra("com.galtavia.backstage.SPARK_ID", sparkId);
		result.putExtra("com.galtavia.backstage.SPARK_DESTINATION", destination);
		result.putExtra("com.galtavia.backstage.USER_ID", toUser);
		setResult(RESULT_OK, result);
		finish();
	}
}
