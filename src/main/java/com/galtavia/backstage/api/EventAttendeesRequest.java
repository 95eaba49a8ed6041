/*
 * Fetches one page of an event's participant list and hands the participants node to the EventItem
 * together with the page and page size.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.EventItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;

public class EventAttendeesRequest extends XMLRequest {
	
	protected final int page;
	protected final int pageSize;
	private final long eventId;
	
	public EventAttendeesRequest(long eventId, int page, int pageSize) {
		this.eventId = eventId;
		this.page = page;
		this.pageSize = pageSize;
	}
	
	@Override
	public String getCommand() {
		return "eventParticipantList/" + eventId;
	}

	@Override
	public String getParams() {
		// The 1-based page is sent 0-based, so page 2 goes out as page=1.
		HTTPQueryBuilder query = new HTTPQueryBuilder().add("bandId", "75").add("page", String.valueOf(page - 1)).add("pageSize", String.valueOf(pageSize));
		return query.toString();
	}

	public void updateEvent(EventItem event) {
		// Without a participants child the event is left unchanged.
		if (resultNode.hasChild("participants")) {
			event.loadMoreAttendees(resultNode.getChild("participants"), page, pageSize);
		}
	}
}
