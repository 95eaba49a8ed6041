package com.galtavia.backstage.api;

public abstract class APIRequest extends BackgroundHttpRequest {

	public String getPath() {
		return getCommand();
	}

	/**
	 * Appends the band id to the command as given.
	 * @return path with band id appended
	 */
	protected final String getPathWithBandId(final String command) {
		// The band id is a fixed literal here, the same one AllUsersRequest and AvatarRequest send
		// as the "bandId" parameter.
		return command + "/" + "75";
	}

	/**
	 * Constructs API call URI from command and parameters provided by child, as
	 * uri := http://.../api/{path}?{params}
	 * @return URI
	 */
	private String constructURI() {
		return "http://api.fanportal.example/backstage1/api/"
			+ getPath() + "?" + getParams();
	}

	/**
	 * The URI is built on the first call and then cached. Parameters changed after that are not
	 * sent. APIRequestManager uses this value as the request's identity.
	 */
	public final String getURI() {
		if (super.getURI() == null) {
			setURI(constructURI());
		}
		return super.getURI();
	}

	/**
	 * Defines specific API call.
	 * @return API command
	 */
	public abstract String getCommand();
	/**
	 * Define URI-encoded field name/value pairs
	 * @return URI-encoded params
	 */
	public abstract String getParams();
}
