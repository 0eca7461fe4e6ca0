/*
 * Keeps the signed-in user in memory through one instance created when the class loads. Callers
 * set the user, test for it with hasUserInfo and drop it with clearUserInfo.
 */
package com.lorleto.smartlock.core;

import com.lorleto.smartlock.bean.UserInfo;

/**
 * Holds the signed-in user in memory.
 */
public class CacheManager {
	private static final CacheManager instance = new CacheManager();
	private UserInfo userInfo;

	public static CacheManager getInstance() {
		return instance;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public boolean hasUserInfo() {
		return userInfo != null;
	}

	public void clearUserInfo() {
		userInfo = null;
	}
}
