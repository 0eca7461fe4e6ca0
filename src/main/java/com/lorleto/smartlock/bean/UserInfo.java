/*
 * Holds the signed-in user and that user's locks as Gson reads them from the login reply. The
 * device list is searched and edited by serial here, and it may be null until a lock is added.
 */
package com.lorleto.smartlock.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user (login reply) and the locks of that user.
 */
public class UserInfo {
	private int userId;
	private String userName;
	private String mobile;
	private String nickName;
	private String headUrl;
	private int sigId;
	private String sig;
	private int sigTiime;
	private List<Device> devices;

	public int getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public int getSigId() {
		return sigId;
	}

	public String getSig() {
		return sig;
	}

	public int getSigTiime() {
		return sigTiime;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	public Device getDeviceBySerial(String serial) {
		// A null list or a null serial gives null; otherwise the first lock with an equal serial
		// wins.
		if (devices != null && serial != null) {
			for (Device d : devices) {
				if (serial.equals(d.getSerial())) {
					return d;
				}
			}
		}
		return null;
	}

	public void addNewDevice(Device device) {
		if (devices == null) {
			devices = new ArrayList<Device>();
		}
		// Device does not override equals, so this skips only the very same instance, not another
		// object with the same serial.
		if (!devices.contains(device)) {
			devices.add(device);
		}
	}

	public Device removeDeviceBySerial(String serial) {
		Device d = getDeviceBySerial(serial);
		if (d != null) {
			devices.remove(d);
		}
		return d;
	}
}
