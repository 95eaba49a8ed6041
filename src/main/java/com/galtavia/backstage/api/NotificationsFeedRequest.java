/*
 * Requests one page of the notifications feed. The whole parsed response is handed to a UserItem,
 * together with its one-based page number, to be merged.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;

public class NotificationsFeedRequest extends XMLRequest {

	private final int page;
	private final int pageSize;


	public NotificationsFeedRequest(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public String getCommand() {
		return "notificationsFeed";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
		                                                 .add("page", String.valueOf(page - 1))
		                                                 .add("pageSize", String.valueOf(pageSize));

		return builder.toString();
	}

	public void updateUser(UserItem user) {
		// Unlike the other updaters here, the root result node is passed on without checking for
		// any child element.
		user.addNotifications(resultNode, page);
	}


}
