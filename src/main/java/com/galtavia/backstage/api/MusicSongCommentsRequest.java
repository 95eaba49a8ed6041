/*
 * Builds the query for one page of comments on a song, given its id; nothing is read back from the
 * response here.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class MusicSongCommentsRequest extends XMLRequest {

	private final long songId;
	private final int page;
	private final int pageSize;

	public MusicSongCommentsRequest(long songId, int page, int pageSize) {
		super();
		this.songId = songId;
		this.page = page;
		this.pageSize = pageSize;
	}

	public String getCommand() {
		return "musicSongComments";
	}

	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
				.add("page", page - 1)
				.add("pageSize", pageSize)
				.add("songId", songId)
				.add("clientType", "6");

		return builder.toString();
	}

}
