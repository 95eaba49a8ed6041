/*
 * Requests one page of comments for a music album and merges the response into an Album. The
 * album's own fields are refreshed first, then the comments page is loaded.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.Album;
import com.galtavia.backstage.util.HTTPQueryBuilder;

public class MusicAlbumCommentsRequest extends XMLRequest {

	protected final long albumId;
	protected final int page;
	protected final int pageSize;

	public MusicAlbumCommentsRequest(long albumId, int page, int pageSize) {
		super();
		this.albumId = albumId;
		this.page = page;
		this.pageSize = pageSize;
	}

	public String getCommand() {
		return "musicAlbumComments";
	}

	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
					  .add("albumId", String.valueOf(albumId))
					  .add("page", String.valueOf(page - 1))
					  .add("pageSize", String.valueOf(pageSize))
					  .add("clientType", "6");
		return builder.toString();
	}

	public void updateAlbum(Album album) {
		APIResponseXMLHandler.Node responseNode = getResponseNode();
		album.updateFromNode(responseNode);
		if (responseNode.hasChild("comments")) {
			// The one-based page number is passed on here, not the zero-based value that was sent.
			album.loadMoreComments(responseNode.getChild("comments"), page, pageSize);
		}
	}

}
