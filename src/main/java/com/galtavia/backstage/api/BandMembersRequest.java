/*
 * Requests one page of band community members through APIRequestForUsers, converting the 1-based
 * page into the server's 0-based page parameter.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class BandMembersRequest extends APIRequestForUsers {

	public BandMembersRequest(int page, int pageSize) {
		super("userList", page, pageSize);
	}

	@Override
	public String getCommand() {
		return getPathWithBandId("community");
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder query = new HTTPQueryBuilder().add("page", page - 1).add("pageSize", pageSize);
		return query.toString();
	}
	
}
