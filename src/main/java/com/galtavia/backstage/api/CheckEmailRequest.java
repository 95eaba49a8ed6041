/*
 * Asks the server whether an email is already registered, using a band-scoped path, and maps the
 * plain-text result to an enum.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class CheckEmailRequest extends XMLRequest {

	private String email;

	public CheckEmailRequest(String email) {
		this.email = email;
	}

	@Override
	public String getCommand() {
		return "checkEmail";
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
	
	/**
	 * Only the exact strings "false" and "true" are recognized; any other content, including an
	 * empty one, yields ERROR.
	 */
	public EMAIL_CHECK_RESULT getCheckResult() {
		if ("false".equals(resultNode.getContent())) {
			return EMAIL_CHECK_RESULT.NOT_FOUND;
		} else if ("true".equals(resultNode.getContent())) {
			return EMAIL_CHECK_RESULT.EXISTS;
		}
		return EMAIL_CHECK_RESULT.ERROR;
	}
	
	public enum EMAIL_CHECK_RESULT {
		EXISTS,
		NOT_FOUND,
		ERROR
	}

}
