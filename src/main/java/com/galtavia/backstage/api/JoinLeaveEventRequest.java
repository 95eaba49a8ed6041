/*
 * Builds a request that adds the current user to one event or removes them from it. Afterwards,
 * the event data returned by the server is copied into an existing EventItem.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.data.EventItem;
import com.galtavia.backstage.util.HTTPQueryBuilder;

public class JoinLeaveEventRequest extends XMLRequest {

	public enum TYPE {
		JOIN, LEAVE
	};

	private final TYPE joinOrLeave;
	private final long  eventId;

	public JoinLeaveEventRequest(TYPE joinOrLeave, long eventId) {
		this.joinOrLeave = joinOrLeave;
		this.eventId = eventId;
	}

	@Override
	public String getCommand() {
		return "event";
	}

	@Override
	public String getParams() {
		// The action parameter comes from the enum: JOIN sends "addParticipant" and LEAVE sends
		// "removeParticipant".
		HTTPQueryBuilder builder = new HTTPQueryBuilder().add("bandId", "75")
		                                                 .add("id", (int)eventId)
		                                                 .add("a", (joinOrLeave == TYPE.JOIN ? "addParticipant" : "removeParticipant") );

		return builder.toString();
	}

	public void updateEvent(EventItem event) {
		// The event is left unchanged when the response has no event child.
		if (resultNode.hasChild("event")) {
			event.update(resultNode.getChild("event"));
		}
	}
}
