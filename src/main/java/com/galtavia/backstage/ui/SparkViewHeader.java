/*
 * Builds the header shown above a single spark: content controls, description, date, view count,
 * author avatar and name, location, rating and a comment box. The constructor inflates the layout
 * into the header itself and attaches the open, rating, report-abuse and focus listeners once.
 * These listeners read the spark field when they fire, so setSpark must be called before the user
 * can use them. setSpark stores the spark and the rating flag and renders through updateView,
 * which the rating listener also calls after a rating changes. Comment sending is wired separately
 * by setSendListener and goes through CommentPostingHelper.
 */
package com.galtavia.backstage.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.CommentSparkRequest;
import com.galtavia.backstage.api.ImageRequestManager;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.app.MediaActivity;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.data.SparkVideo;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.CommentPostingHelper;
import com.galtavia.backstage.util.Formatter;

public class SparkViewHeader extends LinearLayout {

	protected Spark spark;

	protected AvatarView imgvwAvatar;
	protected RatingView vwRating;
	
	protected AudioRecorderView vwAudioControls;
	protected View vwImageAndVideoControls;

	protected boolean ratingEnabled;
	
	public SparkViewHeader(Context context) {
		super(context);
		inflate(context, R.layout.sparkview_header, this);
		this.vwAudioControls = (AudioRecorderView)findViewById(R.id.vw_audio_controls);
		this.vwImageAndVideoControls = findViewById(R.id.vw_content_controls);
		this.imgvwAvatar = (AvatarView)findViewById(R.id.imgvw_avatar);
		imgvwAvatar.enableOpenProfileOnClick();
		this.vwRating = (RatingView)findViewById(R.id.vw_rating);
		
		keyboardOpeningHack();
		listenSparkOpenButton();
		listenRatingControls();
		listenReportAbuseButton();
	}

	/**
	 * Casts the context to Activity, so the header must be created with an Activity. When the
	 * comment field gains focus, the soft keyboard is forced visible and the window resizes to
	 * make room for it.
	 */
	private void keyboardOpeningHack() {
		EditText input = (EditText)findViewById(R.id.txtvw_post_comment);
		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					((Activity)getContext()).getWindow().
						setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		});
	}

	private void listenRatingControls() {
		// The provider hands the rating code the current spark on demand and lets it redraw this
		// header after a change.
		RatingButtonsListener.defaultAttach(this, new RatingButtonsListener.SparkProvider() {
			
			@Override
			public void onSparkUpdated() {
				updateView(spark);
			}
			
			@Override
			public Spark getSpark() {
				return spark;
			}
		});
	}
	
	private void listenReportAbuseButton() {
		ImageButton btn = (ImageButton)findViewById(R.id.btn_report_abuse);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				// The dialog receives whatever spark is stored at the moment of the click.
				ReportAbuseDialog dlg = new ReportAbuseDialog(getContext(), spark);
				dlg.show();
			}
		});
	}

	private void listenSparkOpenButton() {
		findViewById(R.id.btn_open).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View vw) {
				Intent i = new Intent(getContext(), MediaActivity.class);
				// A spark with a MIME type opens its media URL with that type; one without it
				// passes its description to MediaActivity as an extra instead.
				if(spark.getMediaMimeType() != null) {
					i.setDataAndType(Uri.parse(spark.getMediaUrl()), spark.getMediaMimeType());
				} else {
					i.putExtra(MediaActivity.INTENT_SPARK_TEXT, spark.getDescription());
				}
				getContext().startActivity(i);				
			}
		});
	}

	public Spark getSpark() {
		return spark;
	}

	public void setSpark(Spark spark, boolean ratingEnabled) {
		this.spark = spark;
		this.ratingEnabled = ratingEnabled;
		updateView(spark);
	}

	/**
	 * A null GPS location shows the unknown string, and the thumbs buttons are removed with GONE
	 * when rating is disabled.
	 */
	protected void updateView(Spark attachedSpark) {
		setContentControls();
		((TextView)findViewById(R.id.txtvw_description))
			.setText(attachedSpark.getDescription());
		((TextView)findViewById(R.id.txtvw_date))
			.setText(Formatter.getRelativeDateString(getContext(), attachedSpark.getCreated()));
		((TextView)findViewById(R.id.txtvw_view_count))
			.setText(String.format("%d", attachedSpark.getViewCount()));

		UserItem user = attachedSpark.getFromUser();
		this.imgvwAvatar.setUser(user);
		((TextView)findViewById(R.id.txtvw_username))
			.setText(user.getName());
		if(attachedSpark.getGPSLocation() == null) {
			((TextView)findViewById(R.id.txtvw_location))
				.setText(getContext().getString(R.string.unknown));
		} else {
			((TextView)findViewById(R.id.txtvw_location))
				.setText(attachedSpark.getGPSLocation());
		}
		
		vwRating.setRating(attachedSpark.getRatingNum(), attachedSpark.getRatingTotal());
		
		if(ratingEnabled) {
			findViewById(R.id.btn_thumbs_down).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_thumbs_up).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_thumbs_down).setVisibility(View.GONE);
			findViewById(R.id.btn_thumbs_up).setVisibility(View.GONE);
		}
	}

	private void setContentControls() {
		// Both control groups are hidden first, so a header that switches sparks never keeps the
		// previous type's controls; text sparks end with both hidden.
		vwAudioControls.setVisibility(View.GONE);
		vwImageAndVideoControls.setVisibility(View.GONE);
		if(spark.getSparkType() == Spark.Type.SparkTypeAudio) {
			vwAudioControls.setVisibility(View.VISIBLE);
			vwAudioControls.setMediaUri(spark.getMediaMimeType(), Uri.parse(spark.getMediaUrl()));
		} else if(spark.getSparkType() == Spark.Type.SparkTypeImage) {
			vwImageAndVideoControls.setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.btn_open)).setImageResource(R.drawable.button_gofullscreen);
			findViewById(R.id.btn_open).setVisibility(View.VISIBLE);

			// The preview is requested at the full screen width and a height of 94.
			ImageRequestManager.loadSparkImageMedia(spark,
				(ImageView)findViewById(R.id.imgvw_content_preview), null,
				Backstage.displayMetrics.widthPixels, 94);
		} else if(spark.getSparkType() == Spark.Type.SparkTypeVideo) {
			vwImageAndVideoControls.setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.btn_open)).setImageResource(R.drawable.button_play_video);
			findViewById(R.id.btn_open).setVisibility(View.VISIBLE);
			// Expects every video-type spark to be a SparkVideo; without a screenshot URL the
			// preview image is left unchanged.
			SparkVideo videoSpark = (SparkVideo)spark;
			if(videoSpark.getScreenshotUrl() != null) {
				ImageRequestManager.fetchBitmapFromUrlAndSet
					(videoSpark.getScreenshotUrl(),	(ImageView)findViewById(R.id.imgvw_content_preview),
						null, this);
			}
		}
	}

	/**
	 * Receives the comment request once CommentPostingHelper reports the comment posted.
	 */
	public static interface SendCommentListener {
		public void commentSent(CommentSparkRequest apiRequest);
	}
	
	public void setSendListener(final SendCommentListener listener) {
		findViewById(R.id.txtvw_post_comment).setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View vw, int keyCode, KeyEvent event) {
				boolean result;
				// Only the key-down of Enter posts and is consumed; every other key event returns
				// false, so normal typing proceeds.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					postComment(listener, vw);
					result = true;
				} else {
					result = false;
				}
				return result;
			}
		});
		
		Button btnSend = (Button)findViewById(R.id.btn_send);
		// The send button is optional in the layout, so the Enter key may be the only way to post.
		if(btnSend != null) {
			btnSend.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View btn) {
					postComment(listener, findViewById(R.id.txtvw_post_comment));
				}
			});
		}
	}

	/**
	 * The helper asks getAPIRequest for a request built from the field's text, then reports back.
	 * The cast in onCommentPosted holds because getAPIRequest always returns a CommentSparkRequest
	 * for this spark's media id.
	 */
	protected void postComment(final SendCommentListener listener, View vw) {
		CommentPostingHelper.postComment
			((TextView)vw, new CommentPostingHelper.CommentPostedListener() {
				
				@Override
				public void onCommentPosted(BackgroundHttpRequest apiRequest) {
					listener.commentSent((CommentSparkRequest)apiRequest);
				}
				
				@Override
				public BackgroundHttpRequest getAPIRequest(String commentText) {
					return new CommentSparkRequest(spark.getMediaId(), commentText);
				}
			});
	}

	/**
	 * Only the audio controls are told to stop, and only if they were found at construction.
	 */
	public void stopMediaPlayback() {
		if(vwAudioControls != null)
			vwAudioControls.stopPlayback();
	}
	
}
