/*
 * One entry of a user's activity feed, parsed from an activity node. Its numeric type decides
 * which stored fields matter. getActivityString turns it into a localized sentence through Android
 * string resources, and getDescription picks the text shown beside it. A node whose type is 0 or
 * missing is rejected during parsing.
 */
package com.galtavia.backstage.data;

import android.content.Context;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIResponseXMLHandler;

import java.util.Date;

public class UserActivity extends Item {

    protected int type;
    protected String description, mediaDescription, mediaCreatorNick, mimeType, targetProfileNick;
    protected long targetProfile;
    protected Date created;

    /**
     * Type codes as sent in the type attribute; any other nonzero code parses but is described as
     * "unknown activity".
     */
    public static final int TYPE_STATUS_CHANGE = 16;
    public static final int TYPE_SPARK_SEND = 17;
    public static final int TYPE_SPARK_COMMENT = 18;
    public static final int TYPE_PROFILE_COMMENT = 19;
    
    
    //******************************************************************
    
    public UserActivity(){
    }
    
    /**
     * Passes the node to Item's constructor and declares RuntimeException; UserItem.addActivities
     * catches exceptions per node, so one bad entry is skipped.
     */
    public UserActivity( APIResponseXMLHandler.Node node )  throws RuntimeException {
        super( node );    
    }
    
    //******************************************************************
    
    @Override
    protected void parse( APIResponseXMLHandler.Node activityNode ) throws RuntimeException {               
        type = (int)activityNode.getLongAttribute("type", 0);
        // A missing type attribute also yields 0 through the default, so both cases throw here.
        if ( type == 0 ){
            throw new RuntimeException( "Unknown activity type." );
        }
        
        if ( activityNode.hasChild("created")){
            created = new Date( activityNode.getChild("created").getLongContent() );
        }        
        // description is the one child read without a hasChild check, so every activity node is
        // expected to carry it.
        description = activityNode.getChild("description").getContent();
        if ( activityNode.hasChild("mediaCreatorNick") ){
            mediaCreatorNick = activityNode.getChild("mediaCreatorNick").getContent();
        }
        if ( activityNode.hasChild("mediaDescription") ){
            mediaDescription = activityNode.getChild("mediaDescription").getContent();
        }
        if ( activityNode.hasChild("mediaType")){
            mimeType = activityNode.getChild("mediaType").getContent();
        }
        
        if ( activityNode.hasChild("targetProfile")){
            APIResponseXMLHandler.Node targetProfileNode = activityNode.getChild("targetProfile");
            targetProfile = targetProfileNode.getLongAttribute("id", 0);
            if ( targetProfileNode.hasChild("nick")){
                targetProfileNick = targetProfileNode.getChild("nick").getContent();
            }
        }
    }
    
    public int getType(){
        return type;
    }
    
    public long getTargetProfile(){
        return targetProfile;
    }
    
    public final String getActivityString( Context ctx ){
        String str = "unknown activity";
        switch ( type ){
            case TYPE_STATUS_CHANGE:
                str = ctx.getString( R.string.changed_status );
                break;
            case TYPE_SPARK_SEND:
                // Example: mimeType "wfm/audio" gives "audioclip" as the first format argument;
                // the second is a fixed name, not taken from the node.
                str = String.format( ctx.getString(R.string.posted_a_new_a_to_b), mediaType( mimeType ), "The Band HQ" );
                break;
            case TYPE_SPARK_COMMENT:
                str = String.format( ctx.getString(R.string.commented_x_post), mediaCreatorNick );
                break;
            case TYPE_PROFILE_COMMENT:
                str = String.format( ctx.getString(R.string.commented_x), targetProfileNick );                
                break;            
        }
        return str;
    }
    
    protected final String mediaType( String mimetype ){
        // Null or unrecognised MIME strings fall back to "message", the same word used for
        // wfm/link.
        return ( "wfm/link".equals(mimetype) ) ? "message" :
               ( "wfm/image".equals(mimetype) ) ? "image" : 
               ( "wfm/audio".equals(mimetype) ) ? "audioclip" : 
               ( "wfm/video".equals(mimetype) ) ? "video" : "message"; 
    }
    
    public Date getCreated(){
        return created;
    }
    
    public String getDescription(){
        // Spark-send activities show the media's description; every other type shows the
        // activity's own.
        return ( type == TYPE_SPARK_SEND ) ? this.mediaDescription : this.description;
    }
}
