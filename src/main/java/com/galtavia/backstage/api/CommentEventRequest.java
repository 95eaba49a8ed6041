/*
 * Posts a comment about an event through the mediaMgnt command. The text goes as v1 and the media
 * id as v2, with the event id added as its own parameter. These are the same fields
 * CommentSparkRequest sends, plus eventId.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class CommentEventRequest extends XMLRequest {

	private final long eventId;
	private final long mediaId;
	private final String comment;

	public CommentEventRequest(long eventId, long mediaId, String comment) {
		this.eventId = eventId;
		this.mediaId = mediaId;
		this.comment = comment;
	}

	@Override
	public String getCommand() {
		return "mediaMgnt";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder query = new HTTPQueryBuilder().add("bandId", "75").add("a", "post").add("v1", comment).add("v2", mediaId).add("eventId", eventId);
		return query.toString();
	}

}
