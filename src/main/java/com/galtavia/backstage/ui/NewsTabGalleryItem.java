/*
 * Shows one spark as a page of a horizontal gallery: a header with preview, author, date,
 * location, views, rating and comment count, followed by a paged list of comments. The owner calls
 * setSpark to bind data, then loadSparkDetails to fetch the first page of comments. Scrolling to
 * the end of the list, or posting a comment, calls loadComments. The detailsRequest field is
 * non-null while a fetch is in flight, which blocks further paging. Results are merged into the
 * shared Spark object, and the comments adapter reads from it.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.CommentSparkRequest;
import com.galtavia.backstage.api.ImageRequestManager;
import com.galtavia.backstage.api.SparkDetailsRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.app.MediaActivity;
import com.galtavia.backstage.data.Comment;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.data.SparkVideo;
import com.galtavia.backstage.ui.adapters.CommentsAdapter;
import com.galtavia.backstage.ui.adapters.DefaultCommentsAdapter;
import com.galtavia.backstage.ui.pages.UserDetailsPage;
import com.galtavia.backstage.util.CommentPostingHelper;
import com.galtavia.backstage.util.ErrorHandler;

import java.text.DateFormat;

public class NewsTabGalleryItem extends ScreenWideFrameLayout  {
	protected Spark spark;
	
	protected PagingListView vwContent;
	protected View vwHeader;
	protected LoadFooter vwFooter;
	
	protected CommentsAdapter contentAdapter;
	
	
	private TextView pageCounter;
	private ImageView previewImage;
	private TextView previewText;
	private TextView description;
	private TextView username;
	private AvatarView imgvwAvatar;
	private TextView postDate;
	private TextView postLocation;
	private TextView viewCount;
	private RatingView sparkRating;
	private TextView commentsHeaderText;
	private ImageButton btnOpen;
	/**
	 * Request in flight for comment details. A null value means no request is in flight, and the
	 * paging listener checks this before starting another.
	 */
	private SparkDetailsRequest detailsRequest;
	
	/**
	 * Instantiates a new gallery item
	 * @param context the context
	 */
	public NewsTabGalleryItem(final Context context) {
	    super(context);
	}

	/**
	 * Instantiates a new gallery item
	 * @param context the context
	 * @param attrs the attribute set
	 */
	public NewsTabGalleryItem(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Must run first: it inflates vwHeader and btnOpen, which the following listener setups
		// look up and attach to.
		setupCommentsList();
		listenCommentEditor();
		listenRatingControls();
		listenSparkOpenButton();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		//Center the listview content horizontally
		final View listContent = this.findViewById(R.id.lstvw_content);
		if (listContent != null) {
			// Offset that centers the list horizontally. For example, a width of 720 with a list
			// width of 600 gives 60, so the list is laid out from 60 to 660 while its top and
			// bottom stay unchanged.
			int centerPos = (getMeasuredWidth() - listContent.getMeasuredWidth()) / 2;
			listContent.layout(centerPos, listContent.getTop(), centerPos + listContent.getMeasuredWidth(), listContent.getBottom());
		}
	}
	
	protected void listenRatingControls() {
		RatingButtonsListener.defaultAttach(vwHeader, new RatingButtonsListener.SparkProvider() {
			
			@Override
			public void onSparkUpdated() {
				// When the rating buttons change the spark, the whole header is redrawn so that
				// the rating and counts show the new values.
				updateView(spark);
			}
			
			@Override
			public Spark getSpark() {
				return spark;
			}
		});		
	}
	
	private void listenSparkOpenButton() {
		btnOpen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), MediaActivity.class);
				// Media sparks open their URL with the MIME type. Sparks without media pass their
				// description text instead.
				if (spark.getMediaMimeType() != null)
					i.setDataAndType(Uri.parse(spark.getMediaUrl()), spark.getMediaMimeType());
				else
					i.putExtra(MediaActivity.INTENT_SPARK_TEXT, spark.getDescription());
				getContext().startActivity(i);				
			}
		});
	}
	
	private void setupCommentsList() {
		vwContent = (PagingListView) findViewById(R.id.lstvw_content);
		vwContent.setFocusableInTouchMode(false);
		createContentHeader();
		vwContent.addHeaderView(vwHeader);
		vwFooter = (LoadFooter) View.inflate(getContext(), R.layout.listview_footer_narrow, null);
		vwContent.addFooterView(vwFooter);
		vwContent.setVerticalScrollBarEnabled(false);
		vwContent.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {
			
			@Override
			public void onLoadMoreContent() {
				// Only one page request at a time, and only when the spark reports more comments.
				// Loading continues after the highest page loaded so far.
				if (detailsRequest == null && spark.hasMoreComments())
					loadComments(spark.getCommentsPagesLoaded() + 1);
			}
		});		
		
		contentAdapter = new DefaultCommentsAdapter();
		vwContent.setAdapter(contentAdapter);
		vwContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listview, View v, int position, long id) {
				// Rows are identified by the Comment stored as the row view's tag. Header, footer
				// and any row without one are ignored.
				Object item = v.getTag();
				if (Comment.class.isInstance(item))
					Backstage.displayPage(new UserDetailsPage(getContext(), ((Comment)item).getFrom()));
			}});
	}
	
	/**
	 * Inflated separately and added as a list header, so the spark details scroll together with
	 * the comments.
	 */
	protected void createContentHeader() {
		vwHeader = View.inflate(getContext(), R.layout.newstab_galleryitem_header, null);
		pageCounter = (TextView) vwHeader.findViewById(R.id.txtvw_pagecounter);
		previewText = (TextView) vwHeader.findViewById(R.id.txtvw_description);
		previewImage = (ImageView) vwHeader.findViewById(R.id.imgvw_preview);
		description = (TextView) vwHeader.findViewById(R.id.txtvw_description2);
		btnOpen = (ImageButton) vwHeader.findViewById(R.id.btn_open);
		username = (TextView) vwHeader.findViewById(R.id.txtvw_username);
		imgvwAvatar = (AvatarView) vwHeader.findViewById(R.id.imgvw_avatar);
		postDate = (TextView) vwHeader.findViewById(R.id.txtvw_post_date);
		postLocation = (TextView) vwHeader.findViewById(R.id.txtvw_post_location);
		viewCount = (TextView) vwHeader.findViewById(R.id.txtvw_spark_viewcount);
		sparkRating = (RatingView) vwHeader.findViewById(R.id.vw_rating);
		commentsHeaderText = (TextView) vwHeader.findViewById(R.id.txtvw_comments_header);
	}

	@SuppressWarnings("unused")
	protected void setListWidthByImage(View v, View image) {
		BitmapDrawable b = (BitmapDrawable) image.getBackground();
		int width = b.getBitmap().getWidth();
		
		final float scale = v.getContext().getResources().getDisplayMetrics().density;
		width = (int) (width * scale + 0.5f);
		
		v.setLayoutParams(new RelativeLayout.LayoutParams(width, v.getMeasuredHeight()));
	}
	
	/**
	 * Position and total are shown as given, e.g. 3 and 10 give "3 / 10". The adapter receives the
	 * same Spark that later comment loads fill.
	 */
	public void setSpark(Spark spark, int position, int total){
		this.spark = spark;
		pageCounter.setText(String.format("%d / %d", position, total));
		updateView(spark);
		contentAdapter.setItem(spark);
		contentAdapter.notifyDataSetChanged();
	}
		
	/**
	 * Each type case sets the preview, the description visibility and the open button's icon. Text
	 * sparks and any unlisted type fall to the default case, which shows the description in the
	 * preview area and hides the second description field.
	 */
	protected void updateView(Spark spark) {
		switch (spark.getSparkType()) {
		case SparkTypeAudio:
			previewText.setVisibility(View.INVISIBLE);
			previewImage.setImageResource(R.drawable.previewplaceholder_audio);
			description.setText(spark.getDescription());
			description.setVisibility(View.VISIBLE);
			btnOpen.setImageResource(R.drawable.button_play_video);
			break;

		case SparkTypeImage:
			previewText.setVisibility(View.INVISIBLE);
			previewImage.setImageResource(R.drawable.previewplaceholder_text);
			ImageRequestManager.loadSparkImageMedia(spark, previewImage, null, 225, 170);
			description.setVisibility(View.VISIBLE);
			description.setText(spark.getDescription());
			btnOpen.setImageResource(R.drawable.button_gofullscreen);
			break;

		case SparkTypeVideo:
			previewText.setVisibility(View.INVISIBLE);
			// The video case assumes a video-type spark is a SparkVideo instance.
			final SparkVideo sparkVideo = ((SparkVideo) spark);
			
			if(sparkVideo.getScreenshotUrl() != null) {
				ImageRequestManager.fetchBitmapFromUrlAndSet(sparkVideo.getScreenshotUrl(), previewImage, null, this);
			} else {
				previewImage.setImageResource(R.drawable.previewplaceholder_text);
			}
			description.setText(spark.getDescription());
			description.setVisibility(View.VISIBLE);
			btnOpen.setImageResource(R.drawable.button_play_video);
			break;

		default:
			previewText.setVisibility(View.VISIBLE);
			previewText.setText(spark.getDescription());
			previewImage.setImageResource(R.drawable.previewplaceholder_text);
			description.setVisibility(View.GONE);
			btnOpen.setImageResource(R.drawable.button_text);
			break;
		}
		// The open button is made visible for every type, after the icon is chosen.
		btnOpen.setVisibility(View.VISIBLE);
		
		username.setText(spark.getFromUser().getName());
		imgvwAvatar.setUser(spark.getFromUser());
		imgvwAvatar.enableOpenProfileOnClick();
		postDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(spark.getCreated()));

		if (spark.getGPSLocation() != null) 
			postLocation.setText(postLocation.getContext().getString(R.string.Posted_from_label) + ": " + spark.getGPSLocation());
		else
			postLocation.setText("");
				
		viewCount.setText(String.format("%d", spark.getViewCount()));
		
		sparkRating.setRating(spark.getRatingNum(), spark.getRatingTotal());
		updateCommentCount(spark);
		
		// The footer state follows the spark's paging flag, so a spark that has no more comments
		// shows the finished state immediately.
		if (spark.hasMoreComments())
			vwFooter.setStatus(LoadFooter.Status.STAYHERE);
		else
			vwFooter.setStatus(LoadFooter.Status.DONE);
	}
	
	private void updateCommentCount(Spark spark) {
		int numComments = spark.getCommentCount();
		// The count is passed both to pick the plural form and to fill the format, e.g. 1 gives
		// the singular string and 5 the plural.
		commentsHeaderText.setText(getContext().getResources().getQuantityString(R.plurals.N_COMMENTS, numComments, numComments));
	}
	
	protected void listenCommentEditor() {
		final View vwCommentEditor = vwHeader.findViewById(R.id.txtvw_post_comment);
		vwCommentEditor.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The dialog opens only on finger up. Returning true consumes every touch event on
				// this view, including the down event.
				if ((v == vwCommentEditor) && (event.getAction() == MotionEvent.ACTION_UP))
					CommentPostingHelper.openEntryDialogAndPost(getContext(), new CommentPostingHelper.CommentPostedListener() {						
						
						@Override
						public BackgroundHttpRequest getAPIRequest(String commentText) {
							return (new CommentSparkRequest(spark.getMediaId(), commentText));
						}
						
						@Override
						public void onCommentPosted(BackgroundHttpRequest request) {
							// After a successful post, page 1 is reloaded so the new comment and
							// the updated count appear.
							loadComments(1);
							Backstage.notifySparkUpdate(getContext(), null);
						}
					}, vwCommentEditor);
				
				return true;
			}
		});
	}	
	
	private void loadComments(int page) {
		// Replacing detailsRequest marks a fetch as in flight. Both response handlers set it back
		// to null.
		detailsRequest = new SparkDetailsRequest(spark.getMediaId(), false, page, 7);
		detailsRequest.fire(new BackgroundHttpRequest.ResponseHandler(){

			@Override
			public void onSuccess(BackgroundHttpRequest request) {
				((SparkDetailsRequest)request).loadDetailsInto(spark);
				detailsRequest = null;
				updateCommentCount(spark);
				contentAdapter.notifyDataSetChanged();
				vwFooter.setStatus(spark.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
				// The header and list sizes may change with the new comments, so a new layout pass
				// is requested.
				requestLayout();
				// True only while at most one comments page has been loaded, such as after the
				// initial load or a reload of page 1.
				if (spark.getCommentsPagesLoaded() < 2)
					Backstage.requestNotifications(getContext());
			}

			@Override
			public void onFailure(BackgroundHttpRequest request,String reason) {
				// On failure the footer returns to the spark's paging state so that another scroll
				// can retry.
				vwFooter.setStatus(spark.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
				detailsRequest = null;
				ErrorHandler.handleAPIError(getContext(), (APIRequest) request);
			}}
		);
		vwFooter.setStatus(LoadFooter.Status.LOADING);
	}
	
	public void loadSparkDetails() {
		// Only the first load fetches. Later calls do nothing once any page has been loaded.
		if (spark.getCommentsPagesLoaded() == 0)
			loadComments(1);
	}
}
