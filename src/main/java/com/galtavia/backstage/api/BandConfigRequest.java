/*
 * Requests the band configuration with a fixed bandId and reads two boolean flags from the parsed
 * result node, each defaulting to true when its child is missing.
 */
package com.galtavia.backstage.api;

import android.util.Log;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class BandConfigRequest extends XMLRequest {

	@Override
	public String getCommand() {
		return "bandConfig/";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder query = new HTTPQueryBuilder().add("bandId", "75");
		return query.toString();
	}

	public BandConfigRequest() {
		
	}
	
	/**
	 * False only when dontAllowBandPrivate holds exactly "1"; a missing child or any other
	 * content, such as "0", leaves private messages enabled.
	 */
	public boolean getEnableBandPrivateMessages() {
		boolean enableBandPrivate = true;
		if (!resultNode.hasChild("dontAllowBandPrivate")) {
			Log.d("Backstage", "Missing result node dontAllowBandPrivate. Enabling private messages by default.");
		}
    	else {
    		if (resultNode.getChild("dontAllowBandPrivate").getContent().compareTo("1") == 0) {
    			Log.d("Backstage", "Disabling band private messages");
    			enableBandPrivate = false;
    		}
    		else {
    			Log.d("Backstage", "No response. Enabling band private messages by default.");
    		}
    	}
			
   		   	
    	return enableBandPrivate;
	}

	/**
	 * The sense is the reverse of the flag above: any janrainEnabled content other than "1" gives
	 * false, while a missing child or "1" gives true.
	 */
	public boolean getJanrainEnabled() {
		boolean enableJanrain = true;
		if (!resultNode.hasChild("janrainEnabled")) {
			Log.d("Backstage", "Missing result node janrainEnabled. Enabling janrainEnabled by default.");
		}
    	else {
    		if (resultNode.getChild("janrainEnabled").getContent().compareTo("1") == 0) {
    			Log.d("Backstage", "No response. Enabling janrainEnabled by default.");
    		}
    		else {
    			Log.d("Backstage", "Disabling janrainEnabled");
    			enableJanrain = false;
    		}
    	}
		
    	return enableJanrain;
	}
	
}
