/*
 * Holds one spark (a post with a type, flags, counts, rating, sender and receiver) filled from an
 * API response node. parse reads the node and sets the fields, and update re-runs it on an
 * existing instance. Most fields change only when their child is present, so a later, partial node
 * keeps the values an earlier one stored. Subclasses call this parse first, then fill the
 * protected media fields from their own media child.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler;

import java.util.Date;

public class Spark extends ItemWithComments {

    /**
     * Kinds of spark: typeFromString chooses among the last four, and mediaUrlFiletypeFromType
     * maps each back to a file-kind name.
     */
    public static enum Type {
        SparkTypeUnknown,
        SparkTypeText,
        SparkTypeAudio,
        SparkTypeImage,
        SparkTypeVideo
    }
    
    
    private Type sparkType;
    private boolean isPrivate, isNew, isOutboxSpark, hasNewComments;
    private Date created;
    private int commentCount;
    private String description;
    private long viewCount;
    private int ratingNum, ratingTotal;    
    private String ratingText;
    private UserItem fromUser, toUser;
    String gpsLocation;
    /**
     * Set only by the subclass parsers from their media node; this class never assigns either
     * field.
     */
    protected String mediaUrl;
    protected String mediaMimeType;
    
    //******************************************************************    
    
    public Type getSparkType(){
        return sparkType;
    }
    
    public boolean isPrivate(){
        return isPrivate;
    }
    
    public boolean isNew(){
        return isNew;
    }
    
    public boolean isOutboxSpark(){
        return isOutboxSpark;
    }
    
    public String getDescription(){
        return description;
    }
    
    public Date getCreated(){
        return created;
    }
    
    /**
     * Prefers the inherited comment list's own item count when a list exists and reports more than
     * zero, otherwise the parsed count. Example: list reports 12, parsed 10 gives 12; with no list
     * it gives 10.
     */
    public int getCommentCount(){
        return (getCommentsList() != null && getCommentsList().getItemCount() > 0) ? getCommentsList().getItemCount() : commentCount;
    }
    
    public boolean isHasNewComments(){
        return hasNewComments;
    }
    
    public long getViewCount(){
        return viewCount;
    }
    
    public int getRatingNum(){
        return ratingNum;
    }
    
    public int getRatingTotal(){
        return ratingTotal;
    }
    
    public String getRatingText(){
        return ratingText;
    }
    
    public UserItem getFromUser(){
        return fromUser;
    }
    
    public UserItem getToUser(){
        return toUser;
    }
    
    public String getGPSLocation(){
        return gpsLocation;
    }
    
    //******************************************************************
    
    @Override
    protected void parse( APIResponseXMLHandler.Node sparkNode ) throws RuntimeException {
        // The type attribute is required: without it the parse throws before any field has
        // changed.
        String strType = sparkNode.getAttribute( "type" );
        if ( strType == null ){
            throw new RuntimeException( "API response spark has no type" );
        }
        sparkType = typeFromString( strType );
        // A missing private or new attribute resets its flag to false on every parse, unlike the
        // child-based fields below.
        isPrivate = sparkNode.getBooleanAttribute( "private", false );
        isNew = sparkNode.getBooleanAttribute( "new", false );
        
        if ( sparkNode.hasChild( "created" )){
            // The content is taken as milliseconds since the epoch, as java.util.Date(long)
            // expects.
            created = new Date( sparkNode.getChild( "created" ).getLongContent() );
        }
        if ( sparkNode.hasChild( "description" ) ){
            description = sparkNode.getChild( "description" ).getContent(); 
        }
        if ( sparkNode.hasChild("viewCount")){
            viewCount = sparkNode.getChild("viewCount").getLongContent( viewCount );
        }
        if ( sparkNode.hasChild( "comments" )){
            int newCommentCount = (int)sparkNode.getChild( "comments" ).getLongContent( commentCount );            
            // A server count that differs from the shown count (the loaded comments' own, once a
            // page is in) drops the cached comments so they are fetched again. An equal count keeps them.
            if ( getCommentCount() != newCommentCount ){
                clearComments();
            }
            commentCount = newCommentCount;
        }
        if ( sparkNode.hasChild( "rating" )){
            APIResponseXMLHandler.Node ratingNode = sparkNode.getChild("rating");
            // total and num default to 0 when absent; ratingText is replaced only when a text
            // child exists, so an older text survives a rating without one.
            ratingTotal = (int)ratingNode.getLongAttribute("total", 0);
            ratingNum = (int)ratingNode.getLongAttribute("num", 0);
            if ( ratingNode.hasChild("text")){
                ratingText = sparkNode.getChild("rating").getChild("text").getContent();
            }
        }
        // A sender or receiver is built only when from or to wraps a user child; ownerBandName, if
        // present, is set on the UserItem just obtained.
        if ( sparkNode.hasChild("from") && sparkNode.getChild("from").hasChild("user")){
            APIResponseXMLHandler.Node userNode = sparkNode.getChild("from").getChild("user");
            fromUser = (UserItem)ItemFactory.get(userNode, UserItem.class);
            if ( sparkNode.getChild("from").hasChild("ownerBandName")){
                fromUser.setOwnerBand( sparkNode.getChild("from").getChild("ownerBandName").getContent() );
            }
        }
        if ( sparkNode.hasChild("to") && sparkNode.getChild("to").hasChild("user")){
            APIResponseXMLHandler.Node userNode = sparkNode.getChild("to").getChild("user");
            toUser = (UserItem)ItemFactory.get(userNode, UserItem.class);
            if ( sparkNode.getChild("to").hasChild("ownerBandName")){
                toUser.setOwnerBand( sparkNode.getChild("to").getChild("ownerBandName").getContent() );
            }
        }
        // An empty gpsLocation is ignored, keeping any location stored by an earlier parse.
        if ( sparkNode.hasChild("gpsLocation") && !"".equals(sparkNode.getChild("gpsLocation").getContent()) ){
            gpsLocation = sparkNode.getChild("gpsLocation").getContent();
        }
    }
    
    /**
     * Exact, case-sensitive match. Any other string, such as "Text" or "gif", becomes
     * SparkTypeText, so SparkTypeUnknown never comes from here.
     */
    protected Type typeFromString( String strType ){
        return 
            ("text".equals( strType )) ? Spark.Type.SparkTypeText :
            ("image".equals( strType )) ? Spark.Type.SparkTypeImage :
            ("audio".equals( strType )) ? Spark.Type.SparkTypeAudio :
            ("video".equals( strType )) ? Spark.Type.SparkTypeVideo : 
                Spark.Type.SparkTypeText;
    }
    
    /**
     * SparkTypeUnknown yields an empty string, and a null type throws NullPointerException at the
     * switch.
     */
    public static String mediaUrlFiletypeFromType( Spark.Type type ){
        switch ( type ){
            case SparkTypeText:
                return "text";
            case SparkTypeAudio:
                return "audioMp3";
            case SparkTypeImage:
                return "imageLarge";
            case SparkTypeVideo:
                return "video3gp";
            default:
                return "";
        }
    }
    
    public String getMediaUrl(){
        return mediaUrl;
    }
    
    public String getMediaMimeType(){
        return mediaMimeType;
    }
    
    /**
     * Through dynamic dispatch an audio, image or video spark runs its own parse override, so its
     * media fields refresh too; the missing-type exception reaches the caller.
     */
    public void update( APIResponseXMLHandler.Node sparkNode ) throws RuntimeException{
        parse( sparkNode );
    }
}
