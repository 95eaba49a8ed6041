/*
 * Fetches one spark together with a page of its comments. The result can be built into a new
 * Spark, or its comments can be merged into an existing one.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.ItemFactory;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.util.HTTPQueryBuilder;

public class SparkDetailsRequest extends XMLRequest {

	protected final long mediaId;
	protected final boolean dontUpdateViewCount;
	protected final int page;
	protected final int pageSize;

	public SparkDetailsRequest(long mediaId, boolean updateViewCount, int page, int pageSize) {
		this.mediaId =  mediaId;
		// The constructor takes the positive flag and stores its inverse for the
		// dontUpdateViewCount parameter; passing true sends "false".
		this.dontUpdateViewCount = !updateViewCount;
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public String getCommand() {
		// The media id is part of the command path: 42 gives "sparkComment/42".
		return "sparkComment/" + String.valueOf(mediaId);
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
		                                                 .add("dontUpdateViewCount", String.valueOf(dontUpdateViewCount) )
		                                                 .add("page", String.valueOf(page - 1) )
		                                                 .add("pageSize", String.valueOf(pageSize) );
		return builder.toString();
	}

	public Spark loadSpark() {
		// Returns null when the response has no spark child.
		return (resultNode.hasChild("spark") ? (Spark) ItemFactory.get(resultNode.getChild("spark"), Spark.class) : null);
	}

	public void loadDetailsInto(Spark spark) {
		// Only comments are merged here; the other spark fields in the response are ignored.
		if (resultNode.hasChild("spark")) {
			if (resultNode.getChild("spark").hasChild("comments")) {
				spark.loadMoreComments(resultNode.getChild("spark").getChild("comments"), page, pageSize);
			}
		}
	}
}
