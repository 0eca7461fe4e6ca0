/*
 * Builds the request tasks for the cloud commands. Each factory method names a command code and
 * lists its parameters as alternating key and value arguments. task turns these into an ordered
 * map, serializes it with the shared Gson, and hands the JSON body to ResponseTask along with the
 * callback. Users holds the account and app commands and Device holds the lock commands. Every
 * Device method except openDoor still takes its code from CommandCodes.Users.
 */
package com.lorleto.smartlock.task;

import com.lorleto.smartlock.core.GsonUtil;
import com.lorleto.smartlock.task.ResponseTask.ResponseCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cloud commands the screens send. Params go as a JSON object of the given key/value pairs.
 */
public class OperationSet {

	/**
	 * kv must alternate a String key and its value. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
	 */
	static ResponseTask task(short code, ResponseCallback cb, Object... kv) {
		// LinkedHashMap keeps argument order, so task(c, cb, "serial", "S1", "id", 5) gives
		// {"serial":"S1","id":5}. A repeated key keeps its first position but takes the last
		// value.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			params.put((String) kv[i], kv[i + 1]);
		}
		return new ResponseTask(code, GsonUtil.getGson().toJson(params), cb);
	}

	/**
	 * Account-level commands, keyed by account, mobile or userId.
	 */
	public static class Users {

		public static ResponseTask login(String account, String password, String token, ResponseCallback cb) {
			return task(CommandCodes.Users.LOGIN, cb, "account", account, "password", password, "token", token);
		}

		public static ResponseTask logout(int userId, ResponseCallback cb) {
			return task(CommandCodes.Users.LOGOUT, cb, "userId", userId);
		}

		public static ResponseTask register(String account, String password, ResponseCallback cb) {
			return task(CommandCodes.Users.REGISTER, cb, "account", account, "password", password);
		}

		public static ResponseTask forgetPassword(String account, String newPassword, ResponseCallback cb) {
			// The new password goes under the key "password", as in register.
			return task(CommandCodes.Users.FORGET_PASSWORD, cb, "account", account, "password", newPassword);
		}

		public static ResponseTask modifyLoginPassword(String mobile, String oldPwd, String newPwd, ResponseCallback cb) {
			// The user is identified by mobile number rather than by user id, with the old and new
			// passwords.
			return task(CommandCodes.Users.EDIT_PASSWORD, cb, "mobile", mobile, "oldPassword", oldPwd, "newPassword", newPwd);
		}

		public static ResponseTask modifyNickName(int userId, String nickName, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_MODIFY_USER_NAME, cb, "userId", userId, "nickName", nickName);
		}

		public static ResponseTask checkVersion(int versionCode, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_CHECK_VERSION, cb, "versionCode", versionCode);
		}

		public static ResponseTask changDeviceType(String serial, int userId, int type, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_CHANGE_TYPE, cb, "serial", serial, "userId", userId, "type", type);
		}
	}

	public static class Device {

		public static ResponseTask getDevices(int userId, ResponseCallback cb) {
			return task(CommandCodes.Users.GET_DEVIES, cb, "userId", userId);
		}

		public static ResponseTask unbindDevice(int userId, String serial, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_UNBIND_DEVICE, cb, "userId", userId, "serial", serial);
		}

		public static ResponseTask bindDevice(String serial, String name, int userId, int type, int appVersionCode,
				String appVersionName, int firmwareVersionCode, String firmwareVersionName, int hardVersionCode,
				String hardVersionName, String wifiName, int softVersionCode, String softVersionName, ResponseCallback cb) {
			// The version keys are snake_case, matching the Device bean's fields, while serial,
			// name, userId, type and wifiName are camelCase.
			return task(CommandCodes.Users.DEVICE_BIND, cb, "serial", serial, "name", name, "userId", userId, "type", type,
					"app_version_code", appVersionCode, "app_version_name", appVersionName,
					"firmware_version_code", firmwareVersionCode, "firmware_version_name", firmwareVersionName,
					"hard_version_code", hardVersionCode, "hard_version_name", hardVersionName, "wifiName", wifiName,
					"soft_version_code", softVersionCode, "soft_version_name", softVersionName);
		}

		public static ResponseTask ModifyDeviceName(String serial, int userId, String name, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_RENAME_DEVICE, cb, "serial", serial, "userId", userId, "name", name);
		}

		public static ResponseTask modifyDeviceAttribute(String serial, int userId, String attribute, boolean value,
				ResponseCallback cb) {
			// Whatever attribute is named, the command code is the remote-open one; value is
			// written as a JSON boolean.
			return task(CommandCodes.Users.APP_SET_REMOTE_OPEN, cb, "serial", serial, "userId", userId,
					"attribute", attribute, "value", value);
		}

		public static ResponseTask openDoor(String serial, int userId, String password, ResponseCallback cb) {
			// This is the only call here that takes its code from CommandCodes.Device; the
			// password goes as one more body field.
			return task(CommandCodes.Device.OPEN_DOOR, cb, "serial", serial, "userId", userId, "password", password);
		}

		public static ResponseTask clearLogs(String serial, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_CLEAR_LOG, cb, "serial", serial);
		}

		/** type 1 operation logs, 2 alarm logs; startTime 0 for the newest, else logs older than it. */
		public static ResponseTask getActionLogs(int type, String serial, long startTime, int count, ResponseCallback cb) {
			// Type 2 picks the alarm-log code, and any other value, not just 1, picks the
			// operation-log code. startTime is written as a JSON number.
			return task(type == 2 ? CommandCodes.Users.GET_ALARM_LOG : CommandCodes.Users.GET_ACTION_LOG, cb,
					"serial", serial, "startTime", startTime, "count", count);
		}

		public static ResponseTask getCallTransferUsers(String serial, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_DIVERT_USER, cb, "serial", serial);
		}

		public static ResponseTask getDeviceUsers(String serial, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_GET_NATIVE_USER, cb, "serial", serial);
		}

		public static ResponseTask addDeviceUser(String serial, String mobile, ResponseCallback cb) {
			return task(CommandCodes.Users.ADD_USER_TO_LOCK, cb, "serial", serial, "mobile", mobile);
		}

		public static ResponseTask ModifyUser(int userId, int parentId, byte role, int permission, String timeBar,
				String name, String serial, ResponseCallback cb) {
			// role is the UserRole byte from getType, written as a plain number, for example 1 for
			// ADMIN.
			return task(CommandCodes.Users.MODIFY_USER_LOCK, cb, "userId", userId, "parentId", parentId, "role", role,
					"permission", permission, "timeBar", timeBar, "name", name, "serial", serial);
		}

		public static ResponseTask DelUser(int userId, int parentId, String serial, ResponseCallback cb) {
			// Deleting needs both the user and the sharing parent, plus the lock serial.
			return task(CommandCodes.Users.APP_DELETE_USER_LOCK, cb, "userId", userId, "parentId", parentId, "serial", serial);
		}

		public static ResponseTask getTempPasswords(String serial, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_GET_REMOTE_TEMP_PASSWORD, cb, "serial", serial);
		}

		public static ResponseTask addTempPassword(String serial, String password, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_ADD_REMOTE_TEMP_PASSWORD, cb, "serial", serial, "password", password);
		}

		public static ResponseTask modifyTempPassword(String serial, int id, String password, ResponseCallback cb) {
			// Edits and deletes address a temporary password by its id within the lock given by
			// serial.
			return task(CommandCodes.Users.APP_MODIFY_REMOTE_TEMP_PASSWORD, cb, "serial", serial, "id", id,
					"password", password);
		}

		public static ResponseTask delTempPassword(String serial, int id, ResponseCallback cb) {
			return task(CommandCodes.Users.APP_DEL_REMOTE_TEMP_PASSWORD, cb, "serial", serial, "id", id);
		}
	}
}
