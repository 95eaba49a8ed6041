/*
 * Holds one song parsed from XML. The name is required, the number, ratings and comment count come
 * from attributes, and buy URL, editor and lyrics are optional. The album is resolved through
 * ItemFactory, so songs of the same album share one Album object. setLyrics lets callers replace
 * the lyrics after parsing.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler.Node;

public class SongItem extends ItemWithComments {

	private String name;
	private int trackNumber;
	private Album album;
	private float rating;
	private float myRating;
	private int commentCount;
	private String buyUrl;
	private String lastEditedBy;
	private String lyrics;
	
	public SongItem() {
		super();
	}
	
	public SongItem(Node node) throws RuntimeException {
		super(node);
	}

	@Override
	protected void parse(Node inNode) throws RuntimeException {
		if (!inNode.hasChild("name")) {
			throw new RuntimeException("Empty album name!");
		} else {
			name = inNode.getChild("name").getContent();
		}
		// Read as a number and truncated to int; for example, 3.7 becomes 3.
		trackNumber = (int)inNode.getNumericAttribute("number", 0);
		commentCount = (int)inNode.getLongAttribute("commentCount", 0);
		rating = (float)inNode.getNumericAttribute("rating", 0.0);
		// The user's own rating is stored apart from the overall rating, and both default to 0.
		myRating = (float)inNode.getNumericAttribute("myRating", 0.0);
		
		if (inNode.hasChild("buyUrl")) {
			buyUrl = inNode.getChild("buyUrl").getContent();
		}
		
		if (inNode.hasChild("lastEditedBy")) {
			lastEditedBy = inNode.getChild("lastEditedBy").getContent();
		}
		
		if (inNode.hasChild("lyrics")) {
			lyrics = inNode.getChild("lyrics").getContent();
		}
		
		// Creates or updates the cached Album from this child, so that child needs a name and an
		// artistName, or the song's own parse throws too.
		if (inNode.hasChild("album")) {
			album = (Album)ItemFactory.get(inNode.getChild("album"), Album.class);
		}
	}

	public String getName() {
		return name;
	}
	
	public String getAlbumName() {
		// Returns an empty string rather than null when the song has no album.
		return album != null ? album.getName() : "";
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public float getRating() {
		return rating;
	}

	public float getMyRating() {
		return myRating;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public String getBuyUrl() {
		return buyUrl;
	}

	public String getLastEditedBy() {
		return lastEditedBy;
	}

	public String getLyrics() {
		return lyrics;
	}

	/**
	 * A later parse of a node with a "lyrics" child overwrites the value set here.
	 */
	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}
	
}
