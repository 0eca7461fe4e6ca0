/*
 * One user of a lock as Gson reads it from the lock's user list. It is Serializable so it can
 * travel in a Bundle or Intent extra.
 */
package com.lorleto.smartlock.bean;

import com.lorleto.smartlock.core.UserRole;

import java.io.Serializable;

/**
 * A user of a lock (UserManager); parentId is the user who shared the lock.
 */
public class DeviceUser implements Serializable {
	private int userId;
	public int parentId;
	private byte role;
	private int permission;
	private String timeBar;
	private String name;

	public int getUserId() {
		return userId;
	}

	public int getParentId() {
		return parentId;
	}

	public UserRole getRole() {
		return UserRole.getRole(role);
	}

	public void setRole(UserRole role) {
		// Stores the enum's ordinal byte, the same form that getRole reads back.
		this.role = role.getType();
	}

	public int getPermission() {
		return permission;
	}

	public String getTimeBar() {
		return timeBar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
