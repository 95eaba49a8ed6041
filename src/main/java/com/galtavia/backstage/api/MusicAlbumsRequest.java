/*
 * Fetches one page of albums and merges it into a pageable list. The first page replaces the list
 * contents and later pages are appended. Page and item totals are taken from the response.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.Album;
import com.galtavia.backstage.data.ItemFactory;
import com.galtavia.backstage.util.HTTPQueryBuilder;
import com.galtavia.backstage.util.PageableArrayList;

import java.util.ArrayList;

public class MusicAlbumsRequest extends XMLRequest {

	private final int page;
	private final int pageSize;

	public MusicAlbumsRequest(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public String getCommand() {
		return "musicAlbums";
	}

	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
				.add("page", String.valueOf(page - 1))
				.add("pageSize", String.valueOf(pageSize))
				.add("clientType", "6");
		return builder.toString();
	}

	public void updateAlbumsList(PageableArrayList<Album> albums) {

		if (resultNode == null) throw new RuntimeException("result node not found");

		// Clearing only on page 1 lets later pages accumulate; loading page 2 first appends to
		// whatever the list already holds.
		if (page == 1) {
			albums.clear();
		}

		if (resultNode.hasChild("albums")) {
			// Missing attributes fall back to one page and zero items.
			albums.setPageCount( (int) resultNode.getChild("albums").getLongAttribute("pageCount", 1));
			albums.setItemCount( (int) resultNode.getChild("albums").getLongAttribute("itemCount", 0));
			ArrayList<APIResponseXMLHandler.Node> albumNodes = resultNode.getChild("albums").getChildren("album");
			for (APIResponseXMLHandler.Node albumNode : albumNodes) {
				albums.add((Album) ItemFactory.get(albumNode, Album.class));
			}
		}

		// Recorded even when the response has no albums node, so the page counts as loaded with
		// nothing added.
		albums.setPagesLoaded(page);

	}

}
