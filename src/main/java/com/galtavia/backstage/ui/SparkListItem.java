/*
 * Displays one spark as a list row: sender or recipient, relative date, text preview, view count,
 * rating, unread marker, comment count and a type-specific thumbnail. Child views are looked up
 * once in onFinishInflate, so a row must come from an inflated layout before setSpark is called.
 * setSpark stores the spark and calls update, which can be called again later to refresh the same
 * row. The from/to label, view count, rating, unread marker and comment count are null-checked, so
 * a layout may leave them out.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.ImageRequestManager;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.util.Formatter;

public class SparkListItem extends LinearLayout {

	private Spark spark;
	private ImageView imgvwSparkType;
	private TextView date;
	private TextView username;
	private TextView content;
	private TextView commentCount;
	private TextView viewCount;
	private RatingView vwRating;
	private ImageView imgvwUnread;
	private TextView fromto;
	
	public SparkListItem(Context context) {
		super(context);
	}

	public SparkListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		// The thumbnail, username, date and preview views found here are used later without null
		// checks, so the layout must provide them.
		super.onFinishInflate();
		this.imgvwSparkType = (ImageView)findViewById(R.id.imgvw_content_type);
		this.imgvwUnread = (ImageView)findViewById(R.id.imgvw_unread);
		this.fromto = (TextView)findViewById(R.id.txtvw_from_to);
		this.username = (TextView)findViewById(R.id.txtvw_username);
		this.date = (TextView)findViewById(R.id.txtvw_date);
		this.content = (TextView)findViewById(R.id.txtvw_preview);
		this.commentCount = (TextView)findViewById(R.id.txtvw_comment_count);
		this.viewCount = (TextView)findViewById(R.id.txtvw_view_count);
		this.vwRating = (RatingView)findViewById(R.id.vw_rating);
	}
	
	public void setSpark(Spark spark) {
		this.spark = spark;
		// The row carries the Spark and the thumbnail carries the media id, so either can be
		// recovered from the view alone.
		setTag(spark);
		this.imgvwSparkType.setTag(Long.valueOf(spark.getMediaId()));
		update();
	}
	
	public void update() {
		updateThumbnail();
		// When the logged-in user sent a spark that has a recipient, the row names the recipient
		// under a To label; otherwise it names the sender under From.
		if(spark.getFromUser().getHandle() == Backstage.loginManager.getLoggedInUserHandle() &&
				spark.getToUser() != null) {
			username.setText(spark.getToUser().getName());
			if(fromto != null)
				fromto.setText(getContext().getString(R.string.To));
		} else {
			username.setText(spark.getFromUser().getName());
			if(fromto != null)
				fromto.setText(getContext().getString(R.string.From));
		}
		
		date.setText(Formatter.getRelativeDateString(getContext(), spark.getCreated()));
		content.setText(spark.getDescription());
		if(viewCount != null)
			viewCount.setText(String.format("%d", spark.getViewCount()));
		if(vwRating != null)
			vwRating.setRating(spark.getRatingNum(), spark.getRatingTotal());
		if(imgvwUnread != null)
			imgvwUnread.setVisibility(spark.isNew() ? View.VISIBLE : View.GONE);

		updateCommentCount();
	}

	/**
	 * Private sparks are counted as replies and others as comments; the count is passed twice,
	 * once to pick the plural form and once to fill the placeholder. A count of zero hides the
	 * text with INVISIBLE, which keeps its space in the row.
	 */
	private void updateCommentCount() { 
		if(commentCount != null) {
			if(spark.getCommentCount() > 0) {
				if(spark.isPrivate()) {
					commentCount.setText(
						getContext().getResources().getQuantityString(R.plurals.n_replies,
							spark.getCommentCount(), spark.getCommentCount()));
				} else {
					commentCount.setText(
						getContext().getResources().getQuantityString(R.plurals.n_comments,
							spark.getCommentCount(), spark.getCommentCount()));
				}
				commentCount.setVisibility(View.VISIBLE);
			}
			else
				commentCount.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Only image sparks fetch real media, sized 71 by 68; other types just get a frame drawable,
	 * and unknown types fall back to the text frame.
	 */
	private void updateThumbnail() {
		switch(spark.getSparkType()) {
		case SparkTypeText:
			imgvwSparkType.setBackgroundResource
				(R.drawable.frame_textpreview_wall);
			break;
		case SparkTypeAudio:
			imgvwSparkType.setBackgroundResource
				(R.drawable.frame_audiopreview_wall);
			break;
		case SparkTypeImage:
			imgvwSparkType.setBackgroundResource
				(R.drawable.frame_mediapreview_wall_black);
			ImageRequestManager.loadSparkImageMedia(spark, null, imgvwSparkType, 71, 68);
			break;
		case SparkTypeVideo:
			imgvwSparkType.setBackgroundResource
				(R.drawable.frame_videopreview_wall);
			break;
		default:
			imgvwSparkType.setBackgroundResource
				(R.drawable.frame_textpreview_wall);
		}
	}
}
