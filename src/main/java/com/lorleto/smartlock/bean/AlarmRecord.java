/*
 * Builds an alarm log entry from one JSON object of the cloud's log reply and serves it through
 * the record interface that the log lists use.
 */
package com.lorleto.smartlock.bean;

import com.lorleto.smartlock.log.AlarmLogType;
import com.lorleto.smartlock.log.IRecordEntity;
import com.lorleto.smartlock.log.LogType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * An alarm log entry; images is a JSON array of {"img": photo name}.
 */
public class AlarmRecord implements IRecordEntity {
	private Date createTime;
	private int type;
	private String serial;
	private JSONArray images;

	public AlarmRecord(JSONObject o) {
		// createTime is in epoch milliseconds; an absent field reads as 0.
		createTime = new Date(o.optLong("createTime"));
		type = o.optInt("type");
		serial = o.optString("serial");
		images = o.optJSONArray("images");
	}

	public int getType() {
		return type;
	}

	@Override
	public Date getCreateTime() {
		return createTime;
	}

	@Override
	public LogType getLogType() {
		// Type 1 to 5 picks the alarm kind; any other value falls back to INFRARED in
		// AlarmLogType.get.
		return AlarmLogType.get(type);
	}

	@Override
	public JSONArray getImages() {
		return images;
	}

	@Override
	public String getSerial() {
		return serial;
	}
}
