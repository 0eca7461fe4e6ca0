/*
 * Holds one lock as Gson reads it from the device list or the login reply. Field names are the
 * JSON keys, including the snake_case version fields, so renaming a field stops it from being
 * filled. A few setters let screens update the cached copy when edits or pushes arrive.
 */
package com.lorleto.smartlock.bean;

import com.lorleto.smartlock.core.UserRole;

/**
 * A lock of the user, as the cloud lists it; role is the user's UserRole type on this lock.
 */
public class Device {
	private String serial;
	private String name;
	private int type;
	private int userId;
	/**
	 * Kept as the raw wire byte; getRole turns it into a UserRole and reads unknown values as
	 * NORMAL_USER.
	 */
	private byte role;
	private boolean online;
	private int primaryPower;
	/**
	 * Has no setter, so only parsing fills the secondary battery level, while setPower changes the
	 * primary one.
	 */
	private int secondaryPower;
	private boolean remoteOpen;
	private String wifiName;
	private int app_version_code;
	private int firmware_version_code;
	private String soft_version_name;
	private String hard_version_name;

	public String getSerial() {
		return serial;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public UserRole getRole() {
		return UserRole.getRole(role);
	}

	public boolean getOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public int getPrimaryPower() {
		return primaryPower;
	}

	public int getSecondaryPower() {
		return secondaryPower;
	}

	/** The battery level the lock reports (push 8203) is its primary battery. */
	public void setPower(int power) {
		this.primaryPower = power;
	}

	public boolean isRemoteOpen() {
		return remoteOpen;
	}

	public void setRemoteOpen(boolean remoteOpen) {
		this.remoteOpen = remoteOpen;
	}

	public String getWifiName() {
		return wifiName;
	}

	public int getApp_version_code() {
		return app_version_code;
	}

	public int getFirmware_version_code() {
		return firmware_version_code;
	}

	public String getSoft_version_name() {
		return soft_version_name;
	}

	public String getHard_version_name() {
		return hard_version_name;
	}
}
