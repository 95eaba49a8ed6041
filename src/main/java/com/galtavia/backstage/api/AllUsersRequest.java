/*
 * Builds the query for the all-users call: band id 75, a zero-based page, the page size, an
 * optional search string and at most one sort flag. The parent class parses the reply under its
 * "users" element.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class AllUsersRequest extends APIRequestForUsers {

	public enum SORTING {
		NONE,
		VIEWCOUNT,
		ACTIVENESS,
		COMMENTEDCOUNT,
		JOINDATE,
		ONLINE
	}

	private SORTING sortBy;
	private String search;

	public AllUsersRequest(int page, int pageSize) {
		super("users", page, pageSize);
		sortBy = SORTING.NONE;
	}
	public AllUsersRequest(int page, int pageSize, SORTING sortBy) {
		super("users", page, pageSize);
		this.sortBy = sortBy;
	}


	@Override
	public String getCommand() {
		return APIDefinition.allUsers;
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder();
		builder.add("bandId", "75");
		// Callers count pages from 1 but the server counts from 0, so page 1 is sent as "0".
		builder.add("page", String.valueOf(page-1));
		builder.add("pageSize", String.valueOf(pageSize));
		if (search != null) {
			builder.add("search", search);
		}
		if (sortBy != SORTING.NONE) {
			addSortByStatement(builder);
		}
		return builder.toString();
	}

	private void addSortByStatement(HTTPQueryBuilder builder) {
		switch (sortBy) {
		case VIEWCOUNT:
			builder.add("sortByViewCount", "true");
			break;
		case ACTIVENESS:
			builder.add("sortByPublicPostCount", "true");
			break;
		case COMMENTEDCOUNT:
			builder.add("sortByCommentCount", "true");
			break;
		case JOINDATE:
			builder.add("sortByLoginTime", "true");
			break;
		case ONLINE:
			builder.add("online", "true");
			break;
		default:
			break;
		}
	}

	/**
	 * APIRequest.getURI builds and stores the URI only while none is stored, so set the search
	 * before the first getURI call.
	 */
	public void addSearchString(String search) {
		this.search = search;
	}
}
