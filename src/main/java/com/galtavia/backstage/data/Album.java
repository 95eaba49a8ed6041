/*
 * Holds one album parsed from an API XML node and its tracks, which are loaded page by page.
 * Parsing requires the name and artistName children and reads the other fields when they are
 * present. loadTracks sends a background request for the first page and passes the response to
 * loadMoreTracks, then tells the listener. updateFromNode parses the album again from the "album"
 * child of a wrapping node, updating this object in place.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.APIResponseXMLHandler;
import com.galtavia.backstage.api.APIResponseXMLHandler.Node;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest.ResponseHandler;
import com.galtavia.backstage.api.MusicAlbumSongsRequest;
import com.galtavia.backstage.api.XMLRequest;
import com.galtavia.backstage.util.PageableArrayList;

import java.util.ArrayList;

public class Album extends ItemWithComments {
	/**
	 * Called after loadTracks has stored the first page of tracks; it is not called when the
	 * request fails.
	 */
	public interface AlbumEventListener {
		void onTracksLoaded(Album album);
	}
	
	private String name;
	private String artist;
	private String description;
	/**
	 * Stays null until the first loadMoreTracks call, so the track getters treat null as no tracks
	 * loaded yet, with more still to fetch.
	 */
	private PageableArrayList<SongItem> tracks;
	private String coverImage;
	private float rating;
	private int commentCount;
	private String buyUrl;
	private String lastEditedBy;
	
	
	public Album() {
		super();
	}
	
	public Album(APIResponseXMLHandler.Node albumNode) throws RuntimeException {
		super(albumNode);
	}
	
	@Override
	protected void parse(APIResponseXMLHandler.Node albumNode) throws RuntimeException {
		// Attributes that are absent fall back to 0, and the long comment count is narrowed to
		// int.
		commentCount = (int)albumNode.getLongAttribute("commentCount", 0);
		rating = (float)albumNode.getNumericAttribute("rating", 0.0);
		
		// A missing name or artistName throws, which aborts the Item constructor or the
		// ItemFactory call that started the parse.
		if (!albumNode.hasChild("name")) {
			throw new RuntimeException("Empty album name!");
		} else {
			name = albumNode.getChild("name").getContent();
		}
		
		if (!albumNode.hasChild("artistName")) {
			throw new RuntimeException("Empty artist name!");
		} else  {
			artist = albumNode.getChild("artistName").getContent();
		}
		
		// Optional children that are absent leave the field unchanged, so a re-parse through
		// updateFromNode keeps the earlier values.
		if (albumNode.hasChild("coverImage")) {
			coverImage = albumNode.getChild("coverImage").getContent();
		}
		
		if (albumNode.hasChild("description")) {
			description = albumNode.getChild("description").getContent();
		}
				
		if (albumNode.hasChild("buyUrl")) {
			buyUrl = albumNode.getChild("buyUrl").getContent();
		}
		
		if (albumNode.hasChild("lastEditedBy")) {
			lastEditedBy = albumNode.getChild("lastEditedBy").getContent();
		}
	}

	public String getCoverImageUrl() {
		return coverImage;
	}
	
	public String getName() {
		return name;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getCommentCount() {
		return commentCount;
	}
	
	public float getRating() {
		return rating;
	}
	
	public String getBuyUrl() {
		return buyUrl;
	}
	
	public String getLastEditedBy() {
		return lastEditedBy;
	}
	
	/**
	 * The ids are read again before parse; a node without an "album" child changes nothing.
	 */
	public void updateFromNode(Node node) {
		if (node.hasChild("album")) {
			parseIdentifiers(node.getChild("album"));
			parse(node.getChild("album"));				
		}
	}
	
	/* Tracks */
	public int getTracksPagesLoaded() {
		return tracks == null ? 0 : tracks.getPagesLoaded();
	}
	
	public int getTracksLoaded() {
		return tracks == null ? 0 : tracks.size();
	}
	
	public int getTracksCount() {
		return tracks == null ? 0 : tracks.getItemCount();
	}
	
	public boolean hasMoreTracks() {
		// Before any page has loaded this reports true, so the caller fetches the first page.
		return tracks == null ? true : tracks.hasMorePages();
	}
	
	/**
	 * Precondition: tracks must already have been loaded, and index must be below
	 * getTracksLoaded().
	 */
	public SongItem getTrack(int index) {
		return tracks.get(index);
	}
	
	/**
	 * perPage is used only when the list is first created; page 1 empties the list, and any other
	 * page appends to it.
	 */
	public void loadMoreTracks(Node songsCordinatorNode, int page, int perPage) {
		if (tracks == null) {
			tracks = new PageableArrayList<SongItem>(perPage);
		}    					
		if (page == 1) {
			tracks.clear();
		}
		
		// Without a "songs" child the page and item counts keep their old values, but pagesLoaded
		// still advances to page.
		if (songsCordinatorNode.hasChild("songs")) {
			tracks.setPageCount((int)songsCordinatorNode.getChild("songs").getLongAttribute("pageCount", 1));
			tracks.setItemCount((int)songsCordinatorNode.getChild("songs").getLongAttribute("itemCount", 0));
			ArrayList<Node> songNodes = songsCordinatorNode.getChild("songs").getChildren("song");
			for (Node songNode : songNodes) {
				// A song node that fails to parse, or does not resolve to a SongItem, is logged
				// and skipped, so a page can hold fewer than perPage tracks.
				try {
					SongItem song = (SongItem)ItemFactory.get(songNode, SongItem.class);
					tracks.add(song);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		tracks.setPagesLoaded(page);
	}
	
	public void clearTracks() {
		tracks.clear();
	}
	
	public void loadTracks(final AlbumEventListener listener) {
		// Requests page 1 with 99 items per page, so one call covers up to 99 tracks.
		APIRequestManager.perform(
			new MusicAlbumSongsRequest(getId(), 1, 99),
			new ResponseHandler() {
				@Override
				public void onSuccess(BackgroundHttpRequest apiRequest) {
					Node songDataNode = ((XMLRequest)apiRequest).getResponseNode();
					// Passes the same page and perPage as the request, so the list restarts and
					// its page size matches the request.
					loadMoreTracks(songDataNode, 1, 99);
					if (listener != null) {
						listener.onTracksLoaded(Album.this);
					}
				}

				// On failure nothing is stored and the listener is not called.
				@Override
				public void onFailure(BackgroundHttpRequest apiRequest,
						String errorMessage) {
					
				}
			}
		);
	}
}
