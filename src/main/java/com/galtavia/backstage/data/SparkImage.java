/*
 * Image spark: parses the image child's file into the shared media fields, but getMediaUrl returns
 * a thumbnail URL built for the current screen instead of the parsed one.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler;
import com.galtavia.backstage.app.Backstage;

public class SparkImage extends Spark {
    
    @Override
    protected void parse( APIResponseXMLHandler.Node sparkNode ) throws RuntimeException {    
        super.parse( sparkNode );
        
        if ( sparkNode.hasChild("image")){
            parseImageNode( sparkNode.getChild("image") );
        }                
    }
    
    protected void parseImageNode( APIResponseXMLHandler.Node imageNode ){
        if ( imageNode.hasChild( "file" )){
            mediaMimeType = imageNode.getChild("file").getAttribute("type");
            mediaUrl = imageNode.getChild("file").getContent();
        }       
    }
    
    @Override
    public String getMediaUrl(){
        // The path carries Backstage.displayMetrics width and height in pixels and getMediaId(),
        // with .jpg appended, so the URL follows the display size the app reports.
        String url = "http://host.example/service1/api/" + 
            String.format( "mediathumb/%dx%d%s/%d", 
                Backstage.displayMetrics.widthPixels,
                Backstage.displayMetrics.heightPixels,
                "",
                getMediaId());
                
        return url + ".jpg";
    }
    
}
