package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.data.EventItem;

/**
 * holds one event data with a single graphic background. 
 * Does NO ADAPTED SIZING (!)
 */
public class BandTabShowsListItem extends LinearLayout {

	/**
	 * The next gig background goes to the first upcoming item, the upcoming one to later upcoming
	 * items, the past one to all others.
	 */
	private static final int gigBgImageNext = R.drawable.nextgig_background;
	private static final int gigBgImageUpcoming = R.drawable.upcominggig_background;
	private static final int gigBgImagePast = R.drawable.pastgig_background;
	
	public BandTabShowsListItem(Context context) {
		super(context);
	}
	
	public BandTabShowsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * set ONE Event to the view which is displayed
	 * @param show Event data to be displayed
	 * @param isNextShow whether this upcoming item is the next gig and gets the "next gig" background
	 */
	public void setShow(EventItem show, boolean isNextShow) {
		// Select Background color according to the Show attributes.
		if (show.isUpcoming())
			if (isNextShow)
				this.setBackgroundResource(gigBgImageNext);
			else
				this.setBackgroundResource(gigBgImageUpcoming);
		else
			this.setBackgroundResource(gigBgImagePast);			

		// Select FlyerImg to show
		if (show.isUpcoming()) {
			// Exactly one flyer image is shown; GONE keeps the hidden one from taking space.
			findViewById(R.id.imgvw_upcoming_gig).setVisibility(VISIBLE);
			findViewById(R.id.imgvw_past_gig).setVisibility(GONE);
		} else {
			findViewById(R.id.imgvw_upcoming_gig).setVisibility(GONE);
			findViewById(R.id.imgvw_past_gig).setVisibility(VISIBLE);
		}

		// set description
		TextView vwDescription = (TextView)findViewById(R.id.txtvw_description);
		vwDescription.setText( show.getDescription() );
		
		TextView vwHost = (TextView)findViewById(R.id.txtvw_message);
		vwHost.setText( show.getMessage() );
		
		// The count is passed twice, once to pick the plural form and once as the format argument.
		// With 3 attendees and 2 comments the text is the n_attending string, ", ", then the
		// n_shouts string; with 0 comments the shouts part is left out.
		String strCounters;
		int attendeesCount = show.getParticipantCount();
		strCounters = this.getContext().getResources().getQuantityString(R.plurals.n_attending,attendeesCount,attendeesCount);

		int commentsCount = show.getCommentCountInEventData();
		if (commentsCount > 0) {
			strCounters += ", " + this.getContext().getResources().getQuantityString(R.plurals.n_shouts,commentsCount,commentsCount);
		}
		TextView txtvwAttending = (TextView)findViewById(R.id.txtvw_attending);
		txtvwAttending.setText(strCounters);
		
		// on BuyTicketsButton, we put the specific event here
		View btnBuyTickets = findViewById(R.id.btn_buy_tickets);
		// The button carries its event as the tag, so a click handler can read back which show it
		// belongs to.
		btnBuyTickets.setTag( show );
	}
	
	/**
	 * GONE rather than INVISIBLE, so a hidden button frees its space.
	 */
	public void enableBuyLink(boolean value) {
		findViewById(R.id.btn_buy_tickets).setVisibility(value ? View.VISIBLE : View.GONE);
	}
	
}
