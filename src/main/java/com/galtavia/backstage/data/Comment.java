/*
 * Parses one comment message from XML. The "text" child is required; without it the constructor
 * throws. "created" is passed to Date as milliseconds since the epoch, and the author comes from a
 * from/user child.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler.Node;

import java.util.Date;

public class Comment extends Item {
	protected String		text;
	protected Date		created;
	protected UserItem  from;
	
	public Comment (Node msgNode) throws RuntimeException {
		super(msgNode);
	}
	
	@Override
	protected void parse(Node msgNode) throws RuntimeException {
		if (msgNode.hasChild("text")) {
			text = msgNode.getChild("text").getContent();
		} else {
			throw new RuntimeException("empty comment");
		}
		if (msgNode.hasChild("created")) {
			created = new Date(msgNode.getChild("created").getLongContent());
		}
		if (msgNode.hasChild("from") && msgNode.getChild("from").hasChild("user")) {
			// The author is resolved through the ItemFactory cache, so comments by the same user
			// share one UserItem.
			from = (UserItem)ItemFactory.get(msgNode.getChild("from").getChild("user"), UserItem.class);
		}
	}	
	
	public String getText() {
		return text;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public UserItem getFrom() {
		return from;
	}
	
}
