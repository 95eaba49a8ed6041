/*
 * Builds the query for one page of songs in a given album; this class reads nothing back from the
 * response.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class MusicAlbumSongsRequest extends XMLRequest {

	protected final long albumId;
	protected final int page;
	protected final int pageSize;

	public MusicAlbumSongsRequest(long albumId, int page, int pageSize) {
		super();
		this.albumId = albumId;
		this.page = page;
		this.pageSize = pageSize;
	}

	public String getCommand() {
		return "musicSongsAlbum";
	}

	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
				.add("page", page - 1)
				.add("pageSize", pageSize)
				.add("albumId", albumId)
				.add("clientType", "6");

		return builder.toString();
	}

}
