package com.lorleto.smartlock.bean;

/**
 * A user a call can be passed on to; id is the user's video-call id.
 */
public class CallTransferUser {
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
