/*
 * Fetches one page of songs ordered by a chosen sort key and merges them into a pageable list.
 * Page 1 replaces the list and later pages are appended. Page and item totals are read from the
 * response.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.ItemFactory;
import com.galtavia.backstage.data.SongItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;
import com.galtavia.backstage.util.PageableArrayList;

import java.util.ArrayList;

public class MusicSongsRequest extends XMLRequest {

	/**
	 * Values for the constructor's sortType argument, sent unchanged as the "sort" parameter.
	 */
	public static String SORTTYPE_RELEASETIME = "releaseTime";
	public static String SORTTYPE_COMMENTCOUNT = "commentCount";
	public static String SORTTYPE_RATING = "rating"; // most popular songs

	private final String sortType;
	private final int page;
	private final int pageSize;

	public MusicSongsRequest(String sortType, int page, int pageSize) {
		this.sortType = sortType;
		this.page = page;
		this.pageSize = pageSize;
	}

	public String getCommand() {
		return "musicSongsAll";
	}

	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
				.add("sort", sortType)
				.add("page", String.valueOf(page - 1))
				.add("pageSize", String.valueOf(pageSize))
				.add("clientType", "6");

		return builder.toString();
	}

	public void updateSongsList(PageableArrayList<SongItem> songs) {

		// Throws when no response has been parsed, rather than leaving the list untouched.
		if (resultNode == null) throw new RuntimeException("result node not found");

		if (page == 1) {
			songs.clear();
		}

		if (resultNode.hasChild("songs")) {
			// Without these attributes the list reports one page and zero items. Larger long
			// values are narrowed by the int cast.
			songs.setPageCount( (int) resultNode.getChild("songs").getLongAttribute("pageCount", 1));
			songs.setItemCount( (int) resultNode.getChild("songs").getLongAttribute("itemCount", 0));
			ArrayList<APIResponseXMLHandler.Node> songNodes = resultNode.getChild("songs").getChildren("song");
			for (APIResponseXMLHandler.Node songNode : songNodes) {
				songs.add((SongItem) ItemFactory.get(songNode, SongItem.class));
			}
		}

		// The page is recorded as loaded even if no songs node was present.
		songs.setPagesLoaded(page);

	}

}
