/*
 * Represents one entry of an activity feed. parse reads the type code and the "new" flag from
 * attributes, and an optional timestamp and description from children. It also reads the sender
 * from a from/user child, plus an attached user or spark, each resolved through ItemFactory.
 * getTypeText maps the type code to a localized heading string.
 */
package com.galtavia.backstage.data;

import android.content.Context;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIResponseXMLHandler.Node;

import java.io.Serializable;
import java.util.Date;

public class FeedItem extends Item implements Serializable {
	/**
	 * Type codes as they arrive in the "type" attribute. Unknown (0) is the default when the
	 * attribute is absent, and parse never assigns Unspecified (-1).
	 */
	public static final int ItemType_kFeedItemTypeProfileRatingChanged = 14;
	public static final int ItemType_kFeedItemTypeNewMission = 13;
	public static final int ItemType_kFeedItemTypeOwnProfileComment = 19;
	public static final int ItemType_kFeedItemTypeOwnSparkComment = 18;
	public static final int ItemType_kFeedItemTypeSendSpark = 17;
	public static final int ItemType_kFeedItemTypeStatusChanged = 16;
	public static final int ItemType_kFeedItemTypeNewFollower = 15;
	public static final int ItemType_kFeedItemTypeNewComment = 9;
	public static final int ItemType_kFeedItemTypeNewProfileComment = 5;
	public static final int ItemType_kFeedItemTypeUnknown = 0;
	public static final int ItemType_kFeedItemTypeUnspecified = -1;
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 5364938631947735073L;
	
	private int			type;
	private Date		created;
	private String		description;
	private boolean		isNew;
	private UserItem 	from;
	private Spark		attachedSpark;
	private UserItem	attachedUser;
	
	
	public FeedItem(Node feedItemNode) throws RuntimeException {
		super(feedItemNode);
	}
	
	@Override
    protected void parse(Node feedItemNode) throws RuntimeException {
		type = (int)feedItemNode.getLongAttribute("type", ItemType_kFeedItemTypeUnknown);
		isNew = feedItemNode.getBooleanAttribute("new", false);
		if (feedItemNode.hasChild("created")) {
			created = new Date(feedItemNode.getChild("created").getLongContent());
		}
		// An empty "description" element is skipped, so description stays null instead of holding
		// empty content.
		if (feedItemNode.hasChild("description") && feedItemNode.getChild("description").hasContent()) {
			description = feedItemNode.getChild("description").getContent();
		}
		if (feedItemNode.hasChild("from") && feedItemNode.getChild("from").hasChild("user")) {
			from = (UserItem)ItemFactory.get(feedItemNode.getChild("from").getChild("user"), UserItem.class);
		}
		// These calls give no expected type; ItemFactory chooses the class from the node name. A
		// "spark" child becomes Spark or its audio, video or image subclass, according to its type
		// attribute.
		if (feedItemNode.hasChild("user")) {
			attachedUser = (UserItem)ItemFactory.get(feedItemNode.getChild("user"));
		}
		if (feedItemNode.hasChild("spark")) {
			attachedSpark = (Spark)ItemFactory.get(feedItemNode.getChild("spark"));
		}
	}

	public int getType() {
		return type;
	}
	
	/**
	 * Several codes share one text. For example, 5 and 19 both give New_profile_comment. Codes
	 * with no case, such as 16, 0 or -1, return an empty string.
	 */
	public String getTypeText(Context c) {
		String text = "";
		switch (type) {
		case ItemType_kFeedItemTypeNewProfileComment:
		case ItemType_kFeedItemTypeOwnProfileComment:
			text = c.getString(R.string.New_profile_comment);
			break;
		case ItemType_kFeedItemTypeSendSpark:
			text = c.getString(R.string.New_message_posted);
			break;
		case ItemType_kFeedItemTypeOwnSparkComment:
		case ItemType_kFeedItemTypeNewComment:
			text = c.getString(R.string.New_comment);
			break;
		case ItemType_kFeedItemTypeNewFollower:
			text = c.getString(R.string.New_follower);
			break;
		case ItemType_kFeedItemTypeProfileRatingChanged:
			text = c.getString(R.string.Profile_rating_changed);
			break;
		// Code 13 (NewMission) is shown with the New_event string.
		case ItemType_kFeedItemTypeNewMission:
			text = c.getString(R.string.New_event);
			break;
		}
		return text;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public String getDescription() {
		return description;
	}
	
	public boolean isNew() {
		return isNew;
	}
	
	public UserItem getFrom() {
		return from;
	}
	
	public Spark getAttachedSpark() {
		return attachedSpark;
	}
	
	public UserItem getAttachedUser() {
		return attachedUser;
	}
	
	
}
