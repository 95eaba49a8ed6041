/*
 * Posts a comment to a user at users/<handle>, reusing UserDetailsRequest's state with fixed
 * constructor arguments and sending the text as v1.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class CommentUserRequest extends UserDetailsRequest {

	private final String comment;

	public CommentUserRequest(long userHandle, String comment) {
		super(userHandle, false, 1, 7);
		this.comment = comment;
	}

	@Override
	public String getCommand() {
		return "users/" + userHandle;
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder query = new HTTPQueryBuilder().add("bandId", "75").add("a", "post").add("v1", comment);
		return query.toString();
	}

}
