/*
 * Posts a comment on a media item through mediaMgnt; it extends SparkDetailsRequest with fixed
 * constructor arguments but replaces its command and parameters.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class CommentSparkRequest extends SparkDetailsRequest {

	protected final String comment;

	public CommentSparkRequest(long mediaId, String comment) {
		super(mediaId, false, 1, 7);
		this.comment = comment;
	}


	@Override
	public String getCommand() {
		return "mediaMgnt";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder query = new HTTPQueryBuilder().add("bandId", "75").add("a", "post").add("v1", comment).add("v2", mediaId);
		return query.toString();
	}

}
