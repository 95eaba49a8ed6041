/*
 * Header for a members screen about the current user: after inflation it caches its child views,
 * then forwards avatar actions and profile data to the user block, fills the event-stats text, and
 * manages the segments of a segmented control.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.data.UserItem;

public class MembersViewMeHeader extends LinearLayout {
	protected SegmentedControl vwSegmentControl;

	public UserprofileBlock vwUser;
	public View vwCommentBlock;
	public EditText txtvwNewComment;
	public View vwEventStatsBlock;
	protected TextView vwEventStats;

	public MembersViewMeHeader(Context context) {super(context);}
	public MembersViewMeHeader(Context context, AttributeSet attrs) {super(context, attrs);}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Lookups run here, after the children exist; calling the public methods before inflation
		// finishes meets null fields.
		vwUser = (UserprofileBlock)findViewById(R.id.vw_userblock);
		vwCommentBlock = findViewById(R.id.vw_post_comment_wrapper);
		txtvwNewComment = (EditText)findViewById(R.id.txtvw_post_comment);
		vwEventStatsBlock = findViewById(R.id.vw_event_stats_wrapper);
		vwEventStats = (TextView)findViewById(R.id.txtvw_event_stats);
		vwSegmentControl = (SegmentedControl)findViewById(R.id.sgmvw_me_segments);
	}
	
	public void setAvatarClickAction(String txt, OnClickListener listener) {vwUser.imgvwAvatar.setActionWithOverlay(txt, listener);}
	
	public void update(UserItem user) {vwUser.updateView(user);}
	
	public void updateEventsStats(int attending, int checkins) {
		// The resource string holds two format placeholders filled in order, for example 3
		// attended events and 7 check-ins.
		vwEventStats.setText(String.format(getContext().getString(R.string.Attended_to_n_events_n_check_ins), attending, checkins));
	}

	/**
	 * The segment methods do nothing when the layout lacks sgmvw_me_segments, so the header works
	 * with or without that control.
	 */
	public void addSegment(int txtResId) {
		if (vwSegmentControl != null) vwSegmentControl.createButton(txtResId);
	}

	public void selectSegment(int index) {
		if (vwSegmentControl != null) vwSegmentControl.setSelectedButton(index);
	}

	public void setSegmentBadge(int index, String txt) {
		if (vwSegmentControl != null) vwSegmentControl.setBadgeText(index, txt);
	}
}
