/*
 * Base class for items that carry a paged list of comments. loadMoreComments turns "message"
 * children into Comment objects and records the paging counts, and the getters read the resulting
 * list.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler.Node;
import com.galtavia.backstage.util.PageableArrayList;

import java.util.ArrayList;

public abstract class ItemWithComments extends Item {

	/**
	 * Stays null until the first load, so getCommentsList can return null while the count getters
	 * report 0.
	 */
	private PageableArrayList<Comment> comments;
	
	public ItemWithComments() {
		super();
	}
	
	public ItemWithComments(Node node) throws RuntimeException {
		super(node);
	}
	
	/* Comments */
	public int getCommentsPagesLoaded() {
		return comments == null ? 0 : comments.getPagesLoaded();
	}
	
	public int getCommentsLoaded() {
		return comments == null ? 0 : comments.size();
	}
	
	public boolean hasMoreComments() {
		return comments == null ? true : comments.hasMorePages();
	}
	
	public PageableArrayList<Comment> getCommentsList() {
		return comments;
	}
	
	public Comment getComment(int index) {
		return comments.get(index);
	}
	
	public void loadMoreComments(Node commentsCoordinatorNode, int page, int perPage) {
		// Absent attributes default to 1 page and 0 items.
		int pageCount = (int)commentsCoordinatorNode.getLongAttribute("pageCount", 1);
		int itemCount = (int)commentsCoordinatorNode.getLongAttribute("itemCount", 0);
    	if (comments == null) {
    		comments = new PageableArrayList<Comment>(perPage);
    	}
    	// Page 1 restarts the list, and other pages append to it; loading the same later page
    	// twice adds its comments twice.
    	if (page == 1) {
    		comments.clear();
    	}
    	comments.setPageCount(pageCount);
    	comments.setItemCount(itemCount);
		ArrayList<Node> msgNodes = commentsCoordinatorNode.getChildren("message");
		for (Node msg : msgNodes) {
			try {
				// Comments are built directly rather than cached through ItemFactory. A message
				// without text throws, and that message is skipped.
				Comment comment = new Comment(msg);
				comments.add(comment);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	comments.setPagesLoaded(page);
	}
	
	public void clearComments() {
		if (comments != null) {
			comments.clear();
		}
	}
	
	
}
