/*
 * A horizontal row of the notifications list that displays one feed item's type text, description
 * and relative date. Its layout is inflated into itself when it is built, and setFeedItem fills
 * the fields. A view button is shown only for feed types that lead to a spark or comment.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.data.FeedItem;
import com.galtavia.backstage.util.Formatter;

public class NotificationsListItem  extends LinearLayout {

	public NotificationsListItem(Context context) {
		super(context);
		init(context);
	}
	
	public NotificationsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		setOrientation(HORIZONTAL);
		// Inflating with this row as the root attaches the layout's children directly to it, which
		// is why setFeedItem can find them by id.
		inflate(context, R.layout.notifications_listitem, this);
	}

	public void setFeedItem(FeedItem item) {		
		((TextView)findViewById(R.id.txtvw_typetext)).setText(item.getTypeText(getContext()));
		((TextView)findViewById(R.id.txtvw_description)).setText(item.getDescription());
		((TextView)findViewById(R.id.txtvw_date)).setText(Formatter.getRelativeDateString(getContext(), item.getCreated()));
		View viewButton = findViewById(R.id.btn_view);
		// The layout may lack the button, so the null check leaves such rows unchanged.
		if (viewButton != null) {
			if (item.getType() == FeedItem.ItemType_kFeedItemTypeSendSpark || item.getType() == FeedItem.ItemType_kFeedItemTypeOwnSparkComment || item.getType() == FeedItem.ItemType_kFeedItemTypeNewComment)
				viewButton.setVisibility(View.VISIBLE);
			else
				viewButton.setVisibility(View.GONE);
		}
	}
	
}
