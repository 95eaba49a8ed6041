/*
 * Audio spark: after the common spark fields, reads the audio child for the file's URL, its MIME
 * type and the duration in seconds.
 */
package com.galtavia.backstage.data;

import com.galtavia.backstage.api.APIResponseXMLHandler;
import com.galtavia.backstage.util.Formatter;

public class SparkAudio extends Spark {
    
    private int lengthSeconds;
    
    //******************************************************************    
    
    @Override
    protected void parse( APIResponseXMLHandler.Node sparkNode ) throws RuntimeException {        
        super.parse( sparkNode );
        
        if ( sparkNode.hasChild("audio")){
            parseAudioNode( sparkNode.getChild("audio") );
        }                
    }
    
    private void parseAudioNode( APIResponseXMLHandler.Node audioNode ){
        // The file's type attribute becomes the MIME type and its text the URL; without a file
        // child both keep their previous values.
        if ( audioNode.hasChild("file")){
            mediaMimeType = audioNode.getChild("file").getAttribute("type"); 
            mediaUrl = audioNode.getChild("file").getContent();
        }
        if ( audioNode.hasChild("duration")){
            lengthSeconds = Formatter.parseDuration( audioNode.getChild("duration").getContent() );
        }        
    }
        
    public int getDurationSeconds(){
        return lengthSeconds;
    }
}
