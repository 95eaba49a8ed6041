/*
 * A compound view that records up to sixty seconds of microphone audio to a file on external
 * storage and plays back either that recording or a media URI set from outside. The shared click
 * listener runs a small state machine (IDLE, RECORDING, STOPPED, PLAYING) across the record,
 * stop/play and delete buttons; each transition calls the recorder or player methods and swaps
 * button labels and visibility. One Handler task advances progressSeconds once per second for both
 * recording and playback, and updateProgressTimes copies it into the progress bar and the two time
 * labels. This view is its own MediaPlayer listener: onPrepared sets the playback length and
 * starts the timer, and completion or error returns the state to STOPPED.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.Formatter;

import java.io.File;
import java.io.IOException;

public class AudioRecorderView extends LinearLayout implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	
	public AudioRecorderView(Context context) {
		super(context);
	}
	
	public AudioRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	/**
	 * Child views are looked up here because they exist only once the layout is inflated; status
	 * is also set to IDLE here, so no click branch can match before this runs, and the bar starts
	 * at the 60 second recording limit.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		status = RecorderStatus.IDLE;
		btnRec = (Button) findViewById(R.id.btn_audio_rec);
		// The stop/play control may be an ImageButton or a plain Button; PlayButton wraps
		// whichever it is, so later code calls setText and setVisibility without checking the
		// type.
		btnPlay = PlayButton.getFromLayout(findViewById(R.id.btn_audio_stop_play));
		txtvwTime = (TextView) findViewById(R.id.txtvw_timer);
		txtvwTimeRemaining = (TextView) findViewById(R.id.txtvw_time_remaining);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		if(progressBar != null) {
			progressBar.setMax(60);
			progressBar.setProgress(progressSeconds);
		}
		listenButtons();
		updateProgressTimes();		
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Closing the screen stops a recording or playback as the Stop button does, which frees the
		// recorder or player and ends the timer.
		if(status == RecorderStatus.RECORDING || status == RecorderStatus.PLAYING)
			buttonListener.onClick(findViewById(R.id.btn_audio_stop_play));
	}
	
	
	/**
	 * Each button is optional in the layout; only those present get the shared listener, which
	 * then tells them apart by id.
	 */
	protected void listenButtons() {
		View btn = findViewById(R.id.btn_audio_rec);
		if(btn != null)
			btn.setOnClickListener(buttonListener);
		btn = findViewById(R.id.btn_audio_stop_play);		
		if(btn != null)
			btn.setOnClickListener(buttonListener);
		btn = findViewById(R.id.btn_audio_delete);
		if(btn != null)
			btn.setOnClickListener(buttonListener);
	}
	
	
	/**
	 * Once a URI is set, a play click from IDLE or STOPPED streams this URI in preference to the
	 * local recording file.
	 */
	public void setMediaUri(String mediaType, Uri mediaUri) {
		this.mediaType = mediaType;
		this.mediaUri = mediaUri;
	}
	
	
	/**
	 * OnClickListener for the buttons.
	 */
	protected OnClickListener buttonListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Each branch needs both the clicked id and the current status, so a click that fits
			// no pair, such as delete while RECORDING or record while STOPPED, does nothing.
			if(v.getId() == R.id.btn_audio_rec && status == RecorderStatus.IDLE) {
				startRecording();
				// startRecording leaves mediaRecorder null when prepare() fails; returning here
				// keeps the view IDLE with the record button still shown.
				if(mediaRecorder == null)
					return;
				btnRec.setVisibility(View.GONE);
				btnPlay.setText(R.string.Stop);
				btnPlay.setVisibility(View.VISIBLE);
				status = RecorderStatus.RECORDING;
			} 
			else if(v.getId() == R.id.btn_audio_stop_play && status == RecorderStatus.RECORDING) {
				stopRecording();
				btnPlay.setText(R.string.Play);
				status = RecorderStatus.STOPPED;
			} 
			else if(v.getId() == R.id.btn_audio_stop_play && (status == RecorderStatus.STOPPED || status == RecorderStatus.IDLE)) {
				if(mediaUri != null) {
					startPlaybackFromUri(mediaType, mediaUri);					
				} else {
					// With no URI and nothing recorded yet there is no file to play, so the click
					// is ignored and the status is unchanged.
					if(tmpAudioFilename == null) {
						return;
					}						
					startMyRecordingPlayback();
				}
				
				btnPlay.setText(R.string.Stop);
				status = RecorderStatus.PLAYING;
			} 
			else if(v.getId() == R.id.btn_audio_stop_play && status == RecorderStatus.PLAYING) {
				stopPlayback();
				btnPlay.setText(R.string.Play);
				status = RecorderStatus.STOPPED;
			} 
			else if(v.getId() == R.id.btn_audio_delete && (status == RecorderStatus.STOPPED || status == RecorderStatus.PLAYING)) {				
				// Delete is allowed while playing, so the player and the timer are released before
				// the file is removed.
				stopPlayback();
				deleteRecording();
				btnPlay.setVisibility(View.GONE);
				btnRec.setVisibility(View.VISIBLE);
				status = RecorderStatus.IDLE;
			}
		}
	};


	
	/******************************************************
	/	The actual recorder/player methods.
	/*****************************************************/


    protected void startRecording() {
    	mediaRecorder = new MediaRecorder();
    	mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    	mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The path is built once and then reused, so each new recording overwrites the same file
        // at the external storage root.
        if(tmpAudioFilename == null) {
        	tmpAudioFilename = Environment.getExternalStorageDirectory().getAbsolutePath();
        	tmpAudioFilename += File.separator + "backstageaudio.m4a";
        }
        mediaRecorder.setOutputFile(tmpAudioFilename);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e("Backstage", "audiorecorder prepare() failed");
            ErrorHandler.displayError(getContext(), e.getLocalizedMessage());
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }

        mediaRecorder.start();
        
        // While recording, the length is fixed at the 60 second limit, so the remaining-time label
        // counts down from 60 as the timer ticks.
        progressSeconds = 0;
        recordingLength = 60;
        progressBar.setMax(recordingLength);
		progressBar.setProgress(progressSeconds);
		updateProgressTimes();
        startProgressUpdater();
    }
	

    protected void stopRecording() {
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        // The ticks counted so far become the recording length; for example, stopping after 12
        // ticks gives recordingLength 12, and hasMedia lets getRecordedFilename return the path.
        recordingLength = progressSeconds;
    	hasMedia = true;
        
        stopProgressUpdater();
    }

    
    /**
	 * Start playback of saved recording
	 */
    protected void startMyRecordingPlayback() {
    	// Preparation is asynchronous; onPrepared later starts the player and the progress timer.
    	mediaPlayer = createMediaPlayer();
    	
		try {
			mediaPlayer.setDataSource(tmpAudioFilename);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e("Backstage", "prepare() failed");
		}
	}
	
	
    /**
	 * Stop playback of recording or of remotely stored file
	 */
	protected void stopPlayback() {
		// The timer is cleared first so no tick runs after the player is released; with no player
		// present only the timer is cleared.
		stopProgressUpdater();
		
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
    	
	private void startPlaybackFromUri(String mimeType, Uri mediaUri) {
		mediaPlayer = createMediaPlayer();
		
		try {
            mediaPlayer.setDataSource(mediaUri.toString());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
			
			txtvwTimeRemaining.setText(R.string.preparing_dots);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorHandler.displayError(getContext(), e.getLocalizedMessage());
		} 		
	}

	
	protected void deleteRecording() {
    	// Resetting hasMedia makes getRecordedFilename return null again, and the bar goes back to
    	// the 60 second scale.
    	File f = new File(tmpAudioFilename);
    	f.delete();
    	hasMedia = false;
    	progressBar.setMax(60);
		progressBar.setProgress(progressSeconds);
    	updateProgressTimes();
	}
	
	
	
	private void startProgressUpdater() {
		if(progressTask == null) {
			// The task is created once and reused; each tick removes any other pending copy before
			// reposting itself, so at most one tick stays queued after it runs.
			progressTask = new Runnable() {
				@Override
				public void run() {
					progressSeconds ++;
					updateProgressTimes();
					progressTimer.removeCallbacks(progressTask);
					progressTimer.postDelayed(progressTask, 1000);
					
					if(status == RecorderStatus.RECORDING) {
						// At 60 ticks the recording is stopped from inside the timer, as if Stop
						// were pressed; stopRecording also removes the copy reposted just above.
						if(progressSeconds >= 60) {
							stopRecording();
							btnPlay.setText(R.string.Play);
							status = RecorderStatus.STOPPED;
						}
					} 
				}
			};
		}
		if(progressTimer == null) {
			progressTimer = new Handler();
		}
		progressTimer.postDelayed(progressTask, 1000);		
	}

	private void stopProgressUpdater() {
		if(progressTimer != null) {
			progressTimer.removeCallbacks(progressTask);
		}
	}

	
	private void updateProgressTimes() {
		// Before any recording or playback both values are 0, so the labels keep their layout
		// text.
		if(recordingLength == 0 && progressSeconds == 0)
			return;
		
		if(progressBar != null) {
		progressBar.setProgress(progressSeconds);}
		// For example, playing a 95 second file shows 30 elapsed and 65 remaining after 30 ticks.
		int timeRemaining = recordingLength - progressSeconds;
		
		if(txtvwTime != null) {
			txtvwTime.setText(Formatter.stringDuration(progressSeconds));
		}
		if(txtvwTimeRemaining != null) {
			txtvwTimeRemaining.setText(Formatter.stringDuration(timeRemaining));
		}
		}
	
	public String getRecordedFilename() {
		// Only a finished recording that has not been deleted yields a path; during recording or
		// after delete the result is null.
		return hasMedia ? tmpAudioFilename : null;
	}


	/******************************************************
	/	MediaPlayer callbacks 
	/*****************************************************/
	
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


    /**
     * Called by MediaPlayer when the player has finished its preparation and the media is 
     * about to start streaming.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration in milliseconds is cut to whole seconds, e.g. 95400 gives 95, and the bar
        // is rescaled to it so the ticks fill it at the end.
        recordingLength = mp.getDuration() / 1000;
		progressSeconds = 0;
        mp.start();
        
        if(progressBar != null) {
            progressBar.setMax(recordingLength);
    		progressBar.setProgress(progressSeconds);
        }
		updateProgressTimes();
        startProgressUpdater();
    }

    /**
     * Called by MediaPlayer when the player has finished its playback.
     */
    @Override
	public void onCompletion(MediaPlayer mp) {
		// Completion goes through stopPlayback, so the timer stops and the player is released
		// before the status returns to STOPPED.
		stopPlayback();
		btnPlay.setText(R.string.Play);
		status = RecorderStatus.STOPPED;
	}
    
    
    /**
     * Called by MediaPlayer if an error occurs during streaming or playback.
     */
    @Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("Backstage", "MediaPlayer.onError("+ what + ", " + extra + ")");
		// Errors end in the same STOPPED state as completion; returning false tells MediaPlayer
		// the error was not handled, so it also calls onCompletion.
		txtvwTimeRemaining.setText(R.string.Error);
		
		stopPlayback();
		btnPlay.setText(R.string.Play);		
		status = RecorderStatus.STOPPED;
		if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			ErrorHandler.displayError(getContext(), "Server died!");
		} else {
			ErrorHandler.displayError(getContext(), "Unknown error #" + what + ", " + extra);
		}
		
		return false;
	}
    
	
	private enum RecorderStatus {
		IDLE,
		RECORDING,
		PLAYING,
		STOPPED
	}
	
	/**
	 * Only one of the two fields is set, chosen by the type of the view passed in; setText changes
	 * only a text Button, and for a view of neither type every call does nothing.
	 */
	protected static class PlayButton {
		
		private ImageButton imgButton;
		private Button txtButton;
		
		public static PlayButton getFromLayout(View button) {
			PlayButton btnPlay = new PlayButton();
			if(ImageButton.class.isInstance(button)) {
				btnPlay.imgButton = (ImageButton)button;
			} else if(Button.class.isInstance(button)) {
				btnPlay.txtButton = (Button)button;
			}
			return btnPlay;
		}
		
		public void setVisibility(int visibility) {
			if(imgButton != null) {
				imgButton.setVisibility(visibility);
			} else if(txtButton != null) {
				txtButton.setVisibility(visibility);
			}
		}
		
		public void setText(int res) {
			if(txtButton != null) {
				txtButton.setText(res);
			}
		}
	}
	
	/**
	 * The Handler is created on the first timer start, which is why stopProgressUpdater checks it
	 * for null.
	 */
	private Handler progressTimer;
	private Runnable progressTask;
	
	private RecorderStatus status;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    
    private String tmpAudioFilename;
    private boolean hasMedia;
    private String mediaType;
    private Uri mediaUri;
    
    protected TextView txtvwTimeRemaining;
	protected TextView txtvwTime;
    
    protected PlayButton btnPlay;
    private Button btnRec;
    
    protected ProgressBar progressBar;
    /**
     * Seconds elapsed in the current recording or playback, advanced only by the timer task;
     * recordingLength is 60 while recording, the counted length after stopping, or the player's
     * duration during playback.
     */
    protected int progressSeconds;
    protected int recordingLength;
}
