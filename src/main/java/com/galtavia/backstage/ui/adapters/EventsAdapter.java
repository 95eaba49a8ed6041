/*
 * Shows a PageableArrayList of EventItem as BandTabShowsListItem rows, marking the first row as
 * the next show when it is upcoming and offering a buy link only where allowed. Each new row gets
 * two shared listeners. A row click becomes the ListView's item click, using the position kept in
 * the row's tag. The buy button, when it carries an EventItem tag, opens that event's buy link in
 * a browser through an ACTION_VIEW intent.
 */
package com.galtavia.backstage.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.data.EventItem;
import com.galtavia.backstage.ui.BandTabShowsListItem;
import com.galtavia.backstage.util.PageableArrayList;

public class EventsAdapter extends BaseAdapter {
	
	private PageableArrayList<EventItem> events;
	private Context context;
	/**
	 * Set once in the constructor; when false, no row enables its buy link whatever the event
	 * data.
	 */
	private boolean buyLinksEnabled;

	public EventsAdapter(Context context, boolean buyLinksEnabled) {
		super();
		this.context = context;
		this.buyLinksEnabled = buyLinksEnabled;
	}

	public void setEvents(PageableArrayList<EventItem> events) {
		this.events = events;
	}

	@Override
	public int getCount() {
		return events == null ? 0 : events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return events.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = View.inflate(context, R.layout.bandtab_shows_listitem, null);
			convertView.findViewById(R.id.btn_buy_tickets).setOnClickListener(buyButtonListener);
			convertView.setOnClickListener(itemClickListener);
		}
		
		// Stored on every bind, not only on inflation, because a recycled view moves to a new
		// position and itemClickListener reads it from here.
		convertView.setTag(position);
		EventItem event = (EventItem) getItem(position);
		boolean isNextShow = position==0 && event.isUpcoming();
		((BandTabShowsListItem) convertView).setShow((EventItem) getItem(position), isNextShow);
		((BandTabShowsListItem) convertView).enableBuyLink(buyLinksEnabled && event.getBuyLink() != null && event.isUpcoming());
		
		return convertView;
	}
	
	/**
	 * Expects the row's direct parent to be the ListView, and always passes 0 as the item id
	 * rather than the event id.
	 */
	protected View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			ListView lstv = (ListView) v.getParent();
			lstv.performItemClick(v, position, 0);
		}
	};
	
	protected View.OnClickListener buyButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() != null) {
				EventItem event = (EventItem) v.getTag();
				Uri ticketsUrl = Uri.parse(event.getBuyLink());
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, ticketsUrl);
				v.getContext().startActivity(launchBrowser);
			}
		}
	};

}
