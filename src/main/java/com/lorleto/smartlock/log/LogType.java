package com.lorleto.smartlock.log;

import android.content.Context;

/**
 * How a kind of log entry is shown: icon, title and detail text (null for none).
 */
public interface LogType {
	int getIcon();

	String getTitle(Context context);

	String getContent(Context context, IRecordEntity log);
}
