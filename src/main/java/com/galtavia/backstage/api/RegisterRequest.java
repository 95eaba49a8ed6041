/*
 * Registers an account from Facebook profile data, sending email, gender and avatar URL with a
 * freshly generated password.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.FacebookData;
import com.galtavia.backstage.util.HTTPQueryBuilder;

import java.security.SecureRandom;

public class RegisterRequest extends XMLRequest {

	private final FacebookData fbData;

	public RegisterRequest(FacebookData fbData) {
		this.fbData = fbData;
	}

	@Override
	public String getCommand() {
		return "register";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder()
			.add("clientType", "1")
			.add("email", fbData.email)
			.add("nick", fbData.email)
			.add("gender", fbData.gender)
			.add("avatarUrl", fbData.avatarUrl)
			.add("password", getRandomPassword());

		return builder.toString();
	}

	@Override
	public String getPath() {
		// The path is derived from the command through getPathWithBandId.
		return getPathWithBandId(getCommand());
	}

	private final String getRandomPassword() {
		// Each call draws a new SecureRandom long and formats it in decimal, so the value may
		// carry a minus sign.
		return "" + new SecureRandom().nextLong();
	}

}
