/*
 * Saves a user's public profile by sending the profilePublic command, with the fields read from
 * the UserItem as query parameters. Optional fields are sent only when they are set.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;

import java.util.Calendar;

public class UserEditProfileRequest extends XMLRequest {
	
	private final UserItem user;

	public UserEditProfileRequest(final UserItem user) {
		
		this.user = user;		
	}

	@Override
	public String getCommand() {
		return "profilePublic";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder query = new HTTPQueryBuilder()
			.add("bandId", "75")
			.add("page", "1");
		// An age of zero or less is treated as unset and left out.
		if (user.getAge() > 0) {
			query.add("age", user.getAge());
		}
		if (user.getBirthday() != null) {
			query.add("dateOfBirthDay", user.getBirthday().get(Calendar.DAY_OF_MONTH))
				.add("dateOfBirthMonth", user.getBirthday().get(Calendar.MONTH)+1)  // Calendar months are zero-based
				.add("dateOfBirthYear", user.getBirthday().get(Calendar.YEAR));
		}
		if (user.getLikes() != null) {
			query.add("likes", user.getLikes());
		}
		if (user.getLocation() != null) {
			query.add("location", user.getLocation());
		}
		// Any gender other than MALE, including null, is sent as "F".
		query.add("gender", user.getGender() == UserItem.Gender.MALE ? "M" : "F");

		return query.toString();
	}

}
