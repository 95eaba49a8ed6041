package com.galtavia.backstage.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

public class MusicPlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Commands travel as the enum ordinal, so reordering Command changes the values senders must
	 * put in this extra.
	 */
	public static final String COMMAND = "com.galtavia.backstage.service.COMMAND";
	public static final String INTENT_MEDIAITEM_ID = "com.galtavia.backstage.service.MEDIAITEM_ID";
	public static final String CHANGE_NOTIFICATION = "com.galtavia.backstage.service.NOTIFICATION";
	/**
	 * The extra holds NotificationReason.ordinal(), so receivers depend on the order of that enum.
	 */
	public static final String NOTIFICATION_REASON = "REASON";

	private MediaPlayer mMediaPlayer;
	private String mCurrentMediaFilename;
	private long mCurrentMediaItemId = 0;
	private String mCurrentTitle;
	private String mLastError;
	private int mRecordingLength;

	private Handler progressTimer = new Handler();
	private final IBinder mBinder = new MusicPlayerBinder();
	
	/**
	 * Possible states of the MusicPlayerService
	 */
	public enum Status {
		IDLE,
		PREPARING,
		PLAYING,
		PAUSED,
		ERROR
	}

	/**
	 * The reasons for sending a CHANGE_NOTIFICATION
	 */
	public static enum NotificationReason {
		STATE_CHANGE,
		POSITION_CHANGE
	}

	/**
	 * The commands that can be sent to the MusicPlayerService
	 */
	public static enum Command {
		PLAY
	}

	/**
	 * Runnable that sends a status notification every second that the player is running.
	 */
	protected Runnable playerPositionUpdater = new Runnable() {
		@Override
		public void run() {
			// Drops any other pending copy first, so that repeated posts from onPrepared collapse
			// into a single one-second cycle.
			progressTimer.removeCallbacks(playerPositionUpdater);
			if(mStatus == Status.PLAYING) {
				statusChanged(NotificationReason.POSITION_CHANGE);
			}						
			progressTimer.postDelayed(playerPositionUpdater, 1000);
		}
	};

	/******************************************************
	/	Service lifecycle callbacks
	/****************************************************/


	/**
	 * Callback for binding clients
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Legacy start callback, handled the same way as onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent);
	}

	/**
	 * Called when the service is started 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent);
		// A sticky restart may deliver a null intent, which handleStart ignores.
		return Service.START_STICKY;
	}

	/**
	 * Do the actual work
	 */
	private void handleStart(Intent intent) {
		if(intent != null) {
			int command = intent.getIntExtra(COMMAND, -1);
			if(command == Command.PLAY.ordinal()) {
				startPlayback(intent);
			}
		}		
	}


	/******************************************************
	/	Getters for player status
	/*****************************************************/

	public Status getStatus() {
		return mStatus;
	}
	
	/**
	 * Returns the ID of the MediaItem the player is currently streaming. This may be
	 * different from the last MediaItem requested because the state may be kept across 
	 * different Activities, Fragments, etc.
	 * @return 0 if nothing is playing or the current MediaItem's id
	 */
	public long getCurrentMediaItemId() {
		return mCurrentMediaItemId;
	}
	
	public String getMediaTitle() {
		return mCurrentTitle;
	}

	/**
	 * 	Returns the last error that occurred.
	 */
	public String getLastError() {
		return mLastError;
	}

	/**
	 * Returns the duration of the current playback in seconds (0 if no playback session exists)
	 */
	public int getRecordingLength() {		
		return mRecordingLength;
	}

	/**
	 * Returns the current player position in seconds (0 if no player exists).
	 */
	public int getCurrentPosition() {
		if(mMediaPlayer != null) {
			// Milliseconds to whole seconds, truncated: 61500 ms gives 61.
			return mMediaPlayer.getCurrentPosition() / 1000;
		} else {
			return 0;
		}
	}
	
	/******************************************************
	/	MediaPlayer API 
	/*****************************************************/

	public void pausePlayback() {
		if(mMediaPlayer != null)
			mMediaPlayer.pause();
		mStatus = Status.PAUSED;
		statusChanged(NotificationReason.STATE_CHANGE);
	}

	public void resumePlayback() {
		if(mMediaPlayer != null)
			mMediaPlayer.start();
		mStatus = Status.PLAYING;
		statusChanged(NotificationReason.STATE_CHANGE);
	}
	
	/**
	 * Starts playback of the media item given in the intent, or releases the
	 * player if no media item is given.
	 */
	private void startPlayback(Intent intent) {
		// The default 0 means a missing id is handled the same as an explicit stop request.
		long mediaItemId = intent.getLongExtra(INTENT_MEDIAITEM_ID, 0);
		
		if(mediaItemId == 0) { // stop playback
			if(mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
				mStatus = Status.IDLE;
				statusChanged(NotificationReason.STATE_CHANGE);
			}
			return;
		}

		// Only the first row is read, and fetchMediaInfo has already moved the cursor to it.
		Cursor mediaInfo = fetchMediaInfo(mediaItemId);
		if(mediaInfo == null) { // error fetching media info
			mCurrentTitle = null;
			mCurrentMediaItemId = 0;
			mCurrentMediaFilename = null;			
			return;
		}
		
		
		// check if there is already a MediaPlayer available
		if(mMediaPlayer != null) { // an active player was found
			// A repeated request for the current item is ignored unless the status is IDLE. This
			// includes PAUSED and ERROR, so resending PLAY does not restart that item.
			if(mediaItemId == mCurrentMediaItemId && mStatus != Status.IDLE) {
				mediaInfo.close();
				return; // this track has already been started - nothing to do
			} else {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		
		// initiate new playback
		mMediaPlayer = createMediaPlayer();

		// The DATA column holds the file path that is handed to setDataSource.
		mCurrentMediaFilename = mediaInfo.getString(mediaInfo.getColumnIndex(MediaStore.Audio.Media.DATA));
		mCurrentTitle = mediaInfo.getString(mediaInfo.getColumnIndex(MediaStore.Audio.Media.TITLE));
		mediaInfo.close();
		mCurrentMediaItemId = mediaItemId;

		// initialize player
		try {
			Log.d("Backstage", "MusicPlayerService: starting playback: " + mCurrentMediaFilename);
			mMediaPlayer.setDataSource(mCurrentMediaFilename); 
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
			// Playback starts in onPrepared, and the status stays PREPARING until that callback
			// fires.
			mMediaPlayer.prepareAsync();
			
			mStatus = Status.PREPARING;
		}
		catch (Exception e) { 
			e.printStackTrace();
			mStatus = Status.ERROR;
			mLastError = e.getLocalizedMessage();
		}

		statusChanged(NotificationReason.STATE_CHANGE);
	}

	/**
	 * Get media info from MediaStore. Blocks while querying.
	 * @return The cursor or null if no media item was found.
	 */
	protected Cursor fetchMediaInfo(long mediaItemId) {
		// Setup the IDs / projections
		String[] projection = new String[] {
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.MIME_TYPE,
		};
		Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaItemId);

		// The id is appended to the external audio URI, so at most one row matches and an unknown
		// id gives an empty cursor.
		Cursor cursor = getContentResolver().query(audioUri, projection, null, 
				null, null);
		if(cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Creates a new MediaPlayer and registers listener methods.
	 */
	private MediaPlayer createMediaPlayer() {
		MediaPlayer mp;
		mp = new MediaPlayer();
		mp.setOnCompletionListener(this);
		mp.setOnPreparedListener(this);
		mp.setOnErrorListener(this);

		return mp;
	}
	
	
	/******************************************************
	/	MediaPlayer callbacks 
	/*****************************************************/

	/**
	 * Called by MediaPlayer if an error occurs during streaming or playback.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("Backstage", "MusicPlayerService: MediaPlayer.onError("+ what + ", " + extra + ")");
		mStatus = Status.ERROR;
		mLastError = "error #" + what +", " + extra;
		mCurrentMediaFilename = null;
		mRecordingLength = 0;
		statusChanged(NotificationReason.STATE_CHANGE);
		
		// Returning false makes MediaPlayer call onCompletion next, which releases the player and
		// moves the status from ERROR to IDLE.
		return false;
	}

	/**
	 * Called by MediaPlayer when the player has finished its playback.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("Backstage", "MusicPlayerService: playback completed");
		progressTimer.removeCallbacks(playerPositionUpdater);
		mMediaPlayer.release();
		mMediaPlayer = null;
		mCurrentMediaFilename = null;
		mStatus = Status.IDLE;
		statusChanged(NotificationReason.STATE_CHANGE);
		// The service stops itself after each finished track, and the next PLAY intent starts it
		// again.
		stopSelf();
	}

	/**
	 * Called by MediaPlayer when the player has finished its preparation and the media is 
	 * about to start streaming.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Duration is in milliseconds: 185400 gives 185 seconds.
		mRecordingLength = mp.getDuration() / 1000;
		mMediaPlayer.start();
		mStatus = Status.PLAYING;
		statusChanged(NotificationReason.STATE_CHANGE);	

		progressTimer.postDelayed(playerPositionUpdater, 1000);
	}

	
	/******************************************************
	/	Status notification
	/*****************************************************/
		
	/**
	 * Sends a broadcast notification when the state of the service changes.
	 */
	protected void statusChanged(NotificationReason reason) {
		sendBroadcast(new Intent(CHANGE_NOTIFICATION).putExtra(NOTIFICATION_REASON, reason.ordinal()));	
	}

	
	
	/******************************************************
	/	Helpful classes, attributes, etc.
	/*****************************************************/
	
	/**
	 * Enables binding to the MusicPlayerService. The service can either be contacted by
	 * addressing the MusicPlayerService API directly or by sending an intent with the
	 * commands defined in the Command enum.
	 */
	public class MusicPlayerBinder extends Binder {
		public MusicPlayerService getService() {
			return MusicPlayerService.this;
		}
	}
	
	private Status mStatus = Status.IDLE;
	
}
