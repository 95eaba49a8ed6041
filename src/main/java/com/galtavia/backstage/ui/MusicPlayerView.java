/*
 * Mini player bar that mirrors and controls a MusicPlayerService. Attaching to a window binds to
 * the service and registers for its broadcast notifications; detaching undoes both, so the two
 * must stay paired. Button taps call pause or resume on the bound service or start playback
 * through a PLAY command intent, while state and position broadcasts drive updateView and
 * updatePosition. Until the binding connects, mPlayerService is null and the view shows its reset
 * state.
 */
package com.galtavia.backstage.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.service.MusicPlayerService;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.Formatter;

public class MusicPlayerView extends LinearLayout {
	public MusicPlayerView(Context context) {super(context);}
	public MusicPlayerView(Context context, AttributeSet attrs) {super(context, attrs);}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Intent intent = new Intent(getContext(), MusicPlayerService.class);
		// bound records whether bindService succeeded, so detaching only unbinds a live binding.
		bound = getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		getContext().registerReceiver(serviceDataReceiver, new IntentFilter("com.galtavia.backstage.service.NOTIFICATION"));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (bound) {
			getContext().unbindService(mConnection);
			bound = false;
		}
		mPlayerService = null;
		// The receiver is unregistered unconditionally, which relies on every detach following an
		// attach on the same context.
		getContext().unregisterReceiver(serviceDataReceiver);
	}
	
	protected ImageButton btnPlay;
	protected TextView txtvwPlayerStatus;
	protected TextView txtvwTrackName;
	protected TextView txtvwTimeRemaining;
	protected MusicPlayerService mPlayerService;
	private boolean bound;
	protected ProgressBar progressBar;
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		btnPlay = (ImageButton)findViewById(R.id.btn_audio_stop_play);
		txtvwPlayerStatus = (TextView)findViewById(R.id.txtvw_status);
		txtvwTrackName = (TextView)findViewById(R.id.txtvw_trackname);
		txtvwTimeRemaining = (TextView)findViewById(R.id.txtvw_time_remaining);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		
		listenButtons();
		updateView();
	}
	
	protected void listenButtons() {
		if (btnPlay != null) {btnPlay.setOnClickListener(playButtonListener);}
		ImageButton btn = (ImageButton)findViewById(R.id.btn_trackinfo);
		if (btn != null) {btn.setOnClickListener(trackListListener);}
	}
	
	protected View.OnClickListener playButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps before the service connects are ignored. In IDLE, a positive current item id
			// replays that track; otherwise the track picker opens as if the info button was
			// pressed. A tap in ERROR does nothing.
			if (mPlayerService == null) {return;}
			switch (mPlayerService.getStatus()) {
				case IDLE: {
					if (mPlayerService.getCurrentMediaItemId() > 0) {
						startPlayback(mPlayerService.getCurrentMediaItemId());
					} else {
						trackListListener.onClick(v);
					}
					break;
				}
				case PLAYING: {mPlayerService.pausePlayback(); break;}
				case PAUSED: {mPlayerService.resumePlayback(); break;}
			}
		}
	};
	
	protected View.OnClickListener listenerWithComingSoonResponse = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ErrorHandler.displayMessage(getContext(), getContext().getString(R.string.Coming_soon), getContext().getString(R.string.Music_player_coming_soon));
		}
	};
	
	protected View.OnClickListener trackListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new dialog is built per tap; playback starts on dismiss only when a track was
			// chosen, since the picker reports 0 for none.
			final MusicSelectionDialog dlg = new MusicSelectionDialog(getContext());
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (dlg.getSelectedMediaItemId() > 0) {
						startPlayback(dlg.getSelectedMediaItemId());
					}
				}
			});
			dlg.show();
		}
	};
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;
			mPlayerService = binder.getService();
			// Refresh at once, because broadcasts that arrived before the connection were dropped
			// by the receiver's null check.
			updateView();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mPlayerService = null;
		}
	};

	protected BroadcastReceiver serviceDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mPlayerService == null) {return;}
			// A missing REASON extra counts as a state change; reasons travel as enum ordinals, so
			// sender and receiver must share the NotificationReason order.
			int reason = intent.getIntExtra("REASON", MusicPlayerService.NotificationReason.STATE_CHANGE.ordinal());
			if (reason == MusicPlayerService.NotificationReason.STATE_CHANGE.ordinal()) {
				updateView();
			} else if (reason == MusicPlayerService.NotificationReason.POSITION_CHANGE.ordinal()) {
				updatePosition();
			}
		}
	};
	
	private void updateView() {
		if (mPlayerService == null) {
			resetView();
		} else {
			switch (mPlayerService.getStatus()) {
				case IDLE: {resetView(); break;}
				case PLAYING: {
					btnPlay.setImageResource(R.drawable.button_song_stop);
					txtvwPlayerStatus.setText(getContext().getString(R.string.Now_playing));
					txtvwTrackName.setText(mPlayerService.getMediaTitle());
					// initView runs only while the time label is hidden, which follows resetView,
					// so the progress maximum is set when leaving the reset state rather than on
					// every broadcast.
					if (txtvwTimeRemaining.getVisibility() != View.VISIBLE) initView();
					break;
				}
				case PAUSED: {
					btnPlay.setImageResource(R.drawable.button_song_play);
					txtvwPlayerStatus.setText(getContext().getString(R.string.Paused));
					txtvwTrackName.setText(mPlayerService.getMediaTitle());
					if (txtvwTimeRemaining.getVisibility() != View.VISIBLE) initView();
					break;
				}
				case ERROR: {
					// The error text replaces the blank status that resetView just set.
					resetView();
					txtvwPlayerStatus.setText(mPlayerService.getLastError());
					break;
				}
			}
		}
	}
	
	protected void updatePosition() {
		// Example: a length of 180 and a position of 45 give 135 remaining, formatted by
		// Formatter.stringDuration, and the bar moves to 45 of the maximum set in initView.
		// Callers must ensure mPlayerService is non-null.
		int remaining = mPlayerService.getRecordingLength() - mPlayerService.getCurrentPosition();
		txtvwTimeRemaining.setText(Formatter.stringDuration(remaining));
		if (progressBar != null) {progressBar.setProgress(mPlayerService.getCurrentPosition());}
	}
	
	protected void initView() {
		txtvwTimeRemaining.setVisibility(View.VISIBLE);
		if (progressBar != null) {progressBar.setMax(mPlayerService.getRecordingLength());}
		updatePosition();
	}
	
	private void resetView() {
		btnPlay.setImageResource(R.drawable.button_song_play);
		txtvwPlayerStatus.setText("");
		txtvwTrackName.setText("");
		// Hiding the label is what lets updateView call initView again later.
		txtvwTimeRemaining.setText("--:--");
		txtvwTimeRemaining.setVisibility(INVISIBLE);
	}
	
	private void startPlayback(long mediaItemId) {
		Intent intent = new Intent(getContext(), MusicPlayerService.class);
		// Playback is requested through startService with the command as an ordinal rather than
		// through the binder; the view does not change here and follows later broadcasts.
		intent.putExtra("com.galtavia.backstage.service.COMMAND", MusicPlayerService.Command.PLAY.ordinal());
		intent.putExtra("com.galtavia.backstage.service.MEDIAITEM_ID", mediaItemId);
		getContext().startService(intent);
	}
}
