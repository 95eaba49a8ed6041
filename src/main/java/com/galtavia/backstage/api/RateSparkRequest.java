/*
 * Sends a rating for one media item under the rate action: the rating goes out as v1 and the media
 * id as v2.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class RateSparkRequest extends APIRequestForSparks {

	/**
	 * Ratings a caller can pass to the constructor, which accepts any int.
	 */
	public static final int THUMBSUP = 5;
	public static final int THUMBSDOWN = 1;

	protected long mediaId;
	protected int rating;

	public RateSparkRequest(long mediaId, int rating) {
		super(0, 7);
		this.mediaId = mediaId;
		this.rating = rating;
	}

	public String getCommand() {
		return "mediaMgnt";
	}

	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
				.add("a", "rate")
				.add("v1", rating)
				.add("v2", mediaId);
		return builder.toString();
	}


}
