/*
 * Registers a new account by email, nickname and password, then reads the created user's handle
 * and password from the success node of the response.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class EmailRegisterRequest extends XMLRequest {

	private String email;
	private String password;
	private String nick;

	public EmailRegisterRequest(String email, String password, String nick) {
		this.email = email;
		this.password = password;
		this.nick = nick;
	}

	@Override
	public String getCommand() {
		return "registerFast";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder query = new HTTPQueryBuilder().add("bandId", "75").add("emailRegister", "true").add("email", email).add("username", nick).add("password", password);
		return query.toString();
	}

	public final long getUserHandle() {
		if (resultNode == null) {
			throw new RuntimeException("Application internal error");
		}
		// Returns 0 when there is no success child or no user under it; otherwise the handle is
		// the user's username attribute.
		return resultNode.hasChild("success") && resultNode.getChild("success", 0).hasChild("user") ?
				resultNode.getChild("success", 0).getChild("user", 0).getLongAttribute("username", 0L) : 0;
	}

	public String getPassword() {
		if (resultNode == null) {
			throw new RuntimeException("Application internal error");
		}
		// Unlike getUserHandle this has no fallback, so call it only after getUserHandle returned
		// a nonzero handle.
		return resultNode.getChild("success", 0).getChild("user", 0).getAttribute("password");
	}
}
