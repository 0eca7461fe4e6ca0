/*
 * Parses the cloud's JSON text into the app's beans. Plain replies go through one shared Gson
 * straight onto the bean classes. The two log lists are walked by hand with org.json, because each
 * entry becomes an OperationRecord or AlarmRecord behind the record interface.
 */
package com.lorleto.smartlock.bean;

import com.google.gson.reflect.TypeToken;
import com.lorleto.smartlock.core.GsonUtil;
import com.lorleto.smartlock.log.IRecordEntity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the cloud's reply and push JSON into beans.
 */
public class BeanFatory {

	public static UserInfo userBean(String json) {
		return GsonUtil.getGson().fromJson(json, UserInfo.class);
	}

	public static List<Device> devices(String json) {
		// The anonymous TypeToken subclass keeps the List<Device> element type, which a class
		// literal would lose. A null result becomes an empty list, as in the other two list
		// parsers, so callers can iterate without a check.
		List<Device> list = GsonUtil.getGson().fromJson(json, new TypeToken<List<Device>>() {}.getType());
		return list == null ? new ArrayList<Device>() : list;
	}

	public static Device device(String json) {
		return GsonUtil.getGson().fromJson(json, Device.class);
	}

	/** The fields of a push body "a,b,...". */
	public static List<String> splitFeild(String body) {
		// String.split drops trailing empty fields, so "a,b," gives [a, b]. Arrays.asList returns
		// a fixed-size list, so callers cannot add to it or remove from it.
		return Arrays.asList(body.split(","));
	}

	public static VersionInfo getVersion(String json) {
		return GsonUtil.getGson().fromJson(json, VersionInfo.class);
	}

	public static List<DeviceUser> getDeviceUsers(String json) {
		List<DeviceUser> list = GsonUtil.getGson().fromJson(json, new TypeToken<List<DeviceUser>>() {}.getType());
		return list == null ? new ArrayList<DeviceUser>() : list;
	}

	public static List<CallTransferUser> getCallTransferUsers(String json) {
		List<CallTransferUser> list = GsonUtil.getGson().fromJson(json, new TypeToken<List<CallTransferUser>>() {}.getType());
		return list == null ? new ArrayList<CallTransferUser>() : list;
	}

	public static List<IRecordEntity> getActionLogs(String json) {
		List<IRecordEntity> list = new ArrayList<IRecordEntity>();
		JSONArray arr = array(json);
		for (int i = 0; i < arr.length(); i++) {
			list.add(new OperationRecord(arr.optJSONObject(i)));
		}
		return list;
	}

	public static List<IRecordEntity> getAlarmLogs(String json) {
		List<IRecordEntity> list = new ArrayList<IRecordEntity>();
		JSONArray arr = array(json);
		for (int i = 0; i < arr.length(); i++) {
			list.add(new AlarmRecord(arr.optJSONObject(i)));
		}
		return list;
	}

	private static JSONArray array(String json) {
		try {
			// Null or malformed text yields an empty array, so both log parsers return an empty
			// list instead of failing.
			return json == null ? new JSONArray() : new JSONArray(json);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
