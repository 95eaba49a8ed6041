/*
 * Shows one spark as a wall gallery card: its description, a content-type preview, the author's
 * avatar and name, relative date, view count, location, comment count and rating. setSpark stores
 * the spark in a field and redraws the card. The rating-button listener reads that field whenever
 * it needs the spark, and calls updateView again after a rating changes it. For video and image
 * sparks, updateView starts an asynchronous load that later replaces the placeholder preview.
 * setClickListeners tags its buttons with whatever spark is current when it runs, so it belongs
 * after setSpark.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.ImageRequestManager;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.data.SparkVideo;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.Formatter;

public class TheWallGalleryItem extends LinearLayout
{
	/**
	 * Null until setSpark runs, and read again by the rating provider each time it needs the
	 * spark.
	 */
	protected Spark spark;
	
	protected AvatarView imgvwAvatar;
	protected RatingView vwRating;
	
	public TheWallGalleryItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TheWallGalleryItem(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();

		imgvwAvatar = (AvatarView)findViewById(R.id.imgvw_avatar);
		imgvwAvatar.enableOpenProfileOnClick();
		
		vwRating = (RatingView)findViewById(R.id.vw_rating);

		// Needs the inflated children, because the listener is attached to buttons inside this
		// layout.
		listenRatingControls();
	}
	
	protected void listenRatingControls()
	{
		// The provider returns the field itself rather than a copy taken now, so rating clicks act
		// on whichever spark was set last.
		RatingButtonsListener.defaultAttach(this, new RatingButtonsListener.SparkProvider() {

			@Override
			public void onSparkUpdated()
			{
				updateView(spark);
			}
			
			@Override
			public Spark getSpark()
			{
				return spark;
			}
		});
	}
	
	
	public void setSpark(Spark spark)
	{
		this.spark = spark;
		updateView(spark);
	}
	
	
	/**
	 * Expects a non-null spark whose author is also non-null, because the author's name and handle
	 * are read without a check.
	 */
	protected void updateView(Spark spark)
	{
		((TextView)findViewById(R.id.txtvw_description)).setText(spark.getDescription());

		
		ImageView imgvwSparkType = (ImageView)findViewById(R.id.imgvw_content_type);
		
		ImageButton btnOpen = (ImageButton)findViewById(R.id.btn_open);
		// Image and video get a loading drawable that the fetch below replaces. Text and any
		// unrecognised type share the text preview through the default branch.
		switch (spark.getSparkType())
		{
			case SparkTypeAudio:
				imgvwSparkType.setImageResource(R.drawable.coverflow_audiopreview);
				btnOpen.setImageResource(R.drawable.button_play_video);
			break;
			
			case SparkTypeImage:
				imgvwSparkType.setImageResource(R.drawable.coverflow_loading);
				btnOpen.setImageResource(R.drawable.button_gofullscreen);
			break;
			
			case SparkTypeVideo:
				imgvwSparkType.setImageResource(R.drawable.coverflow_loading);
				btnOpen.setImageResource(R.drawable.button_play_video);
			break;
			
			case SparkTypeText:
			default:
				imgvwSparkType.setImageResource(R.drawable.coverflow_textpreview);
				btnOpen.setImageResource(R.drawable.button_gofullscreen);
			break;
		}

		findViewById(R.id.btn_open).setVisibility(VISIBLE);
		
		UserItem user = spark.getFromUser();

		imgvwAvatar.setUser(user);
		
		((TextView)findViewById(R.id.txtvw_username)).setText(user.getName());
		((TextView)findViewById(R.id.txtvw_date)).setText(Formatter.getRelativeDateString(getContext(), spark.getCreated()));
		((TextView)findViewById(R.id.txtvw_view_count)).setText(String.format("%d", spark.getViewCount()));
		// A missing GPS location shows the localized "unknown" string instead of an empty field.
		if (spark.getGPSLocation() == null)
			((TextView)findViewById(R.id.txtvw_location)).setText(getContext().getString(R.string.unknown));
		else
			((TextView)findViewById(R.id.txtvw_location)).setText(spark.getGPSLocation());
		
		Button btnComment = (Button)findViewById(R.id.btn_comments);
		// getQuantityString picks the plural form from the count and also formats it in, so a
		// count of 1 selects the singular entry and 5 the plural one.
		btnComment.setText(getContext().getResources().getQuantityString(R.plurals.n_comments, spark.getCommentCount(), spark.getCommentCount()));
		
		vwRating.setRating(spark.getRatingNum(), spark.getRatingTotal());
		
		// users cannot rate their own sparks
		if (spark.getFromUser().getHandle() == Backstage.loginManager.getLoggedInUserHandle())
		{
			findViewById(R.id.btn_thumbs_down).setVisibility(INVISIBLE);
			findViewById(R.id.btn_thumbs_up).setVisibility(INVISIBLE);
		}
		else
		{
			findViewById(R.id.btn_thumbs_down).setVisibility(VISIBLE);
			findViewById(R.id.btn_thumbs_up).setVisibility(VISIBLE);
		}
		
		
		if (spark.getSparkType() == Spark.Type.SparkTypeVideo)
		{
			// The cast requires video-type sparks to be SparkVideo instances. With no screenshot
			// URL, the loading placeholder set above stays.
			SparkVideo videoSpark = (SparkVideo)spark;
			
			if (videoSpark.getScreenshotUrl() != null)
				ImageRequestManager.fetchBitmapFromUrlAndSet(videoSpark.getScreenshotUrl(), imgvwSparkType, null, this);
		}
		else if (spark.getSparkType() == Spark.Type.SparkTypeImage)
		{
			// Requests the image at 180×180.
			ImageRequestManager.loadSparkImageMedia(spark, imgvwSparkType, null, 180, 180);
		}
	}
	
	
	/**
	 * The tags capture the spark at call time, so a later setSpark leaves both buttons tagged with
	 * the earlier spark.
	 */
	public void setClickListeners(OnClickListener commentsClickListener, OnClickListener openClickListener)
	{
		findViewById(R.id.btn_comments).setTag(spark);
		findViewById(R.id.btn_comments).setOnClickListener(commentsClickListener);
		
		findViewById(R.id.btn_open).setTag(spark);
		findViewById(R.id.btn_open).setOnClickListener(openClickListener);
	}
}
