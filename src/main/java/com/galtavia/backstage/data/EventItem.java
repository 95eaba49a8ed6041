/*
 * Holds one event parsed from XML: flags and counts come from attributes, and texts and dates come
 * from child elements. update parses the same object again in place. Attendees are paged into a
 * PageableArrayList in the same way as album tracks. The list leaves out the logged-in user, so
 * its size can differ from the server's item count.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler.Node;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.util.PageableArrayList;

import java.util.ArrayList;
import java.util.Date;

public class EventItem extends ItemWithComments {
	protected String		buyLink;
	protected String		description;
	protected String		message;
	/**
	 * Read from the event's own "comments" child. It is separate from the comment list this class
	 * inherits.
	 */
	protected int			commentCountInEventData;
	protected boolean		isActive;
	protected boolean		isUpcoming;
	protected boolean		isParticipating;
	protected boolean		isOngoing;
	protected boolean		isConfirmed;
	protected int			participantCount;
	protected int			confirmedCount;
	/**
	 * Raw text of the "active" child, kept apart from isActive, which comes from the "active"
	 * attribute.
	 */
	protected String		isActiveString;
	protected Date			started;
	protected Date			closed;
	
	/**
	 * Stays null until the first loadMoreAttendees call; the attendee getters treat null as
	 * nothing loaded, with more to fetch.
	 */
	private PageableArrayList<UserItem> attendees;
	
	
	public EventItem(Node eventNode) throws RuntimeException {
		super(eventNode);
	}
	
	@Override
	protected void parse(Node eventNode) throws RuntimeException {
		isActive = eventNode.getBooleanAttribute("active", false);
		isUpcoming = eventNode.getBooleanAttribute("isUpcoming", false);
		isOngoing = eventNode.getBooleanAttribute("isOngoing", false);
		isParticipating = eventNode.getBooleanAttribute("isParticipating", false);
		isConfirmed = eventNode.getBooleanAttribute("isConfirmed", false);		
		participantCount = (int)eventNode.getLongAttribute("numJoined", 0);
		confirmedCount = (int)eventNode.getLongAttribute("numConfirmed", 0);
		// A confirmed attendee always counts as participating, whatever the isParticipating
		// attribute said.
		if (isConfirmed) {
			isParticipating = true;
		}
		// description and message are read without a hasChild check, so the event XML is expected
		// to contain both.
		description = eventNode.getChild("description").getContent();
		if (eventNode.hasChild("externalLink")) {
			buyLink = eventNode.getChild("externalLink").getContent();
		}
		message = eventNode.getChild("message").getContent();
		if (eventNode.hasChild("comments")) {
			commentCountInEventData = (int)eventNode.getChild("comments").getLongContent(0);
		}
		if (eventNode.hasChild("active")) {
			isActiveString = eventNode.getChild("active").getContent();
		}
		if (eventNode.hasChild("started")) {
			started = new Date(eventNode.getChild("started").getLongContent());
		}
		if (eventNode.hasChild("closed")) {
			closed = new Date(eventNode.getChild("closed").getLongContent());
		}
	}
	
	/**
	 * Parses again without reading the ids. Optional children that are absent keep their earlier
	 * values.
	 */
	public void update(Node eventNode) {
		parse(eventNode);
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getBuyLink() {
		return buyLink;
	}
	
	public String getIsActiveString() {
		return isActiveString;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public boolean isUpcoming() {
		return isUpcoming;
	}
	
	public boolean isOngoing() {
		return isOngoing;
	}
	
	public boolean isParticipating() {
		return isParticipating;
	}
	
	public boolean isConfirmed() {
		return isConfirmed;
	}
	
	public int getParticipantCount() {
		return participantCount;
	}
	
	public int getConfirmedCount() {
		return confirmedCount;
	}
	
	public int getCommentCountInEventData() {
		return commentCountInEventData;
	}
	
	public Date getStarted() {
		return started;
	}
	
	public Date getClosed() {
		return closed;
	}

	/* Attendees */	
	public int getAttendeesPagesLoaded() {
		return attendees == null ? 0 : attendees.getPagesLoaded();
	}
	
	public int getAttendeesLoaded() {
		return attendees == null ? 0 : attendees.size();
	}
	
	public boolean hasMoreAttendees() {
		// Returns true before any page has loaded, so the first page gets requested.
		return attendees == null ? true : attendees.hasMorePages();
	}
	
	public UserItem getAttendee(int index) {
		return attendees.get(index);
	}
	
	/**
	 * Unlike album tracks, the paging attributes and the user children sit directly on
	 * responseNode; page 1 restarts the list.
	 */
	public void loadMoreAttendees(Node responseNode, int page, int perPage) {
		if (attendees == null) {
			attendees = new PageableArrayList<UserItem>(perPage);
		}
    		if (page == 1) {
    			attendees.clear();
    		}
    		attendees.setPageCount((int)responseNode.getLongAttribute("pageCount", 1));
    		// itemCount comes from the server, while the loop below can drop the logged-in user,
    		// so size() can be one below itemCount.
    		attendees.setItemCount((int)responseNode.getLongAttribute("itemCount", 0));
			ArrayList<Node> userNodes = responseNode.getChildren("user");
			for (Node u : userNodes) {
				// A node that fails to parse or does not resolve to a UserItem is logged and
				// skipped.
				try {
					UserItem eventAttendee = (UserItem)ItemFactory.get(u, UserItem.class);
					// The logged-in user is left out of the attendee list
					if (eventAttendee.getHandle() != Backstage.loginManager.getLoggedInUserHandle()) {
						attendees.add(eventAttendee);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    		// Records page as the last page loaded, even when the page added no attendees.
    		attendees.setPagesLoaded(page);
	}
}
