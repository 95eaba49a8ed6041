/*
 * Sets a user's status text through the users/<handle> command, with a=status and the text in v1.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class UserUpdateStatusRequest extends XMLRequest {
	
	private final long userHandle;
	private final String status;

	public UserUpdateStatusRequest(final long userHandle, final String status) {
		this.userHandle = userHandle;
		this.status = status;
	}
		
	@Override
	public String getCommand() {
		return "users/" + userHandle;
	}

	@Override
	public String getParams() {
		return new HTTPQueryBuilder()
			.add("a", "status")
			.add("v1", status)
			.toString();
	}
}
