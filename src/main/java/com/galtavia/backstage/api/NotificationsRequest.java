/*
 * Fetches notification counters and reads two of them: new band messages under bandRelated and new
 * inbox messages under userRelated.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class NotificationsRequest extends XMLRequest {

	@Override
	public String getCommand() {
		return "notifications";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75");

		return builder.toString();
	}

	public int getNewBandMessagesCount() {
		// resultNode is used without a null check, so a response must be parsed before this is
		// called; each missing level yields 0.
		if (resultNode.hasChild("bandRelated")) {
			APIResponseXMLHandler.Node n = resultNode.getChild("bandRelated");
			if (n.hasChild("newBandMessages")) {
				// The long count attribute is narrowed to int and defaults to 0 when absent.
				return (int)n.getChild("newBandMessages").getLongAttribute("count", 0);
			}
		}

		return 0;
	}

	public int getNewPrivateMessagesCount() {
		if (resultNode.hasChild("userRelated")) {
			APIResponseXMLHandler.Node n = resultNode.getChild("userRelated");
			if (n.hasChild("newInboxMessages")) {
				return (int)n.getChild("newInboxMessages").getLongAttribute("count", 0);
			}
		}

		return 0;
	}
}
