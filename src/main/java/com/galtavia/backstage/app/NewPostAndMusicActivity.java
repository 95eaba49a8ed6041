/*
 * Menu screen for starting a new post. When the recipient id extra is zero it shows the general
 * layout with a music player; otherwise it shows the private-message layout addressed to that
 * recipient. Each of the four post buttons launches PostNewMessageActivity with extras for
 * destination, privacy and media type. That activity's result is handed back to this screen's
 * caller, and this screen then finishes.
 */
package com.galtavia.backstage.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.SparkSendRequest;
import com.galtavia.backstage.ui.MusicPlayerView;

public class NewPostAndMusicActivity extends Activity {
	public static final String INTENT_IS_MODERATOR = "com.galtavia.backstage.IS_MODERATOR";
	public static final String INTENT_USERNAME = "com.galtavia.backstage.USERNAME";

	private MusicPlayerView vwMusicPlayer;
	/**
	 * Copied from the launching intent and forwarded unchanged to PostNewMessageActivity.
	 */
	private boolean locationEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		locationEnabled = getIntent().getBooleanExtra("com.galtavia.backstage.LOCATION_ENABLED", false);
		// A missing extra defaults to 0, which selects the general layout with the music player.
		long recipientId = getIntent().getLongExtra("com.galtavia.backstage.USER_ID", 0);
		boolean isModerator = getIntent().getBooleanExtra(INTENT_IS_MODERATOR, false);

		initUI(recipientId);
		listenButtons(recipientId, isModerator);
		
		((Button) findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initUI(long recipientId) {
		// Window features must be requested before setContentView, so initUI runs before any view
		// lookup in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (recipientId == 0) {
			setContentView(R.layout.newpostandmusic);
			vwMusicPlayer = (MusicPlayerView) findViewById(R.id.vw_musicplayer);
			vwMusicPlayer.setVisibility(View.VISIBLE);
		} else {
			setContentView(R.layout.newpost);
			TextView title = (TextView) findViewById(R.id.txtvw_message_to);
			String recipient = getIntent().getStringExtra(INTENT_USERNAME);
			// Without a username extra the id is shown instead; for example, recipient 42 fills
			// the format's placeholder with "42".
			title.setText(String.format(getString(R.string.Private_message_to_x), recipient == null ? String.valueOf(recipientId) : recipient));
		}
	}

	/**
	 * A single listener serves all four buttons and tells them apart by view id.
	 */
	private void listenButtons(final long recipientId, final boolean isModerator) {
		// handle Clicks on new post buttons
		View.OnClickListener sparkCreateListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(NewPostAndMusicActivity.this,
						PostNewMessageActivity.class);
				i.putExtra("com.galtavia.backstage.LOCATION_ENABLED", locationEnabled);
				// A positive id marks the post private. Otherwise moderators post to the news
				// destination and everyone else posts to the wall.
				if (recipientId > 0) {
					i.putExtra("com.galtavia.backstage.USER_ID", recipientId);
					i.putExtra("com.galtavia.backstage.SPARK_DESTINATION",
							SparkSendRequest.SPARK_DESTINATION_PRIVATE);
					i.putExtra("com.galtavia.backstage.IS_PRIVATEMESSAGE", true);
				} else {
					if (isModerator) {
						i.putExtra("com.galtavia.backstage.SPARK_DESTINATION",
								SparkSendRequest.SPARK_DESTINATION_NEWS);
					} else {
						i.putExtra("com.galtavia.backstage.SPARK_DESTINATION",
								SparkSendRequest.SPARK_DESTINATION_WALL);
					}
					i.putExtra("com.galtavia.backstage.IS_PRIVATEMESSAGE", false);
				}
				// The four button ids are distinct, so exactly one MEDIA_TYPE code is written per
				// click.
				if (v.getId() == R.id.btn_write_message)
					i.putExtra("com.galtavia.backstage.MEDIA_TYPE",
							0);
				if (v.getId() == R.id.btn_record_audio)
					i.putExtra("com.galtavia.backstage.MEDIA_TYPE",
							1);
				if (v.getId() == R.id.btn_select_photo)
					i.putExtra("com.galtavia.backstage.MEDIA_TYPE",
							3);
				if (v.getId() == R.id.btn_select_video)
					i.putExtra("com.galtavia.backstage.MEDIA_TYPE",
							4);

				// The layout resource id doubles as the request code, and onActivityResult matches
				// it.
				startActivityForResult(i, R.id.activity_post_message);
			}
		};
		((Button) findViewById(R.id.btn_write_message))
				.setOnClickListener(sparkCreateListener);
		((Button) findViewById(R.id.btn_record_audio))
				.setOnClickListener(sparkCreateListener);
		((Button) findViewById(R.id.btn_select_photo))
				.setOnClickListener(sparkCreateListener);
		((Button) findViewById(R.id.btn_select_video))
				.setOnClickListener(sparkCreateListener);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the post screen's result code and data to this screen's caller, then closes so
		// the user goes straight back past this menu.
		if (requestCode == R.id.activity_post_message) {
			setResult(resultCode, data);
			finish();
		}
	}
}
