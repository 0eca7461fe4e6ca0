/*
 * Builds an operation log entry from one JSON object of the cloud's log reply and serves it
 * through the record interface. OperationLogType reads the user name back from it for the detail
 * line.
 */
package com.lorleto.smartlock.bean;

import com.lorleto.smartlock.log.IRecordEntity;
import com.lorleto.smartlock.log.LogType;
import com.lorleto.smartlock.log.OperationLogType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * An operation log entry; images is a JSON array of photo names.
 */
public class OperationRecord implements IRecordEntity {
	private Date createTime;
	private int action;
	private String userName;
	private String serial;
	private JSONArray images;

	public OperationRecord(JSONObject o) {
		createTime = new Date(o.optLong("createTime"));
		action = o.optInt("action");
		// Unlike the other optString calls, this one has a null fallback, so an absent name stays
		// null and the log shows no detail line.
		userName = o.optString("userName", null);
		serial = o.optString("serial");
		images = o.optJSONArray("images");
	}

	public int getAction() {
		return action;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public Date getCreateTime() {
		return createTime;
	}

	@Override
	public LogType getLogType() {
		return OperationLogType.get(action);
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
