/*
 * Requests one page of the user's messages and adds the returned sparks to a UserItem for that
 * page.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;

public class PrivateMessagesRequest extends XMLRequest {

	private final int page;
	private final int pageSize;

	public PrivateMessagesRequest(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public String getCommand() {
		return "myMessages";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
		    																						 .add("page", String.valueOf(page - 1) )
		                                                 .add("pageSize", String.valueOf(pageSize) );
		return builder.toString();
	}

	public void updateUser(UserItem user) {
		// When the response has no sparks child, the user is left unchanged.
		if (resultNode.hasChild("sparks")) {
			user.addPrivateMessages(resultNode.getChild("sparks"), page);
		}
	}

}
