/*
 * Public-field holder for three Facebook profile values.
 */
package com.galtavia.backstage;

/**
 * The user's Facebook profile data sent when registering with Facebook.
 */
public class FacebookData {
	public String email;
	public String gender;
	public String avatarUrl;
}
