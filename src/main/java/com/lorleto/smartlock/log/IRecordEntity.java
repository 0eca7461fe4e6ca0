package com.lorleto.smartlock.log;

import org.json.JSONArray;

import java.util.Date;

/**
 * One entry of a lock's log list (operation or alarm).
 */
public interface IRecordEntity {
	Date getCreateTime();

	LogType getLogType();

	/** Photo names of the entry, or null. */
	JSONArray getImages();

	String getSerial();
}
