/*
 * Sends a login command with the username and password as query parameters. The user's name,
 * handle and nick are then read from the success/user node of the parsed response.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class LoginRequest extends XMLRequest {

	private String username;
	private String password;

	public LoginRequest(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public String getCommand() {
		return "login";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder()
			.add("bandId", "75")
			.add("username", username)
			.add("password", password);

		return builder.toString();
	}
	
	public final String getUsername() {
		// Each getter needs a parsed response; without one it throws instead of returning a
		// default.
		if (resultNode == null) throw new RuntimeException("Application internal error");
		// Falls back to an empty string when the response has no success child, or when that child
		// has no user child.
		return (resultNode.hasChild("success") && resultNode.getChild("success", 0).hasChild("user") ? resultNode.getChild("success", 0).getChild("user", 0).getAttribute("name") : "");
	}

	public final long getUserHandle() {
		if (resultNode == null) throw new RuntimeException("Application internal error");
		return (resultNode.hasChild("success") && resultNode.getChild("success", 0).hasChild("user") ? resultNode.getChild("success", 0).getChild("user", 0).getLongAttribute("name", 0) : 0);
	}

	public String getNickname() {
		if (resultNode == null) throw new RuntimeException("Application internal error");
		return resultNode.getChild("success", 0).getChild("user", 0).getAttribute("nick");
	}

}
