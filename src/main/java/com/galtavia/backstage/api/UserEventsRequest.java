/*
 * Fetches one page of the events a user joined or confirmed, and merges them into a UserItem.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;

public class UserEventsRequest extends XMLRequest {

	/**
	 * Sent unchecked as the "type" parameter, so any other int value passes straight to the
	 * server.
	 */
	public static final int REQUESTTYPE_JOINED = 0;
	public static final int REQUESTTYPE_CONFIRMED = 2;

	private final long userHandle;
	private final int type;
	private final int page;
	private final int pageSize;

	public UserEventsRequest(long userHandle, int type, int page, int pageSize) {
		this.userHandle = userHandle;
		this.type = type;
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public String getCommand() {
		return "eventsUser";
	}

	@Override
	public String getParams() {
		return new HTTPQueryBuilder()
			.add("bandId", "75")
			.add("userHandle", userHandle)
			.add("type", type)
			.add("page", String.valueOf(page-1))	// server pages are zero-based
			.add("pageSize", String.valueOf(pageSize))
			.toString();
	}

	public void updateUser(UserItem user) {
		// Events are added only when the response contains an events element, using the one-based
		// page number.
		if (resultNode.hasChild("events"))
			user.addEvents(resultNode.getChild("events"), page);

	}

}
