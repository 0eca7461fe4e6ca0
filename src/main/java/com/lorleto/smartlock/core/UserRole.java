package com.lorleto.smartlock.core;

import com.lorleto.smartlock.R;

/**
 * A user's role on a lock; on the wire it is the byte getType() (0, 1, 2 in this order).
 */
public enum UserRole {
	SUPER_ADMIN(R.string.role_super_admin), ADMIN(R.string.role_admin), NORMAL_USER(R.string.role_normal_user);

	public final int nameResId;

	UserRole(int nameResId) {
		this.nameResId = nameResId;
	}

	public byte getType() {
		return (byte) ordinal();
	}

	/** Unknown types count as NORMAL_USER. */
	public static UserRole getRole(byte type) {
		return type >= 0 && type < values().length ? values()[type] : NORMAL_USER;
	}
}
