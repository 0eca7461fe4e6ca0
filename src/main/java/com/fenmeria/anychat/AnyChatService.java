/*
 * Runs an Android bound service that owns the AnyChat SDK instance and sits between the SDK and
 * the app's screens. Callers bind through AnyChatBinder, call initSdk, then connect and login or
 * loginEx. SDK base events are recorded where needed and forwarded to whichever baseEvent is set.
 * Peer messages arrive as JSON in transparent buffers: replies are matched by command number to
 * pending P2PTask requests, while unsolicited requests may start videoActivityClass or reach the
 * listener. callTargetUserId is the shared state tying these together, since outgoing buffers go
 * to it and only its replies complete tasks.
 */
package com.fenmeria.anychat;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatTransDataEvent;
import com.bairuitech.anychat.AnyChatVideoCallEvent;
import com.fenmeria.anychat.iface.ICommandListener;
import com.fenmeria.anychat.task.P2PTask;
import com.fenmeria.anychat.task.TaskState;
import com.fenmeria.anychat.util.ConfigEntity;
import com.fenmeria.anychat.util.ConfigService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnyChatService extends Service implements AnyChatBaseEvent,
		AnyChatTransDataEvent, AnyChatVideoCallEvent {

	private static final String TAG = AnyChatService.class.getSimpleName();
	/**
	 * Set only by initSdk, so onDestroy tears down the SDK and process only if the SDK was created
	 * here.
	 */
	private boolean bNeedRelease = false;

	private String account;
	private String password;
	private int userId;
	private String cSerial;
	/**
	 * Peer of the current session, where 0 means none, which is what lets an incoming 25856
	 * request claim the service; cancelChat resets it.
	 */
	public int callTargetUserId;
	private boolean isLogin;
	private String ip;
	private int port;
	/**
	 * Acknowledgement held after an incoming 25856 request is accepted; replayVideo sends it once,
	 * and cancelChat discards it.
	 */
	private JSONObject jsonObject = null;


	private AnyChatBaseEvent baseEvent;
	private AnyChatCoreSDK anychat;
	private Class<?> videoActivityClass;
	private ICommandListener listener;

	private Handler mHandler = new Handler();

	/**
	 * Pending tasks keyed by command number, so a second task with the same command replaces the
	 * first in the map.
	 */
	private Map<Integer, P2PTask> tasks = new HashMap<Integer, P2PTask>();

	public AnyChatBaseEvent getBaseEvent() {
		return baseEvent;
	}

	public void setBaseEvent(AnyChatBaseEvent baseEvent) {
		this.baseEvent = baseEvent;
	}

	public void setVideoActivityClass(Class<?> videoActivityClass) {
		this.videoActivityClass = videoActivityClass;
	}

	public void setListener(ICommandListener listener) {
		this.listener = listener;
	}

	public ICommandListener getListener() {
		return listener;
	}

	/**
	 * The timeout is scheduled before the task is stored and the request sent to callTargetUserId.
	 * If the task is still WAITING after 60 seconds, it is marked TIME_OUT and the UI is notified.
	 * It is removed from the map only when the map still holds this same instance, so a newer task
	 * with the same command is not dropped.
	 */
	public P2PTask execCommand(final P2PTask task) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (task.getState() == TaskState.WAITING) {
					task.setState(TaskState.TIME_OUT);
					if (tasks.get(task.getTashCommand()) == task) {
						tasks.remove(task.getTashCommand());
					}
					task.notifyUI();
				}
			}
		}, 60 * 1000);
		tasks.put(task.getTashCommand(), task);
		sendTransData(task.getRequest());
		task.showDialog();
		return task;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Video options are reloaded from the stored config on every start command.
		ApplyVideoConfig();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * initSdk must have run first, because anychat is dereferenced without a check.
	 */
	public void connect(String ip, int port) {
		AnyChatCoreSDK.SetSDKOptionString(300,
				"YOUR_ANYCHAT_APP_GUID");
		this.ip = ip;
		this.port = port;
		anychat.Connect(ip, port);
	}

	public void login(String account, String password) {
		this.account = account;
		this.password = password;
		anychat.Login(account, password);
	}

	public void loginEx(String account, int userId,String sigStr, int time) {
		this.account = account;
		anychat.LoginEx(account, userId, "", "YOUR_ANYCHAT_APP_GUID", time, sigStr, "");
	}

	public void logout(){
		if(anychat != null){
			anychat.Logout();
		}
	}
	
	/**
	 * Nulling anychat lets a later initSdk create a fresh instance, though bNeedRelease stays
	 * true.
	 */
	public void release(){
		if(anychat != null){
			anychat.Release();
			anychat = null;
		}
	}

	public class AnyChatBinder extends Binder {
		public AnyChatService getService() {
			return AnyChatService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AnyChatBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Logout, event removal and release happen before the process kills itself. With no SDK
		// instance, the process is still killed.
		if (bNeedRelease) {
			if(anychat!=null){
				anychat.Logout();
				anychat.removeEvent(this);	
				anychat.Release();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId,
			int dwErrorCode, int dwFlags, int dwParam, String userStr) {
		// Only event type 1 is handled. The serial comes from the JSON user string, falling back
		// to the raw string when it is not JSON. Unless do-not-disturb rejects it, the video
		// activity opens with that serial and the caller becomes the session peer.
		switch (dwEventType) {
		case 1:
			Intent intent = new Intent(AnyChatService.this,
					videoActivityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String serial;
			try {
				serial = new JSONObject(userStr).getString("serial");
			} catch (JSONException e) {
				serial = userStr;
				e.printStackTrace();
			}
			if (!NoDisturbing(serial, dwUserId)){
				intent.putExtra("serial", serial);
				startActivity(intent);
				// 保存对方UserID标识
				callTargetUserId = dwUserId;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With no held acknowledgement, sends video call event 2 with no error to the current peer.
	 * Otherwise it sends the saved acknowledgement and clears it, so it goes out only once.
	 */
	public void replayVideo(){
		if (jsonObject == null){
			videoCallControl(2, 0, 0, 0, "");
		}else{
			sendTransData(jsonObject);
			jsonObject = null;
		}
	}
	@Override
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getSerial() {
		return cSerial;
	}

	public void setSerial(String cSerial) {
		this.cSerial = cSerial;
	}

	/**
	 * Idempotent: this service is registered for all three event kinds before InitSDK, and a
	 * second call does nothing.
	 */
	public void initSdk(){
		if(anychat == null){
			anychat = AnyChatCoreSDK.getInstance(this);
			anychat.SetBaseEvent(this);
			anychat.SetTransDataEvent(this);
			anychat.SetVideoCallEvent(this);			
			anychat.InitSDK(android.os.Build.VERSION.SDK_INT, 0);
			bNeedRelease = true;
		}
	}
	public AnyChatCoreSDK getAnychat() {
		return anychat;
	}

	/**
	 * Turns off camera and speech for -1 and leaves the room. It then clears the session so a new
	 * 25856 request can be accepted. Does nothing before initSdk.
	 */
	public void cancelChat(){
		if(anychat != null){
			jsonObject = null;
			anychat.UserCameraControl(-1, 0);
			anychat.UserSpeakControl(-1, 0);	
			anychat.LeaveRoom(-1);	
			anychat.SetTransDataEvent(this);
			anychat.SetVideoCallEvent(this);
			baseEvent = null;
			callTargetUserId = 0;
			cSerial = null;
		}
	}

	public int getCallTargetUserId() {
		return callTargetUserId;
	}

	public void setCallTargetUserId(int callTargetUserId) {
		this.callTargetUserId = callTargetUserId;
	}
	public void videoCallControl(int dwEventType, int dwErrorCode, int dwFlags, int dwParam, String szUserStr){
		anychat.VideoCallControl(dwEventType, callTargetUserId, dwErrorCode, dwFlags, dwParam, szUserStr);
	}
	public void setSpeakEnable(boolean enable){
		anychat.UserSpeakControl(-1, enable ? 1 : 0);
	}
	public void sendTransData(JSONObject obj){
		sendTransData(obj.toString(), callTargetUserId);
	}
	public void sendTransData(JSONObject obj, int id){
		sendTransData(obj.toString(), id);
	}
	public void sendTransData(String msg, int id){
		// Encoded with the platform default charset, which matches the decoding in
		// OnAnyChatTransBuffer.
		byte[] b = (msg.getBytes());
		anychat.TransBuffer(id, b, b.length);
	}
	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode){
		if (baseEvent != null) {
			baseEvent.OnAnyChatLinkCloseMessage(dwErrorCode);
		}
	}
	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		if (baseEvent != null) {
			baseEvent.OnAnyChatConnectMessage(bSuccess);
		}
	}


	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		// User id and login flag are kept only on error code 0, but the event is forwarded in
		// every case.
		if (dwErrorCode == 0) {
			userId = dwUserId;
			isLogin = true;
		}
		if(baseEvent != null){
			baseEvent.OnAnyChatLoginMessage(dwUserId, dwErrorCode);
		}
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
		if(baseEvent != null){
			baseEvent.OnAnyChatEnterRoomMessage(dwRoomId, dwErrorCode);
		}		
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
		if(baseEvent != null){
			baseEvent.OnAnyChatOnlineUserMessage(dwUserNum, dwRoomId);
		}		
	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
		if(baseEvent != null){
			baseEvent.OnAnyChatUserAtRoomMessage(dwUserId, bEnter);
		}		
	}

	@Override
	public void OnAnyChatTransFile(int dwUserid, String FileName,
			String TempFilePath, int dwFileLength, int wParam, int lParam,
			int dwTaskId) {
	}

	@Override
	public void OnAnyChatTransBuffer(int dwUserid, byte[] lpBuf, int dwLen) {
		// Buffers that are not JSON, or that lack a "command" key, are logged or skipped without
		// effect.
		String str=new String(lpBuf);  
		try {
			JSONObject obj = new JSONObject(str);
			if(obj.has("command")) {
				int key = obj.getInt("command");
				// Only the current peer can complete a task. For example, a reply from user 5
				// while callTargetUserId is 7 leaves the waiting task in the map and falls through
				// to the switch.
				P2PTask task = (dwUserid == callTargetUserId) ? tasks.remove(key) : null;
				if (task != null) {
					task.setResponse(obj);
					task.notifyUI();
				}else{
					switch (obj.getInt("command")) {
					case 25856:
						// A new session starts only when none is active; a do-not-disturb
						// rejection returns early and skips the listener.
						if(obj.has("serial") && callTargetUserId == 0){
							if(NoDisturbing(obj.getString("serial"), dwUserid)) return;
							callTargetUserId = dwUserid;
							cSerial = obj.getString("serial");
							// acknowledgement held back until replayVideo() is called
							jsonObject = new JSONObject();
							jsonObject.put("command", 25857);
							jsonObject.put("error", 0);
							jsonObject.put("task_id", obj.get("task_id"));
							JSONObject reply = new JSONObject();
							reply.put("command", 25856);
							reply.put("error", 0);
							// callTargetUserId was just set, so this immediate reply with error 0
							// goes to the caller.
							sendTransData(reply);
						}else{
							// another device calls while a session is active: answer busy
							if(obj.has("serial") && !obj.getString("serial").equals(cSerial)){
								JSONObject reply = new JSONObject();
								reply.put("command", 25856);
								reply.put("error", 100103);
								byte[] b = (reply.toString().getBytes());
								anychat.TransBuffer(dwUserid, b, b.length);
							}
						}
						break;
					case 25862:
						// A missing "error" key throws and is only logged. On error 0, the video
						// activity opens with the serial stored when the session was accepted.
						if (obj.getInt("error") == 0) {
							Intent intent = new Intent(AnyChatService.this, videoActivityClass);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("serial", cSerial);
							startActivity(intent);
						}
						break;
					default:
						break;
					}
					// Because the accept branch sets callTargetUserId first, an accepted 25856
					// request also reaches the listener, split by its error value.
					if (listener != null && callTargetUserId == dwUserid) {
						if (obj.getInt("error") == 0) {
							listener.onSuccess(obj);
						} else {
							listener.onFailed(obj.getInt("error"), obj);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	// returns true and rejects the caller as busy when do-not-disturb is set for the serial
	private boolean NoDisturbing(String serial, int id){
		// The flag key is the serial plus "_dnd", defaulting to false. When set, the caller gets
		// the busy JSON and video call event 2 with the same error code. If building the JSON
		// fails, the method returns false and the call goes ahead.
		SharedPreferences sp = getSharedPreferences("DOOR-LOCK", MODE_PRIVATE);
		if (sp.getBoolean(serial + "_dnd", false)){
			try {
				JSONObject json = new JSONObject();
				json.put("command", 25856);
				json.put("error", 100103);
				sendTransData(json, id);
				anychat.VideoCallControl(2, id, 100103, 0,0, "");
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void OnAnyChatTransBufferEx(int dwUserid, byte[] lpBuf, int dwLen,
			int wparam, int lparam, int taskid) {

	}

	@Override
	public void OnAnyChatSDKFilterData(byte[] lpBuf, int dwLen) {

	}
	private void ApplyVideoConfig()
	{
		ConfigEntity configEntity = ConfigService.LoadConfig(this);
		// Custom parameters apply only in mode 1, and quality only when bitrate is 0. The value
		// set for option 32 is four times the frame rate, so 15 fps gives 60.
		if(configEntity.configMode == 1)// 自定义视频参数配置
		{
			AnyChatCoreSDK.SetSDKOptionInt(30, configEntity.videoBitrate);
			if(configEntity.videoBitrate == 0)
			{
				AnyChatCoreSDK.SetSDKOptionInt(31, configEntity.videoQuality);
			}
			AnyChatCoreSDK.SetSDKOptionInt(33, configEntity.videoFps);
			AnyChatCoreSDK.SetSDKOptionInt(32, configEntity.videoFps*4);
			AnyChatCoreSDK.SetSDKOptionInt(38, configEntity.resolution_width);
			AnyChatCoreSDK.SetSDKOptionInt(39, configEntity.resolution_height);
			AnyChatCoreSDK.SetSDKOptionInt(34, configEntity.videoPreset);
		}
		// These options are applied in every mode, and the static calls need no SDK instance, so
		// this can run before initSdk.
		AnyChatCoreSDK.SetSDKOptionInt(35, configEntity.configMode);
		AnyChatCoreSDK.SetSDKOptionInt(40, configEntity.enableP2P);
		AnyChatCoreSDK.SetSDKOptionInt(92, configEntity.videoOverlay);
		AnyChatCoreSDK.SetSDKOptionInt(3, configEntity.enableAEC);
		AnyChatCoreSDK.SetSDKOptionInt(18, configEntity.useHWCodec);
		AnyChatCoreSDK.SetSDKOptionInt(94, configEntity.videorotatemode);
		AnyChatCoreSDK.SetSDKOptionInt(96, configEntity.fixcolordeviation);
		AnyChatCoreSDK.SetSDKOptionInt(84, configEntity.videoShowGPURender);
		AnyChatCoreSDK.SetSDKOptionInt(98, configEntity.videoAutoRotation);
		AnyChatCoreSDK.SetSDKOptionString(300, "YOUR_ANYCHAT_APP_GUID");
	}
}
