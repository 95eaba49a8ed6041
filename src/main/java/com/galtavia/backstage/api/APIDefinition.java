package com.galtavia.backstage.api;

/**
 * Command path segments that APIRequest puts after the api base URL. Several names share one value
 * ("users", "mediaMgnt"), so those requests reach the same endpoint and differ only by their query
 * parameters.
 */
public class APIDefinition {
	/**
	 * Event actions are sent under this command, and eventActionConfirm, eventActionJoin and
	 * eventActionLeave name the action.
	 */
	public static final String eventOperation = "event";
	/**
	 * Get info about a single spark
	 */
	protected static final String sparkDetails = "sparkComment";
	/**
	 * Get info about user
	 */
	protected static final String userDetails = "users";
	/**
	 * Send spark to the server
	 */
	protected static final String sendSpark = "preview";
	/**
	 * Confirm join request
	 */
	public static final String eventActionConfirm = "confirmParticipant";
	/**
	 * Join event
	 */
	protected static final String eventActionJoin = "addParticipant";
	/**
	 * Leave event
	 */
	protected static final String eventActionLeave = "removeParticipant";
	/**
	 * Update the user's GPS location
	 */
	public static final String locationUpdate = "updateProfileGpsLocation";
	/**
	 * Android push announcement
	 */
	protected static final String c2dmAnnounce = "androidPushAnnounce";
	/**
	 * Get specified user activities
	 */
	protected static final String userActivities = "users";
	/**
	 * User update status
	 */
	protected static final String updateStatus = "users";
	/**
	 * Get file url
	 */
	protected static final String mediaUrl = "getFileUrl";
	/**
	 * error 'no activities' in api response
	 */
	public static final String errorNoActivities = "noActivities";
	/**
	 * error 'login error' in api response
	 */
	public static final String errorLogin = "loginError";
	/**
	 * error 'no sparks' in api response
	 */
	public static final String errorNoSparks = "noSparks";
	/**
	 * avatar thumbnail
	 */
	protected static final String fetchAvatar = "avatarthumb";
	/**
	 * error 'no comments' in api response
	 */
	public static final String errorNoComments = "noComments";
	/**
	 * The post-comment, rate and lyrics constants all equal "mediaMgnt", so the parameters alone
	 * tell the server which action is meant.
	 */
	protected static final String musicAlbums = "musicAlbums";
	protected static final String musicAlbumSongs = "musicSongsAlbum";
	protected static final String musicSongs = "musicSongsAll";
	public static final String musicAlbumPostComment = "mediaMgnt";
	public static final String musicSongPostComment = "mediaMgnt";
	protected static final String musicAlbumComments = "musicAlbumComments";
	protected static final String musicSongComments = "musicSongComments";
	public static final String musicSongRate = "mediaMgnt";
	public static final String musicSongLyrics = "mediaMgnt";

	/**
	 * rate spark
	 */
	protected static final String rateSpark = "mediaMgnt";
	/**
	 * login
	 */
	protected static final String login = "login";
	/**
	 * Login via Facebook
	 */
	protected static final String fbLogin = "FBlogin";
	/**
	 * Email registration.
	 */
	protected static final String emailRegister = "registerFast";
	/**
	 * Check email address
	 */
	protected static final String checkEmail = "checkEmail";
	/**
	 * get another user's profile page
	 */
	protected static final String commentUserProfile = "users";
	/**
	 * edit public profile
	 */
	protected static final String editProfile = "profilePublic";
	/**
	 * return public sparks
	 */
	protected static final String sparksPublicNewest = "sparksPublicNewest";
	/**
	 * return public sparks
	 */
	protected static final String sparksPublicTopRated = "sparksPublicMostRated";
	/**
	 * return public sparks
	 */
	protected static final String sparksPublicMostViewed = "sparksPublicMostViewed";
	/**
	 * return most commented public sparks
	 */
	protected static final String sparksPublicMostCommented = "sparksPublicMostCommented";
	/**
	 * get top10 public sparks
	 */
	protected static final String sparksPublicTop10 = "sparksPublicTop10";
	/**
	 * get band community 
	 */
	protected static final String bandMembers = "community";
	/**
	 * retrieves sparks published to band streams
	 */
	protected static final String sparksBandNewest = "sparksBandNewest";
	/**
	 * retrieves sparks published to band streams
	 */
	protected static final String sparksBandTopRated = "sparksBandMostRated";
	protected static final String sparksBandMostCommented = "sparksBandMostCommented";
	protected static final String sparksBandMostViewed = "sparksBandMostViewed";
	/**
	 * returns band configuration
	 */
	protected static final String bandConfig = "bandConfig";
	/**
	 * get all users
	 */
	protected static final String allUsers = "allUsers";
	protected static final String sparksBandSearch = "searchBand";
	protected static final String sparksPublicSearch = "searchPublic";
	public static final String reportSpark = "mediaMgnt";
	protected static final String bandEventsNewest = "eventsBandNewest";
	protected static final String bandEventDetails = "eventComment";
	protected static final String userEvents = "eventsUser";
	protected static final String bandEventParticipants = "eventParticipantList";
	/**
	 * get private messages
	 */
	protected static final String privateMessages = "myMessages";
	/**
	 * Takes two integers (width and height), then a string, then an integer, in that order. Each
	 * %d needs an integral argument; a float or double makes String.format throw.
	 */
	public static final String imageUrlFormat = "mediathumb/%dx%d%s/%d";
	/**
	 * the user's own sparks (outbox)
	 */
	protected static final String sparksMine = "myOutbox";
	/**
	 * get notifications feed
	 */
	protected static final String notificationsFeed = "notificationsFeed";
	protected static final String notifications = "notifications";
	/**
	 * post a comment to Spark
	 */
	protected static final String commentSpark = "mediaMgnt";

	/**
	 * File type names, apparently for use with the mediaUrl command.
	 */
	public static final String mediaUrlFiletype_imgsmall = "imageSmall";
	public static final String mediaUrlFiletype_imgmedium = "imageMedium";
	public static final String mediaUrlFiletype_imglarge = "imageLarge";
	public static final String mediaUrlFiletype_audiomp3 = "audioMp3";
	public static final String mediaUrlFiletype_video3gp = "video3gp";

	/**
	 * Link back to a user's post, spark id as %d.
	 */
	public static final String linkbackToUserPost = 
		"http://api.fanportal.example/backstage1/fb/userPostedMessageForward/?bandId=75&sparkId=%d";
	/**
	 * Link back to a user's status, user id as %d.
	 */
	public static final String linkbackToUserStatus = 
		"http://api.fanportal.example/backstage1/fb/userUpdatedStatusForward/?bandId=75&userId=%d";
}
