/*
 * Looks up a user by email on a band-scoped path and reads the user's handle and nickname from the
 * success node.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class FBLoginRequest extends XMLRequest {

	private String email;

	public FBLoginRequest(String email) {
		this.email = email;
	}

	@Override
	public String getCommand() {
		return "FBlogin";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder query = new HTTPQueryBuilder().add("email", email);
		return query.toString();
	}
	
	@Override
	public String getPath() {
		return getPathWithBandId(getCommand());
	}
	
	public long getUserHandle() {
		if (resultNode == null) {
			throw new RuntimeException("Application internal error");
		}
		// The handle is the user node's name attribute parsed as a long; it is 0 when success or
		// user is missing, and a non-numeric name throws NumberFormatException.
		return (resultNode.hasChild("success") && resultNode.getChild("success").hasChild("user")) ? Long.valueOf(resultNode.getChild("success", 0).getChild("user").getAttribute("name")) : 0L;
	}
	
	public String getUserNickname() {
		if (resultNode == null) {
			throw new RuntimeException("Application internal error");
		}
		// Returns null when there is no nick under success.
		return (resultNode.hasChild("success") && resultNode.getChild("success").hasChild("nick")) ? resultNode.getChild("success", 0).getChild("nick").getContent() : null;
	}
}
