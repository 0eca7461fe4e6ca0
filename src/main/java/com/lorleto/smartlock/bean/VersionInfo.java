package com.lorleto.smartlock.bean;

/**
 * Reply of the version check: level 0 forced update, 1 optional; url of the apk.
 */
public class VersionInfo {
	private int level;
	private String url;

	public int getLevel() {
		return level;
	}

	public String getUrl() {
		return url;
	}
}
