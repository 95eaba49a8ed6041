/*
 * Fetches one page of the band's newest events and appends them to a PageableArrayList, recording
 * the server's page count and the number of pages loaded.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.EventItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;
import com.galtavia.backstage.util.PageableArrayList;

import java.util.ArrayList;

public class BandEventsRequest extends XMLRequest {
	private int page;
	private final int pageSize;

	public BandEventsRequest(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}


	@Override
	public String getCommand() {
		return "eventsBandNewest";
	}

	@Override
	public String getParams() {
		// Pages are 1-based here and 0-based on the server, so page 1 is sent as page=0.
		HTTPQueryBuilder query = new HTTPQueryBuilder().add("bandId", "75").add("page", String.valueOf(page - 1)).add("pageSize", String.valueOf(pageSize));
		return query.toString();
	}
	
	public void loadBandEvents(PageableArrayList<EventItem> events) {
		if (resultNode.hasChild("events")) {
			events.setPageCount((int)resultNode.getChild("events").getLongAttribute("pageCount", 1L));
			ArrayList<APIResponseXMLHandler.Node> eventNodes = resultNode.getChild("events").getChildren("event");
			for (APIResponseXMLHandler.Node eventNode: eventNodes) {
				try {
					// An event that fails to parse is skipped, so one bad node does not lose the
					// rest of the page.
					events.add(new EventItem(eventNode));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Set even when no events child came back, so the list's loaded-page count still advances.
		events.setPagesLoaded(page);
    }
	
}
