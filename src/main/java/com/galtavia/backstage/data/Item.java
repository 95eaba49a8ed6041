package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler.Node;

/**
 * Abstract class Item used as a base for all application data item classes 
 */
public abstract class Item {
	protected long	id;		// Backstage database primary ID
	protected long	mediaId;	// Backstage database media ID
	
	protected Item() {
	
	}
	
	/**
	 * A null node leaves id and mediaId at 0 and skips parse. parse runs before subclass field
	 * initializers, so parsed fields must not have initial values, or those values overwrite what
	 * parse stored.
	 */
	protected Item(Node inNode) throws RuntimeException {
		if (inNode != null) {
			parseIdentifiers(inNode);
			parse(inNode);
		}
	}

	/**
	 * Called from Item class constructor to set primary and media IDs
	 * from inNode XML node
	 */
	protected void parseIdentifiers(Node inNode) throws RuntimeException {
		// Missing attributes give 0, which ItemFactory treats as uncacheable.
		this.id = inNode.getLongAttribute("id", 0);
		this.mediaId = inNode.getLongAttribute("mediaId", 0);
	}
	
	/**
	 * Abstract method implemented in all items to parse
	 * these from inNode (XML node)
	 */
	protected abstract void parse(Node inNode) throws RuntimeException;
	
	public long getId() {
		return id;
	}

	public long getMediaId() {
		return mediaId;
	}
	
	@Deprecated
	protected String getStringContent(Node contentNode) throws RuntimeException {
		if (contentNode == null) {
			throw new RuntimeException("API response node error");
		} else {
			return contentNode.getContent();			
		}
	}
}
