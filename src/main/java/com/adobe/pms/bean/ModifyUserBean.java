package com.adobe.pms.bean;

/**
 * Body of /user/modify: the stored user's name and its new details.
 */
public class ModifyUserBean {
	private String username;
	private User user;

	public String getUsername() {
		return username;
	}

	public User getUser() {
		return user;
	}
}
