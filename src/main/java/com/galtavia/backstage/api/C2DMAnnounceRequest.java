/*
 * Builds the push-announce request, which either registers a device registration id for the band
 * or, for UNREGISTER, sends unannounce=true instead.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class C2DMAnnounceRequest extends XMLRequest {

	private AnnounceMode mode;
	private String regId;
	
	/**
	 * Leaves regId null; getParams sends it only in REGISTER mode.
	 */
	public C2DMAnnounceRequest(AnnounceMode mode) {
		this(mode, null);
	}

	public C2DMAnnounceRequest(AnnounceMode mode, String regId) {
		this.mode = mode;
		this.regId = regId;
	}

	@Override
	public String getCommand() {
		return "androidPushAnnounce";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder hqb = new HTTPQueryBuilder().add("bandId", "75");
		if (mode == AnnounceMode.REGISTER) {
			hqb.add("registrationId", regId);
		} else {
			hqb.add("unannounce", "true");
		}
		return hqb.toString();
	}
	
	public enum AnnounceMode {
		REGISTER,
		UNREGISTER
	}

}
