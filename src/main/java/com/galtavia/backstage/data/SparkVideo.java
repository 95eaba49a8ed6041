/*
 * Video spark: collects every file child of the video node into a map from MIME type to URL. The
 * video/mp4 entry becomes the spark's media URL and MIME type, and the image/jpeg entry serves as
 * the screenshot.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler;
import com.galtavia.backstage.util.Formatter;

import java.util.ArrayList;
import java.util.HashMap;

public class SparkVideo extends Spark {
    
    private static final String kSupportedVideoType = "video/mp4";
    
    private int lengthSeconds;
    /**
     * Null until a video node with file children is parsed; each such parse replaces it with a
     * fresh map.
     */
    private HashMap<String, String> files;
    
    //******************************************************************    
    
    @Override
    protected void parse( APIResponseXMLHandler.Node sparkNode ) throws RuntimeException {  
        super.parse( sparkNode );
        
        if ( sparkNode.hasChild("video")){
            parseVideoNode( sparkNode.getChild("video") );
        }
    }
    
    private void parseVideoNode( APIResponseXMLHandler.Node videoNode  ){
        if ( videoNode.hasChild("file")){
            files = new HashMap<String, String>();
            ArrayList<APIResponseXMLHandler.Node> allFileNodes = videoNode.getChildren("file");
            for ( APIResponseXMLHandler.Node fileNode : allFileNodes ){
                // A repeated type overwrites the earlier entry, so the last file of each type
                // wins.
                files.put( fileNode.getAttribute("type"), fileNode.getContent() );
            }
            // Without an mp4 entry the media fields stay as they were, so getMediaUrl returns null
            // if no earlier parse set it.
            if ( getVideoUrl() != null ){
                mediaMimeType = kSupportedVideoType;
                mediaUrl = getVideoUrl();
            }            
        }
        if ( videoNode.hasChild("duration")){
            lengthSeconds = Formatter.parseDuration( videoNode.getChild("duration").getContent() );
        }        
    }
    
    public String getScreenshotUrl(){
        return getFileUrl( "image/jpeg" );
    }
    
    public String getVideoUrl(){
        return getFileUrl( kSupportedVideoType );
    }
    
    private String getFileUrl( String type ){
        return (files == null) ? null : files.get(type);
    }
    
    public int getDurationSeconds(){
        return lengthSeconds;
    }
}
