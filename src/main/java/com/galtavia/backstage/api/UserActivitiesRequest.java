/*
 * Fetches one page of a user's activities and merges them into an existing UserItem after the
 * response arrives.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;

public class UserActivitiesRequest extends XMLRequest {

	protected final long userHandle;
	protected final int page;
	protected final int pageSize;

	public UserActivitiesRequest(long userHandle, int page, int pageSize) {
		this.userHandle = userHandle;
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public String getCommand() {
		return "users/" + userHandle;
	}

	@Override
	public String getParams() {
		return new HTTPQueryBuilder()
			.add("bandId", "75")
			.add("show", "activities")
			.add("page", String.valueOf(page-1))	// server pages are zero-based
			.add("pageSize", String.valueOf(pageSize))
			.toString();
	}

	public void updateUser(UserItem user) {
		// If the response has no activities element, the user is left unchanged; the page number
		// passed on is still the one-based value from the constructor.
		if (resultNode.hasChild("activities"))
			user.addActivities(resultNode.getChild("activities"), page);

	}

}
