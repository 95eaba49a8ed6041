package com.galtavia.backstage.api;

import com.galtavia.backstage.data.ItemFactory;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.util.PageableArrayList;

import java.util.ArrayList;

public abstract class APIRequestForSparks extends XMLRequest {
	private int pageSize;
	private int page;

	public APIRequestForSparks(final int page, final int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPage() {
		return page;
	}

	/**
	 * Receive data from the response
	 * @param sparks to receive data
	 * @throws RuntimeException for failed parsing
	 */
	public void getSparks(final PageableArrayList<Spark> sparks)
			throws RuntimeException {
		if (resultNode == null) {
			throw new RuntimeException("result node not found");
		}
		// Page 1 replaces the list, and later pages append to it. Pages must therefore arrive in
		// order, or items get duplicated or lost.
		if (page == 1) {
			sparks.clear();
		}
		if (resultNode.hasChild("sparks")) {
			final APIResponseXMLHandler.Node sparksNode = resultNode.getChild("sparks");
			// If the attributes are missing, pageCount is 1 and itemCount is 0. Values are parsed
			// as doubles and truncated, so "2.7" gives 2.
			sparks.setPageCount((int)sparksNode.getLongAttribute("pageCount", 1));
			sparks.setItemCount((int)sparksNode.getLongAttribute("itemCount", 0));
			final ArrayList<APIResponseXMLHandler.Node> sparkNodes = sparksNode.getChildren("spark");
			for (final APIResponseXMLHandler.Node node : sparkNodes) {
				sparks.add((Spark)ItemFactory.get(node, Spark.class));
			}
		}
		// This runs even when there is no "sparks" node, so an empty response still counts as a
		// loaded page.
		sparks.setPagesLoaded(page);
	}

	/**
	 * (re)parses content of a single spark into the provided Spark object
	 * @param spark desired to be updated
	 * @throws RuntimeException for failed parsing
	 */
	public void updateSpark(final Spark spark)
			throws RuntimeException {
		if (resultNode == null) {
			throw new RuntimeException("result node not found");
		}
		if (!resultNode.hasChild("spark")) {
			throw new RuntimeException("no content");
		}
		spark.update(resultNode.getChild("spark"));
	}
}
