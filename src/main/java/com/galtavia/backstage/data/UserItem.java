/*
 * A user profile parsed from API nodes, plus four lazily created, paged lists of that user's
 * activities, events, private messages and notifications. parse fills the profile fields,
 * update(Node) wraps it and swallows failures, and update(UserItem) and clone copy profile fields
 * between instances. Each add method takes one page of a list response. The matching has-more,
 * count and get methods read what has been loaded, and the loading-tried flags let has-more answer
 * before any page has arrived.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler;
import com.galtavia.backstage.util.PageableArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class UserItem extends ItemWithComments implements Serializable {
    
    public static enum Gender {MALE, FEMALE};
    private static final long serialVersionUID = 1790389380310705769L;
    
    private long handle;
    /**
     * avatarLocalFilepath is never read from a node; it comes from its setter and is carried along
     * by update(UserItem).
     */
    private String name, likes, avatarId, status, location, gpsLocation, avatarLocalFilepath, ownerBand, role;
    private Gender gender;
    private long age, profileViewCount;
    private Calendar birthday;
    /**
     * The loading-tried flags matter only while their list is still null; see hasMoreActivities.
     */
    private boolean isOnline, activitesLoadingTried;
    private boolean eventsLoadingTried, privateMessagesLoadingTried, notificatinsLoadingTried;
    private PageableArrayList<UserActivity> activities;
    private PageableArrayList<EventItem> events;
    private PageableArrayList<Spark> privateMessages;
    private PageableArrayList<FeedItem> notifications;
    
    //******************************************************************
    
    public void update( APIResponseXMLHandler.Node node ){
        // Any exception, including the RuntimeException parse declares, is printed and dropped;
        // fields assigned before the failure keep their new values.
        try {
            parse( node );
        } catch ( Exception e ){
            e.printStackTrace();
        }
    }
    
    @Override
    public UserItem clone(){
        // Copies the identity fields directly, then the profile fields via update(UserItem);
        // ownerBand, role, the paged lists and the loading-tried flags are not copied and start
        // unset in the clone.
        UserItem user = new UserItem();
        user.id = id;
        user.mediaId = mediaId;
        user.handle = handle;
        user.update( this );
        return user;
    }
    
    public void update( UserItem user ) {
        name = user.name;
        age = user.age;
        // Calendar is mutable and only the reference is copied, so both users share one birthday
        // object.
        birthday = user.birthday;
        gender = user.gender;
        likes = user.likes;        
        location = user.location;
        gpsLocation = user.gpsLocation;
        status = user.status;
        isOnline = user.isOnline;
        profileViewCount = user.profileViewCount;
        avatarId = user.avatarId;
        avatarLocalFilepath = user.avatarLocalFilepath;
    }
    
    public void addActivities( APIResponseXMLHandler.Node response, int page ){
        // The first call creates the list; later calls with page 1 clear it so a refresh starts
        // over, while any other page appends to what is loaded.
        if ( activities == null ){
            activities = new PageableArrayList<UserActivity>(7);
        } else {
            if ( page == 1 ){
                activities.clear();
            }
        }
        // pageCount and itemCount come from the response attributes, defaulting to 1 and 0, and
        // replace the values from earlier pages.
        activities.setPageCount( (int)response.getLongAttribute("pageCount", 1) );
        activities.setItemCount( (int)response.getLongAttribute("itemCount", 0) );
        
        ArrayList<APIResponseXMLHandler.Node> activityNodes = response.getChildren( "activity" );
        for ( APIResponseXMLHandler.Node activityNode : activityNodes ){
            // Each activity is built on its own, so a node that fails, such as one with type 0, is
            // printed and skipped without losing the rest of the page.
            try {
                activities.add( new UserActivity(activityNode) );
            } catch ( Exception e ){
                e.printStackTrace();
            }
        }
        // Records the requested page as loaded even when some of its items were skipped. Example:
        // page 2 after page 1 appends and stores 2; a later page 1 clears and stores 1.
        activities.setPagesLoaded( page );
    }
    
    @Override
    protected void parse( APIResponseXMLHandler.Node userNode ) throws RuntimeException {                
        try {
            // A RuntimeException while reading the avatar attribute leaves the placeholder "x".
            avatarId = userNode.getAttribute( "avatarId" );
        } catch ( RuntimeException e ){
            avatarId = "x";
        }        
        
        handle = userNode.getLongAttribute("handle", 0);
        // With no handle attribute, or a 0 one, the handle falls back to whatever getId() returns
        // at this point.
        if ( handle == 0 ){
            handle = getId();
        }
        isOnline = userNode.getBooleanAttribute( "online", false );
        
        if ( userNode.hasChild("name")){
            name = userNode.getChild("name").getContent();
        }
        if ( userNode.hasChild("age")){
            age = userNode.getChild("age").getLongContent( 0 );
        }
        if ( userNode.hasChild("gender")){
            // Only the exact string "Female" gives FEMALE; any other content, including "female",
            // gives MALE.
            if ( "Female".equals( userNode.getChild("gender").getContent() )){
                gender = Gender.FEMALE;
            } else {            
                gender = Gender.MALE;
            }
        }
        if ( userNode.hasChild("profileViews")){
            profileViewCount = userNode.getChild("profileViews").getLongContent(0);
        }
        // These four fields change only when their child has content, so a blank value in a later
        // response keeps the stored one; name, age and role are overwritten whenever their child
        // is present.
        if ( userNode.hasChild("likes") && userNode.getChild("likes").hasContent()){
            likes = userNode.getChild("likes").getContent();
        }
        if ( userNode.hasChild("status") && userNode.getChild("status").hasContent() ){
            status = userNode.getChild("status").getContent();
        }
        if ( userNode.hasChild("location") && userNode.getChild("location").hasContent() ){
            location = userNode.getChild("location").getContent();
        }
        if ( userNode.hasChild("gpsLocation") && userNode.getChild("gpsLocation").hasContent() ){
            gpsLocation = userNode.getChild("gpsLocation").getContent();
        }
        if ( userNode.hasChild("role") ){
            role = userNode.getChild("role").getContent();
        }
    }
    
    public String getOwnerBand(){
        return ownerBand;
    }
    
    public void setOwnerBand( String ownerBand ){
        this.ownerBand = ownerBand;
    }
    
    public long getHandle(){
        return handle;
    }
    
    public String getAvatarId(){
        return avatarId;
    }
    
    public void setAvatarId( String id ){
        this.avatarId = id;
    }
    
    public void setAvatarLocalFilepath( String fp ){
        this.avatarLocalFilepath = fp;
    }
    
    public String getAvatarLocalFilepath(){
        return avatarLocalFilepath;
    }
    
    public boolean isOnline(){
        return isOnline;
    }
    
    public long getProfileViewCount(){
        return profileViewCount;
    }
    
    public String getName(){
        return name;
    }
    
    public Gender getGender(){
        return gender;
    }
    
    public void setGender( Gender g ){
        gender = g;
    }
    
    public String getLocation(){
        return location;
    }
    
    public void setLocation( String location ){
        this.location = location;
    }
    
    public long getAge(){
        return age;
    }
    
    public void setAge( int age ){
        this.age = age;
    }
    
    public Calendar getBirthday(){
        return birthday;
    }
    
    public void setBirthday( Calendar bday ){
        birthday = bday;
    }
    
    public String getGpsLocation(){
        return gpsLocation;
    }
    
    public void setGpsLocation( String location ){
        this.gpsLocation = location;
    }
    
    public String getLikes(){
        return likes;
    }
    
    public void setLikes( String l ){
        this.likes = l;
    }
    
    public String getStatus(){
        return status;
    }
    
    public void setStatus( String status ){
        this.status = status;
    }
    
    public boolean isModerator(){
        // Null-safe: with no role parsed this is false.
        return "moderator".equals( role );
    }
    
    //activity folows
    
    public int getActivitiesCount(){
        // Counts loaded entries, not the server's itemCount.
        return (activities == null) ? 0 : activities.size();
    }
    
    public UserActivity getActivity( int index ){
        // Throws NullPointerException if no page has been added yet.
        return activities.get( index );
    }
    
    public boolean hasMoreActivities(){
        // Before any page is added this is true until setActivitesLoadingTried(true), so a first
        // request can be made once; after that the list's own page bookkeeping decides. The
        // events, private-message and notification methods below follow the same pattern.
        return (activities == null) ? !activitesLoadingTried:activities.hasMorePages();
    }
    
    public int getActivityPagesLoaded(){
        return (activities == null) ? 0 : activities.getPagesLoaded();
    }
    
    public void setActivitesLoadingTried( boolean b ){
        activitesLoadingTried = b;
    }
            
    //events
    
    public void addEvents( APIResponseXMLHandler.Node response, int page ){
        if ( events == null ){
            events = new PageableArrayList<EventItem>(7);
        } else {
            if ( page == 1 ){
                events.clear();
            }
        }
        events.setPageCount( (int)response.getLongAttribute("pageCount", 1) );
        events.setItemCount( (int)response.getLongAttribute("itemCount", 0) );
        
        ArrayList<APIResponseXMLHandler.Node> eventNodes = response.getChildren( "event" );
        for ( APIResponseXMLHandler.Node eventNode : eventNodes ){
            try {
                events.add( new EventItem(eventNode) );
            } catch ( Exception e ){
                e.printStackTrace();
            }
        }
        // As with activities, the page is stored after the items, so a failed item does not stop
        // the page from counting as loaded.
        events.setPagesLoaded( page );
    }
    
    public int getEventsCount(){
        return (events == null) ? 0 : events.size();
    }
    
    public EventItem getEvent( int index ){
        return events.get( index );
    }
    
    public boolean hasMoreEvents(){
        return (events == null) ? !eventsLoadingTried:events.hasMorePages();
    }
    
    public int getEventsPagesLoaded(){
        return (events == null) ? 0 : events.getPagesLoaded();
    }
    
    public void setEventsLoadingTried( boolean b ){
        eventsLoadingTried = b;
    }
    
    /**
     * Returns the live list, or null before any event page is added; changes made through it
     * affect this user.
     */
    public PageableArrayList<EventItem> getEventsList(){
        return events;
    }
    
    //privite messages
    
    public void addPrivateMessages( APIResponseXMLHandler.Node response, int page ){
        if ( privateMessages == null ){
            privateMessages = new PageableArrayList<Spark>(7);
        } else {
            if ( page == 1 ){
                privateMessages.clear();
            }
        }
        privateMessages.setPageCount( (int)response.getLongAttribute("pageCount", 1) );
        privateMessages.setItemCount( (int)response.getLongAttribute("itemCount", 0) );
        
        ArrayList<APIResponseXMLHandler.Node> sparkNodes = response.getChildren( "spark" );
        for ( APIResponseXMLHandler.Node sparkNode: sparkNodes ){
            try {
                // The result of ItemFactory.get is cast to Spark; a failing cast or parse is
                // caught below and that node is skipped.
                privateMessages.add( (Spark)ItemFactory.get(sparkNode, Spark.class) );
            } catch ( Exception e ){
                e.printStackTrace();
            }
        }
        privateMessages.setPagesLoaded( page );
    }
    
    public int getPrivateMessagesCount(){
        return (privateMessages == null) ? 0 : privateMessages.size();
    }
    
    public Spark getPrivateMessage( int index ){
        return privateMessages.get( index );
    }
    
    public boolean hasMorePrivateMessages(){
        return (privateMessages == null) ? !privateMessagesLoadingTried:privateMessages.hasMorePages();
    }
    
    public int getPrivateMessagesPagesLoaded(){
        return (privateMessages == null) ? 0 : privateMessages.getPagesLoaded();
    }
    
    public void setPrivateMessagesLoadingTried( boolean b ){
        privateMessagesLoadingTried = b;
    }
    
    //notifications
    
    public void addNotifications( APIResponseXMLHandler.Node response, int page ){
        if ( notifications == null ){
            notifications = new PageableArrayList<FeedItem>(7);
        } else {
            if ( page == 1 ){
                notifications.clear();
            }
        }
        notifications.setPageCount( (int)response.getLongAttribute("pageCount", 1) );
        notifications.setItemCount( (int)response.getLongAttribute("itemCount", 0) );
        
        // Notification entries come from feedItem children, each parsed as a FeedItem.
        ArrayList<APIResponseXMLHandler.Node> nodes = response.getChildren( "feedItem" );
        for ( APIResponseXMLHandler.Node feednode : nodes ){
            try {
                notifications.add( new FeedItem(feednode) );
            } catch ( Exception e ){
                e.printStackTrace();
            }
        }
        notifications.setPagesLoaded( page );
    }
    
    public int getNotificationsCount(){
        return (notifications == null) ? 0 : notifications.size();
    }
    
    public FeedItem getNotification( int index ){
        return notifications.get( index );
    }
    
    public boolean hasMoreNotifications(){
        return (notifications == null) ? !notificatinsLoadingTried:notifications.hasMorePages();
    }
    
    public int getNotificationsPagesLoaded(){
        return (notifications == null) ? 0 : notifications.getPagesLoaded();
    }
    
    public void setNotificationsLoadingTried( boolean b ){
        notificatinsLoadingTried = b;
    }
}
