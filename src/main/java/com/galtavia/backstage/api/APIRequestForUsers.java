/*
 * Parses a paged user list from the response's result node into a PageableArrayList, reading user
 * elements from a collection whose name each subclass supplies. Page numbers count from 1: page 1
 * starts a fresh list, and later pages add to it and mark how many pages are loaded.
 */
package com.galtavia.backstage.api;

import android.util.Log;

import com.galtavia.backstage.data.ItemFactory;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.PageableArrayList;

import java.util.ArrayList;

public abstract class APIRequestForUsers extends XMLRequest {
	protected final int page;
	protected final int pageSize;

	/**
	 * Users collection node name in response XML
	 */
	private final String collectionNodeName;

	public static ArrayList<UserItem> testUsers;

	/**
	 * collectionNodeName is the child of the result node that holds the user elements, such as
	 * "users".
	 */
	public APIRequestForUsers(final String collectionNodeName,
							  final int page, final int pageSize) {
		this.collectionNodeName = collectionNodeName;
		this.page = page;
		this.pageSize = pageSize;
	}

	/**
	 * Receive data from the response
	 * @param users collection to receive data
	 * @throws RuntimeException for failed parsing
	 */
	public void getUsers(final PageableArrayList<UserItem> users) {
		if (page == 1) {
			users.clear();
		}
		if (resultNode == null) {
			throw new RuntimeException("result node not found");
		}
		if (resultNode.hasChild(collectionNodeName)) {
			final APIResponseXMLHandler.Node collection =
					resultNode.getChild(collectionNodeName);
			// Attributes are parsed as doubles and truncated, so pageCount="3.0" gives 3; a
			// missing value means 1 page and 0 items.
			users.setPageCount((int)collection.getLongAttribute("pageCount", 1));
			users.setItemCount((int)collection.getLongAttribute("itemCount", 0));
			final ArrayList<APIResponseXMLHandler.Node> userNodes =
					collection.getChildren("user");
			for (final APIResponseXMLHandler.Node node : userNodes) {
				final UserItem u = (UserItem) ItemFactory.get(node, UserItem.class);
				users.add(u);
			}
			users.setPagesLoaded(page);
		} else {
			Log.e("Backstage", "Userlist (" + collectionNodeName + ") not found in response XML");
			// Without the collection element, the list is set to one page in total, with this page
			// marked as loaded.
			users.setPageCount(1);
			users.setPagesLoaded(page);
		}
		
	}
}
