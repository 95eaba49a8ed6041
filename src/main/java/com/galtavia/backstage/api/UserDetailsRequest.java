/*
 * Fetches a user's profile together with a page of comments. getUser builds a new UserItem from
 * the response, while updateUser refreshes one that already exists.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.ItemFactory;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;

public class UserDetailsRequest extends XMLRequest {

	protected final long userHandle;
	protected final boolean dontUpdateViewCount;
	protected final int page;
	protected final int pageSize;

	public UserDetailsRequest(long userHandle, boolean updateViewCount, int page, int pageSize) {
		this.userHandle = userHandle;
		// Stored inverted because the server flag is negative, so updateViewCount true sends
		// dontUpdateViewCount=false.
		this.dontUpdateViewCount = !updateViewCount;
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
			.add("dontUpdateViewCount", String.valueOf(dontUpdateViewCount))
			.add("page", String.valueOf(page-1))	// server pages are zero-based
			.add("pageSize", String.valueOf(pageSize))
			.toString();
	}

	public UserItem getUser() {
		// Returns null when the response has no user element, and comments are loaded only when a
		// user was built.
		UserItem user = null;
		if (resultNode.hasChild("user")) {
			user = (UserItem) ItemFactory.get(resultNode.getChild("user"), UserItem.class);
			if (resultNode.hasChild("comments"))
				user.loadMoreComments(resultNode.getChild("comments"), page, pageSize);
		}
		return user;
	}

	/**
	 * Profile and comments are applied independently, so comments are appended even when the user
	 * element is absent.
	 */
	public void updateUser(UserItem user) {
		if (resultNode.hasChild("user")) {
			user.update(resultNode.getChild("user"));
		}
		if (resultNode.hasChild("comments")) {
			user.loadMoreComments(resultNode.getChild("comments"), page, pageSize);
		}
	}

}
