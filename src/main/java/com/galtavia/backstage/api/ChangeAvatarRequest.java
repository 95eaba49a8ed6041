/*
 * Sends a local image file as the user's avatar through SparkSendRequest, tagging both the request
 * and the attached media with the avatar MIME type.
 */
package com.galtavia.backstage.api;

public class ChangeAvatarRequest extends SparkSendRequest {

	public static final String MimeTypeAvatar = "wfm/avatar"; 
	
	public ChangeAvatarRequest(String localAvatarFilepath) {
		super(MimeTypeAvatar, "", 0);
		requestTypeName = "avatar";
		attachExternalMedia(localAvatarFilepath, MimeTypeAvatar);
	}

}
