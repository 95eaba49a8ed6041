/*
 * Asks the server for the download URL of a media item in a given file type, then reads the URL
 * and its MIME type from the file child of the result.
 */
package com.galtavia.backstage.api;

import com.galtavia.backstage.util.HTTPQueryBuilder;

public class GetMediaURLRequest extends XMLRequest {

	private final int mediaId;
	private final String fileType;

	public GetMediaURLRequest(int mediaId, String fileType) {
		this.mediaId = mediaId;
		this.fileType = fileType;
	}

	@Override
	public String getCommand() {
		return "getFileUrl";
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder hqb = new HTTPQueryBuilder().add("bandId", "75");
		hqb.add("mediaId", this.mediaId);
		hqb.add("fileType", this.fileType);
		return hqb.toString();
	}

	/**
	 * Both getters return null when the response has no file child.
	 */
	public String getMediaURL() {
		return resultNode.hasChild("file") ? resultNode.getChild("file").getContent() : null;
	}
	
	public String getMediaMimeType() {
		return resultNode.hasChild("file") ? resultNode.getChild("file").getAttribute("type") : null;
	}

	public String getFiletype() {
		return fileType;
	}

}
