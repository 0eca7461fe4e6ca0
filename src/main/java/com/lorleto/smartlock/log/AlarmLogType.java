/*
 * Names each alarm kind by its position, which get maps from the 1-based record type. All kinds
 * share one alarm icon and have no detail text.
 */
package com.lorleto.smartlock.log;

import android.content.Context;

import com.lorleto.smartlock.R;

/**
 * Alarm log kinds by the record's type: 1 infrared, 2 tamper, 3 low battery, 4 fingerprint tries, 5 password tries.
 */
public enum AlarmLogType implements LogType {
	INFRARED(R.string.log_alarm_infrared), TAMPER(R.string.log_alarm_tamper), LOW_BATTERY(R.string.log_alarm_low_battery),
	FINGERPRINT(R.string.log_alarm_fingerprint), PASSWORD(R.string.log_alarm_password);

	private final int titleResId;

	AlarmLogType(int titleResId) {
		this.titleResId = titleResId;
	}

	public static AlarmLogType get(int type) {
		// Type 3 gives values()[2], which is LOW_BATTERY, while 0 or 6 falls back to INFRARED.
		// Reordering the constants changes which record gets which title.
		return type >= 1 && type <= values().length ? values()[type - 1] : INFRARED;
	}

	@Override
	public int getIcon() {
		return R.drawable.log_icon_alarm;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(titleResId);
	}

	@Override
	public String getContent(Context context, IRecordEntity log) {
		return null;
	}
}
