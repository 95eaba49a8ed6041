/*
 * Lists sparks for one ContentFilter by mapping the filter to a server command name. Paging values
 * from the APIRequestForSparks constructor and an optional search query are sent as query
 * parameters.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class SparksRequest extends APIRequestForSparks {

	public enum ContentFilter {
		BAND_NEWEST, BAND_MOST_COMMENTED, BAND_TOP_RATED, BAND_MOST_VIEWED, BAND_SEARCH,
		PUBLIC_NEWEST, PUBLIC_TOP10, PUBLIC_MOST_COMMENTED, PUBLIC_TOP_RATED, PUBLIC_MOST_VIEWED, 
		PUBLIC_SEARCH,
		MY_SPARKS
	}
	
	protected ContentFilter contentFilter;
	protected String searchQuery;
	
	public SparksRequest(ContentFilter contentFilter, int page, int pageSize) {
		super(page, pageSize);
		this.contentFilter = contentFilter;
	}

	@Override
	public String getCommand() {
		String command;
		// Each search filter uses "searchPublic" only once a query is set; without one it falls
		// back to the newest listing of its own scope.
		switch (contentFilter){
		case BAND_NEWEST: command = "sparksBandNewest"; break;
		case BAND_MOST_COMMENTED: command = "sparksBandMostCommented"; break;
		case BAND_TOP_RATED: command = "sparksBandMostRated"; break;
		case BAND_MOST_VIEWED: command = "sparksBandMostViewed"; break;
		case BAND_SEARCH: command = searchQuery == null ? "sparksBandNewest" : "searchPublic"; break;
		case PUBLIC_NEWEST: command = "sparksPublicNewest"; break;
		case PUBLIC_TOP10: command = "sparksPublicTop10"; break;
		case PUBLIC_MOST_COMMENTED: command = "sparksPublicMostCommented"; break;
		case PUBLIC_TOP_RATED: command = "sparksPublicMostRated"; break;
		case PUBLIC_MOST_VIEWED: command = "sparksPublicMostViewed"; break;
		case PUBLIC_SEARCH: command = searchQuery == null ? "sparksPublicNewest" : "searchPublic"; break;
		case MY_SPARKS: command = "myOutbox"; break;
		default: command = "sparksBandNewest"; break;
		}
		return command;
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder queryBuilder = new HTTPQueryBuilder()
			.add("bandId", "75")
			.add("page", getPage()-1)
			.add("pageSize", getPageSize());
		// "q" is added whenever a query is set, even for filters that are not search filters.
		if (searchQuery != null)
			queryBuilder.add("q", searchQuery);
		return queryBuilder.toString();
	}

	public ContentFilter getContentFilter() {
		return contentFilter;
	}

	/**
	 * Set this before the command and params are built, because it changes both the command of the
	 * search filters and the query string.
	 */
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

}
