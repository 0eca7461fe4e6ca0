/*
 * Names each operation kind by its position, which get maps from the record's 1-based action. All
 * kinds share one icon, and the detail line names the user when the record carries one.
 */
package com.lorleto.smartlock.log;

import android.content.Context;

import com.lorleto.smartlock.R;
import com.lorleto.smartlock.bean.OperationRecord;

/**
 * Operation log kinds by the record's action: 1 fingerprint, 2 password, 3 remote (app), 4 temporary password.
 */
public enum OperationLogType implements LogType {
	FINGERPRINT(R.string.log_open_fingerprint), PASSWORD(R.string.log_open_password),
	REMOTE(R.string.log_open_remote), TEMP_PASSWORD(R.string.log_open_temp_password);

	private final int titleResId;

	OperationLogType(int titleResId) {
		this.titleResId = titleResId;
	}

	public static OperationLogType get(int action) {
		// Action 2 gives PASSWORD; anything outside 1 to 4 falls back to REMOTE.
		return action >= 1 && action <= values().length ? values()[action - 1] : REMOTE;
	}

	@Override
	public int getIcon() {
		return R.drawable.log_icon_operation;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(titleResId);
	}

	@Override
	public String getContent(Context context, IRecordEntity log) {
		// Casts the record, so it must be an OperationRecord, the shown class whose getLogType
		// yields this enum.
		String name = ((OperationRecord) log).getUserName();
		return name == null ? null : context.getString(R.string.log_content_user, name);
	}
}
