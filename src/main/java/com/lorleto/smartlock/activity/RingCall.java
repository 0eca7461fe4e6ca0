/*
 * Runs the incoming-call screen for a lock: it plays a looping ringtone, wakes and unlocks the
 * phone, and lets the user deny, answer, open the door remotely, transfer the call or open manager
 * screens. onCreate reads the intent extras and binds AnyChatService, and all work that needs the
 * service waits for the ServiceConnection callback. That callback sets up the SDK, registers this
 * activity for connection and video-call events, and installs a command listener that can close
 * the screen. After an answer, a once-a-second runnable updates the status text, and SDK events
 * enter a room and bind the remote video to a SurfaceView. Work from other threads reaches the
 * views through mHandler's message codes, and isMultitap records whether a close was deliberate,
 * which onDestroy checks before running a network test.
 */
package com.lorleto.smartlock.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatVideoCallEvent;
import com.bairuitech.anychat.AnyChatVideoHelper;
import com.fenmeria.anychat.AnyChatService;
import com.fenmeria.anychat.core.CommandSet;
import com.fenmeria.anychat.core.P2PCmdFunction;
import com.fenmeria.anychat.iface.ICommandListener;
import com.fenmeria.anychat.task.P2PTask;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.ErrorToasts;
import com.lorleto.smartlock.Utils.NetworkUtil;
import com.lorleto.smartlock.Utils.ToastUtil;
import com.lorleto.smartlock.Utils.AnyChatLogin;
import com.lorleto.smartlock.Utils.AnyChatLoginControl;
import com.lorleto.smartlock.adapter.CallTransferAdapter;
import com.lorleto.smartlock.bean.BeanFatory;
import com.lorleto.smartlock.bean.CallTransferUser;
import com.lorleto.smartlock.bean.Device;
import com.lorleto.smartlock.bean.UserInfo;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.core.OpenWay;
import com.lorleto.smartlock.core.RemotePassword;
import com.lorleto.smartlock.core.UserRole;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.dialog.IInputCallback;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both SDK callback interfaces so video-call, room and link events arrive at the
 * activity itself. initSdk registers it for call events and onServiceConnected registers it for
 * base events.
 */
public class RingCall extends BaseActivity implements AnyChatVideoCallEvent,
        AnyChatBaseEvent {

    /**
     * Both popups are built on first use and reused on later clicks. managerView holds the three
     * manager entries, and callTransferView holds the list of users the call can be moved to.
     */
    private PopupWindow              managerView;
    private PopupWindow              callTransferView;
    /**
     * True when the call ended on purpose: deny, close, timeout, peer hang-up, transfer, remote
     * open or the back key. Only NETWORKDIFFERENCE sets it back to false. onDestroy runs its
     * network reachability check only while this stays false.
     */
    private boolean                  isMultitap = false;

    private TextView                 ir_switch;

    /**
     * Message codes for mHandler's switch. They only need to be distinct, which is why
     * UPDATE_STATUS_TEXT can be 8 while the others run from 1 to 7.
     */
    public static final int          SHOW_VIDEO = 1;
    public static final int          TIMEOUT    = 2;
    public static final int          ANSWER     = 3;
    public static final int          UPDATE_STATUS_TEXT = 8;
    public static final int          DIVERT_CALL = 4;
    public static final int          NETWORKUSABLE  = 5;
    public static final int          NETWORKNOUSABLE  = 6;
    public static final int          NETWORKDIFFERENCE   = 7;

    private static final String      TAG = "ANYCHAT";
    private MediaPlayer              mMediaPlayer;
    private View                     acceptLayout,videoLayout;
    private View                     audioBtn;
    /**
     * Created on the first call to initTimerCheckAv and cancelled in onDestroy.
     */
    private Timer                    mTimerCheckAv;
    private AudioManager             audioManager = null;
    private SurfaceView              mSurfaceRemote;
    private P2PCmdFunction           p2PCmdFunction;

    private RemotePassword           remotePassword;
    private TextView                 video_tv;

    private UserInfo                 user;
    private String                   serial;
    /**
     * Speaker-enable state toggled by audioBtn and mirrored in the button's selected state.
     */
    private boolean                  hasAudio;
    /**
     * Counts status ticks in a row while AnyChatVideoHelper.indexs stays below 7. Once it passes
     * 22, the runnable gives up on the call.
     */
    private int                      index=0;
    private boolean                  isopenvideo=false;
    /**
     * Comes from the call_by_push extra. A push-started call answers by setting isAnswer and
     * waiting for command 25862, while any other call answers at once through replayVideo.
     */
    private boolean                  isPush = false;
    /**
     * Lock id parsed from the remote_id extra. onServiceConnected sets it as the service's call
     * target for push calls.
     */
    private int                      remoteId = 0;
    private boolean                  isAnswer = false;
    /**
     * Picks which of the three status strings updatetime shows next; it cycles 0, 1, 2, 0.
     */
    private int                      tv_index=0;
    /**
     * Set when a user enters or leaves the room. While it is true, onDestroy skips its second
     * cancelChat.
     */
    private boolean                  isstop=false;
    private boolean                  isir_switch = false;
    /**
     * Static so other code can tell whether this screen is alive. It is true from onCreate until
     * onDestroy.
     */
    public  static boolean           isExsit     = false;
    /**
     * Set when a manager screen is opened from the popup, so that onResume restarts the status
     * runnable and clears the flag.
     */
    public  static boolean           ismanager   = false;
    private Runnable                 runnable;
    private AnyChatService           anyChatService;
    private KeyguardManager.KeyguardLock keyguardLock;
    private AnyChatCoreSDK           anychat;

    /**
     * Set once CheckVideoStatus has attached the remote video to the surface. Later SHOW_VIDEO
     * ticks return at once.
     */
    private boolean                  bOtherVideoOpened = false;
    @SuppressLint("HandlerLeak")
    private  Handler mHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_VIDEO://用于查询视频
                    CheckVideoStatus();
                    break;
                case TIMEOUT://接听超时
                    // TIMEOUT is posted 60000 ms after initView. If it fires, nobody answered
                    // within a minute.
                    isMultitap = true;
                    finish();
                    break;
                case ANSWER://取消等 接通
                    acceptLayout.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.VISIBLE);
                    stopRingTone();
                    // Cancels the pending one-minute timeout so an answered call is not closed by
                    // it.
                    mHandler.removeMessages(TIMEOUT);
                    if(isPush){
                        isAnswer = true;
                        Toast.makeText(RingCall.this, "视频连接中...", Toast.LENGTH_SHORT).show();
                    }else{
                        anyChatService.replayVideo();
                    }
                    // Three seconds after an ANSWER message, DIVERT_CALL sends CALL_DIVERT with
                    // argument 43 and finishes the screen. The answer button's own path never
                    // sends ANSWER.
                    mHandler.sendEmptyMessageDelayed(DIVERT_CALL, 3000);
                    break;
                case DIVERT_CALL: //接通转移
                        // The divert request needs the serial from the intent. Without it, the
                        // user sees a toast and the screen stays open.
                        if(serial!=null) {
                            P2PTask task = CommandSet.CALL_DIVERT.getTask(43);
                            anyChatService.sendTransData(task.getRequest());
                            finish();
                        }else{
                            Toast.makeText(RingCall.this,"序列号能为空",Toast.LENGTH_SHORT).show();
                        }
                    break;
                // Posted by onDestroy's reachability check when the ping succeeds. NETWORKNOUSABLE
                // is its failure counterpart.
                case NETWORKUSABLE://网络可用
                    DialogUtils.showToast(RingCall.this, getString(R.string.network_difference), Toast.LENGTH_SHORT);
                    break;
                case NETWORKNOUSABLE://网络不可用
                    DialogUtils.showToast(RingCall.this, getString(R.string.not_network), Toast.LENGTH_SHORT);
                    break;
                // Sent by the status runnable after about 23 seconds without video. Leaving
                // isMultitap false lets onDestroy run the network check.
                case NETWORKDIFFERENCE://网络差
                    isMultitap = false;
                    finish();
                    break;
                case UPDATE_STATUS_TEXT:
                    // Text built by updatetime; it is set here so the TextView only changes on the
                    // handler's thread.
                    String networktv = (String) msg.obj;
                    video_tv.setText(networktv);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the next status string and hands it to mHandler. The argument picks the telephone
     * strings (true) or the network-connecting strings (false). For example, with tv_index 0 it
     * posts telephone1 or network_connecting1 and moves to 1. The third call posts the third
     * string and resets to 0, so the text rotates every second while the runnable ticks.
     */
    public void updatetime(boolean istelephone){
        Message message = new Message();
        switch (tv_index){
            case 0:
                message.obj = getString(istelephone ? R.string.telephone1 : R.string.network_connecting1);
                message.what = UPDATE_STATUS_TEXT;
                tv_index++;
                break;
            case 1:
                message.obj = getString(istelephone ? R.string.telephone2 : R.string.network_connecting2);
                message.what = UPDATE_STATUS_TEXT;
                tv_index++;
                break;
            case 2:
                message.obj = getString(istelephone ? R.string.telephone3 : R.string.network_connecting3);
                message.what = UPDATE_STATUS_TEXT;
                tv_index = 0;
                break;
            default:
            break;
        }
        mHandler.sendMessage(message);
    }

    /**
     * anyChatService stays null until onServiceConnected runs, so every use of the service and of
     * p2PCmdFunction depends on this callback having fired.
     */
    ServiceConnection connect = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            anyChatService = ((AnyChatService.AnyChatBinder) service)
                    .getService();
            Log.d(TAG, anyChatService == null ? "anycharService is null"
                    : anyChatService.toString());

            // Wraps the service to send lock commands, which are used for door opening and the
            // infrared light switch.
            p2PCmdFunction = new P2PCmdFunction(RingCall.this,anyChatService);

            // Needs anyChatService to be assigned first, because it reads the SDK instance from
            // the service.
            initSdk();

            anyChatService.setBaseEvent(RingCall.this);

            // Replaces the service's command listener with one for this screen. Only command
            // values 25858, 25860 and 25862 are acted on, and failures are ignored.
            anyChatService.setListener(new ICommandListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        switch (result.getInt("command")){

                            // Either value closes the screen and silences the ringtone. isMultitap
                            // is set so onDestroy treats the close as deliberate.
                            case 25858:
                            case 25860:
                                RingCall.this.finish();//对方取消或挂断
                                stopRingTone();
                                isMultitap  = true;
                                break;
                            case 25862:
                                // The reply of 25857 with error 0 is only sent once the user has
                                // answered a push-started call.
                                if(isPush&&isAnswer){

                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("command",25857);
                                    jsonObject.put("error", 0);
                                    anyChatService.sendTransData(jsonObject);
                                }

                                // An error field of 440 on command 25862 closes the screen,
                                // whether or not the reply above was sent.
                                if(result.getInt("error")==440){
                                    RingCall.this.finish();
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(int error, JSONObject result) {
                }
            });

            // For a push call, the service does not yet know the other party, so target id and
            // serial are set from the intent before command 25856 with error 0 is sent. Deny sends
            // the same command with error 100103.
            if(isPush){
                anyChatService.setCallTargetUserId(remoteId);
                anyChatService.setSerial(serial);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("command",25856);
                    jsonObject.put("error",0);
                    anyChatService.sendTransData(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shared by the main call buttons and the entries of the manager popup. It dispatches on view
     * id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {

                // Rejects the call twice: a trans-data command 25856 with error 100103, and
                // videoCallControl type 2 with the same code for the logged-in user. Then it
                // silences the ringtone and closes.
                case R.id.denyBtn:
                    isMultitap = true;
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("command", 25856);
                        obj.put("error",100103);

                        anyChatService.sendTransData(obj);

                        anyChatService.videoCallControl(
                                2,
                                100103, 0, user.getUserId(), "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    stopRingTone();
                    finish();
                    break;
                // Shows the video area, stops the ringtone and cancels the one-minute timeout.
                // Push calls wait for 25862, and other calls are answered through replayVideo.
                case R.id.answerBtn:
                    video_tv.setVisibility(View.VISIBLE);
                    findViewById(R.id.videoLayout).setVisibility(View.VISIBLE);
                    acceptLayout.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.VISIBLE);
                    stopRingTone();
                    mHandler.removeMessages(TIMEOUT);
                    if(isPush){
                        isAnswer = true;
                    	ToastUtil.showToast(RingCall.this,"视频连接中...");
                    }else {
                        anyChatService.replayVideo();
                    }

                    // Status loop, posted every second. While AnyChatVideoHelper.indexs is below
                    // 7, it shows the connecting text and counts index up. At 7 or more, it shows
                    // the telephone text and resets both counters. Example: 23 ticks in a row with
                    // indexs under 7 take index to 23, which passes 22, so NETWORKDIFFERENCE
                    // closes the screen.
                    runnable  =  new Runnable() {
                        @Override
                        public void run() {
                            if(AnyChatVideoHelper.indexs<7){
                                updatetime(false);
                                index++;
                                isopenvideo = false;
                            }else {
                                updatetime(true);
                                index = 0;
                                isopenvideo = true;
                                AnyChatVideoHelper.indexs = 0;
                            }
                            Log.e("ShowVideo","indexs"+AnyChatVideoHelper.indexs+"index:"+index);
                            mHandler.postDelayed(this, 1000);
                            if(index>22 && !isopenvideo) {
                                index=0;
                                mHandler.sendEmptyMessage(NETWORKDIFFERENCE);
                                // The runnable has already re-posted itself above, so this removal
                                // cancels that pending tick and the loop stops.
                                mHandler.removeCallbacks(runnable);
                            }
                        }
                    };
                    mHandler.postDelayed(runnable, 1000);
                    break;

                case R.id.remoteOpen:
                    // When the device requires a remote-open password, the entered text is checked
                    // by RemotePassword before the door command is sent. A wrong entry only shows
                    // a toast.
                    if (isNeedOpenPassword()) {
                        DialogUtils.showInput(RingCall.this, "",
                                getString(R.string.remote_open_password_hint),
                                new IInputCallback() {
                                    @Override
                                    public void onInputString(String text) {
                                        if (remotePassword.checkPassword(text)) {
                                            openDoorByRemote();
                                        } else {
                                            ToastUtil.showToast(RingCall.this, R.string.error_check_remote_open_password);
                                        }
                                    }
                                }, true);
                    } else {
                        openDoorByRemote();
                    }
                    break;
                case R.id.remoteManager:
                    createManagerPopWindow(v);
                    break;
                case R.id.audioBtn:
                    hasAudio = !hasAudio;
                    anyChatService.setSpeakEnable(hasAudio);
                    audioBtn.setSelected(hasAudio);
                    break;
                case R.id.callTransfer:
                    // Fetches the transfer targets for this serial. The callback hands the parsed
                    // list to the UI thread via runOnUiThread before building the popup.
                    if (serial!=null){
                        executorTask(OperationSet.Device.getCallTransferUsers(
                                serial,new ResponseTask.ResponseCallbackIml(){
                                    @Override
                                    public boolean onSuccessed(final String obj) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<CallTransferUser> users = BeanFatory.getCallTransferUsers(obj);
                                                createCallTransferPopWindow(v,users);
                                            }
                                        });

                                        return true;
                                    }
                                }));
                    }else {
                        ToastUtil.showToast(RingCall.this,"序列号能为空");
                    }
                    break;

                case R.id.fringerManager:
                    // Stops the status loop while a manager screen is in front, so the 22-tick
                    // limit cannot close the call meanwhile. onResume posts it again.
                    ismanager   = true;
                    if(mHandler != null&& runnable!=null){
                        mHandler.removeCallbacks(runnable);
                    }
                    startActivityByAnim(new Intent(RingCall.this,OpenManager.class).putExtra("type", OpenWay.FINGERPRINT.typeValue()));
                    if(managerView!=null)managerView.dismiss();
                    break;
                case R.id.passwordManager:
                    ismanager = true;
                    if(mHandler != null&&runnable!=null){
                        mHandler.removeCallbacks(runnable);
                    }
                    startActivityByAnim(new Intent(RingCall.this,OpenManager.class).putExtra("type", OpenWay.PASSWORD.typeValue()));
                    if(managerView!=null)managerView.dismiss();
                    break;
                case R.id.securityManger:
                    ismanager   = true;
                    if(mHandler != null&&runnable!=null){
                        mHandler.removeCallbacks(runnable);
                    }
                    startActivityByAnim(SecuritySetting.class);
                    if(managerView!=null)managerView.dismiss();
                    break;
                // Ends the SDK video call with control type 4 only if one is active. The flag is
                // cleared so onDestroy does not send it a second time.
                case R.id.callClose://关闭
                    if (isVideo) {
                        isVideo = false;
                        anyChatService.videoCallControl(
                                4,
                                0, 0, user.getUserId(), "");
                    }
                    isMultitap = true;
                    finish();
                    break;
                case R.id.ir_switch:
                    // Requests the opposite of the current infrared state and shows the requested
                    // icon at once. isir_switch itself only flips when the reply comes back with
                    // error 0.
                    p2PCmdFunction.Ir_switch(isir_switch?0:1).setListener(p2pCmdListener);
                    Drawable drawable = getResources().getDrawable(isir_switch?R.mipmap.ir_close:R.mipmap.ir_open);
                    drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                    ir_switch.setCompoundDrawables(null, drawable, null, null);
                    break;
            }
        }
    };

    /**
     * Handles replies to the infrared-light commands on the UI thread. The state query sets the
     * icon and the flag from infrared_light_switch (1 means on). The switch reply flips the flag,
     * and a failure shows an error dialog.
     */
    private ICommandListener p2pCmdListener = new ICommandListener() {

        @Override
        public void onSuccess(final JSONObject result) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        int command = result.getInt("command");
                        Log.e("remotePassword", "command:" +
                                     result.toString());
                        if (command == CommandSet.GET_IRSWITCH_STATE.getCommandValue()) {
                            //获取补光灯状态

                            int infraredSwitch = result.getInt("infrared_light_switch");
                            int error = result.getInt("error");
                            Log.e("remotePassword", "anInt:" + infraredSwitch);
                            if(error==0) {
                                Drawable drawable = getResources().getDrawable(infraredSwitch==1?R.mipmap.ir_open:R.mipmap.ir_close);
                                drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                                ir_switch.setCompoundDrawables(null, drawable, null, null);
                                isir_switch = infraredSwitch == 1;
                            }
                        }else if (command == CommandSet.IR_SWITCH.getCommandValue()) {
                            int error = result.getInt("error");

                            if(error==0) {
                                isir_switch = !isir_switch;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onFailed(int error, JSONObject result) {
            ErrorToasts.showErrorDialog(RingCall.this,error);
        }
    };

    private boolean isNeedOpenPassword() {
        return remotePassword.isRemoteOpen();
    }

    /**
     * Drops the logged-in user from the list by matching sigId against each id. The break after
     * remove stops the loop straight away, so at most one entry is removed. The popup view is
     * built once, but it gets a new adapter on every call so it shows the list just fetched.
     */
    private void createCallTransferPopWindow(View v, List<CallTransferUser> users) {
        UserInfo userInfo = CacheManager.getInstance().getUserInfo();
        for (CallTransferUser user :users) {
            if (userInfo.getSigId() == user.getId()){
                users.remove(user);
                   break;
            }
        }
        if (callTransferView == null) {
            View pv = LayoutInflater.from(this).inflate(
                    R.layout.dialog_call_transfer, null);
            ListView listView = (ListView) pv.findViewById(R.id.userList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CallTransferAdapter adapter = (CallTransferAdapter) parent.getAdapter();
                    Log.e("", "call divert id:"+adapter.getItem(position).getId());
                    // Moves the call to the tapped user's id with CALL_DIVERT, then closes as a
                    // deliberate end.
                    P2PTask task = CommandSet.CALL_DIVERT.getTask(adapter.getItem(position).getId());
                    anyChatService.sendTransData(task.getRequest());
                    isMultitap = true;
                    RingCall.this.finish();
                }
            });
            // Hidden until the ListView takes it as its empty view. The list then shows it only
            // when the fetched adapter has no rows.
            View emptyView = pv.findViewById(R.id.emptyView);
            emptyView.setVisibility(View.GONE);
            listView.setEmptyView(emptyView);

            callTransferView = new PopupWindow(pv, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            callTransferView.setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            callTransferView.setFocusable(true);
            callTransferView.setOutsideTouchable(true);
        }
        // each time with the list just fetched
        CallTransferAdapter adapter = new CallTransferAdapter(this, users);
        ((ListView) callTransferView.getContentView().findViewById(R.id.userList)).setAdapter(adapter);
        callTransferView.showAsDropDown(v);
    }
    /**
     * Builds the manager popup once and wires its three entries to the shared click listener, then
     * drops it below the tapped button on every call.
     */
    private void createManagerPopWindow(View v) {
        if (managerView == null) {
            View pv = LayoutInflater.from(this).inflate(
                    R.layout.dialog_remote_manager, null);
            pv.findViewById(R.id.passwordManager).setOnClickListener(listener);
            pv.findViewById(R.id.fringerManager).setOnClickListener(listener);
            pv.findViewById(R.id.securityManger).setOnClickListener(listener);
            managerView = new PopupWindow(pv, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            managerView.setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            managerView.setFocusable(true);
            managerView.setOutsideTouchable(true);
        }
        managerView.showAsDropDown(v);
    }

    /**
     * Sends the open-door command to the service's current call target. isMultitap is set first so
     * the later close counts as deliberate.
     */
    public void openDoorByRemote() {
        isMultitap = true;
        p2PCmdFunction.openDoor(anyChatService.getCallTargetUserId());
    }

    /**
     * Reuses the SDK instance the service already holds. If it has none and a cached user exists,
     * it initialises the SDK, connects to the fixed host and port, logs in with the cached
     * credentials and registers RingCall as the video activity class. In either case it then
     * routes video-call events here and gives the sensor and camera helpers the application
     * context.
     */
    private void initSdk() {
        if (anychat == null) {
            anychat = anyChatService.getAnychat();

            if (anychat == null) {
                UserInfo user = CacheManager.getInstance().getUserInfo();
                if (user != null) {
                    anyChatService.initSdk();
                    anyChatService.connect("cloud.anychat.cn", 8906);

                    anyChatService.loginEx(user.getMobile(),
                            user.getUserId(), user.getSig(), user.getSigTiime());

                    anyChatService.setVideoActivityClass(RingCall.class);
                    anychat = anyChatService.getAnychat();

                }

            }
        }
        Log.d(TAG, anychat == null ? "anychat is null" : anychat.toString());
        anychat.SetVideoCallEvent(this);

        anychat.mSensorHelper.InitSensor(getApplicationContext());
        AnyChatCoreSDK.mCameraHelper.SetContext(getApplicationContext());
    }

    /**
     * The window flags let the screen show over the lock screen and turn the display on. Without a
     * cached user, the activity finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_ring_call);
        serial = getIntent().getStringExtra("serial");
        user = CacheManager.getInstance().getUserInfo();
        if(user ==null) {
            this.finish();
            return;
        }
        isPush = getIntent().getBooleanExtra("call_by_push", false);
        if(isPush){
            // JPushReceiver passes the lock's id as a string
            remoteId = Integer.parseInt(getIntent().getStringExtra("remote_id"));
            // the app may have been idle: log in to AnyChat again so the lock reaches it
            AnyChatLogin relogin = AnyChatLoginControl.getControl().getClientController();
            if (relogin != null) {
                relogin.reloginAnyChat();
            }
        }
        remotePassword = new RemotePassword(this, serial);
        Intent intent = new Intent(this, AnyChatService.class);
        // Binding triggers onServiceConnected, where the service-dependent setup happens.
        bindService(intent, connect, BIND_AUTO_CREATE);
        isExsit = true;
        isVideo = false;
        hasAudio = false;
        initView();
        wakeUpAndUnlock();
        // The video area stays hidden until the answer button shows it again.
        findViewById(R.id.videoLayout).setVisibility(View.GONE);
    }

    /**
     * True from video-call event 3 until event 4 or the close button. It decides whether onDestroy
     * and callClose send control type 4 and whether onRestart rebinds the video.
     */
    private boolean isVideo = false;

    /**
     * The Timer thread cannot touch views, so every 100 ms, starting at once, it just posts
     * SHOW_VIDEO to mHandler. Calling this again on the existing timer schedules one more task on
     * it.
     */
    private void initTimerCheckAv() {
        if (mTimerCheckAv == null) {
            mTimerCheckAv = new Timer();
        }
        mTimerCheckAv.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(SHOW_VIDEO);
            }
        }, 0, 100);
    }

    /**
     * The back key only marks the close as deliberate and returns false without calling super.
     * Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {// 按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.out.println("按下了back键   onKeyDown()");
            isMultitap = true;
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Binds the remote video once, only when GetCameraState for the call target returns 2 and its
     * reported video width is non-zero. When SDK option 83 is not 5, the holder is first set to
     * RGB_565 at the size reported for user -1.
     */
    private void CheckVideoStatus() {
        if (!bOtherVideoOpened) {
            int dwTargetUserId = anyChatService.callTargetUserId;
            if (anychat.GetCameraState(anyChatService.callTargetUserId) == 2// 判断对方是否有视频
                    && anychat.GetUserVideoWidth(dwTargetUserId) != 0) // 判断对方视频分辩率是否可用
            {
                SurfaceHolder holder = mSurfaceRemote.getHolder();

                if (AnyChatCoreSDK.GetSDKOptionInt(83) != 5) {
                    holder.setFormat(PixelFormat.RGB_565);
                    holder.setFixedSize(
                            anychat.GetUserVideoWidth(-1),
                            anychat.GetUserVideoHeight(-1));
                }
                Surface surface = holder.getSurface();
                int errorCode = anychat.SetVideoPos(dwTargetUserId, surface,
                        0, 0, 0, 0);
                Log.d(TAG, "SetVideoPos : error code ：" + errorCode);
                bOtherVideoOpened = true;
            }
        }
    }

    /**
     * After the activity comes back from being stopped, the remote user is bound to the surface
     * again, but only while video is active and SDK option 83 equals 5.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (isVideo&&AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
            int index = anychat.mVideoHelper
                    .bindVideo(mSurfaceRemote.getHolder());
            anychat.mVideoHelper.SetVideoUser(index, anyChatService.getCallTargetUserId());
        }
    }

    /**
     * Wires every button to the shared listener and shows the ringing layout. It fills in the
     * device name from the user's device with this serial, or a placeholder when there is none.
     * Normal users lose the manager button, and remote open is enabled only if the device allows
     * it.
     */
    private void initView() {

        setContentView(R.layout.activity_ring_call);
        findViewById(R.id.denyBtn).setOnClickListener(listener);
        findViewById(R.id.answerBtn).setOnClickListener(listener);

        TextView nameView = (TextView) findViewById(R.id.deviceName);
        nameView.setOnClickListener(listener);

        ImageView view = (ImageView) findViewById(R.id.deviceImg);
        mSurfaceRemote = (SurfaceView) findViewById(R.id.remoteVideoView);

        audioBtn = findViewById(R.id.audioBtn);
        audioBtn.setOnClickListener(listener);
        audioBtn.setSelected(hasAudio);
        findViewById(R.id.callClose).setOnClickListener(listener);
        View remoteOpenBtn = findViewById(R.id.remoteOpen);
        remoteOpenBtn.setOnClickListener(listener);
        findViewById(R.id.callTransfer).setOnClickListener(listener);
        video_tv = (TextView) findViewById(R.id.video_tv);
        findViewById(R.id.remoteManager).setOnClickListener(listener);


        acceptLayout = findViewById(R.id.ringCallLayout);
        acceptLayout.setVisibility(View.VISIBLE);
        acceptLayout.setOnClickListener(listener);

        videoLayout = findViewById(R.id.videoLayout);
        videoLayout.setVisibility(View.INVISIBLE);

        ir_switch = (TextView) findViewById(R.id.ir_switch);
        ir_switch.setOnClickListener(listener);

        Device device = user.getDeviceBySerial(serial);

        if (device != null) {
            if (device.getRole() == UserRole.NORMAL_USER) {
                findViewById(R.id.remoteManager).setVisibility(View.GONE);
            }
            nameView.setText(device.getName());
            remoteOpenBtn.setEnabled(device.isRemoteOpen());
            if (!device.isRemoteOpen()) {

            }
        } else {
            nameView.setText(getString(R.string.undefine_device));
        }

        // Plays the ringtone saved under call_prompt_tome, falling back to the system default
        // ringtone when none is set. It loops until stopRingTone. Any setup exception is only
        // printed, leaving the screen silent.
        String call_ringtones = PreferenceManager.getDefaultSharedPreferences(
                this).getString("call_prompt_tome", null);
        Uri uri = null;
        if (call_ringtones == null) {
            // 如果没选铃声，就使用默认铃声
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } else {
            // 解析铃声路径，转换成Uri
            uri = Uri.parse(call_ringtones);
        }

        // 播放来电提示音
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(this, uri);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Closes the screen if the call is not answered within 60 seconds; the answer paths remove
        // this message.
        mHandler.sendEmptyMessageDelayed(TIMEOUT, 60000);

    }

    /**
     * Resumes the status loop only when coming back from a manager screen opened from the popup,
     * then clears the flag so a normal resume does not post a second copy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(ismanager&&mHandler !=null&&runnable!=null) {
            mHandler.postDelayed(runnable,1000);
            ismanager = false;
        }
    }

    /**
     * Releases and nulls the player, so later calls from the deny, answer, hang-up and destroy
     * paths do nothing.
     */
    private void stopRingTone() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Teardown order: end an active video call, silence the ringtone, restore the keyguard, cancel
     * the timer, cancel the chat and remove this class's event hook, then unbind. For an
     * unexpected close while indexs is below 10, it pings the network and posts the result to
     * mHandler as a toast. Last, it stops the status loop and clears ismanager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isVideo) {
            anyChatService.videoCallControl(
                    4, 0, 0,
                    user.getUserId(), "");
        }
        stopRingTone();
        if (keyguardLock != null)
            keyguardLock.reenableKeyguard();
        if (mTimerCheckAv != null)
            mTimerCheckAv.cancel();

        if (anyChatService != null) {
            anyChatService.cancelChat();
            anyChatService.getAnychat().removeEvent(RingCall.class);
        }
        if (anyChatService != null) {
            // isstop is set by room entry or exit. When it is still false, the chat is cancelled
            // here a second time before unbinding.
            if (!isstop) {
                Log.e("AnyChat", "onDestroy销毁退出");
                anyChatService.cancelChat();
                isstop = false;
            }
            unbindService(connect);
        }
        isExsit = false;
        if(AnyChatVideoHelper.indexs<10&&!isMultitap){
            NetworkUtil.netWorkEnable(new NetworkUtil.PingResult() {
                @Override
                public void process(boolean result) {
                    if (result) {
                        Log.e("AnyChat", "网络可用");
                        mHandler.sendEmptyMessage(NETWORKUSABLE);
                    } else {
                        Log.e("AnyChat", "网络不可用");
                        mHandler.sendEmptyMessage(NETWORKNOUSABLE);
                    }
                }
            });
            AnyChatVideoHelper.indexs = 0;
        }

        if(mHandler != null&&runnable != null){
            mHandler.removeCallbacks(runnable);
        }

        if(ismanager){
            ismanager = false;
        }
    }

    /**
     * Event type 1 is answered with control type 2 and code 0. Type 3 maximises volume, starts the
     * 100 ms check timer, turns on the speakerphone, marks video active and enters the room given
     * in dwParam. Type 4 turns the speakerphone off and closes the screen.
     */
    @Override
    public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId,
                                        int dwErrorCode, int dwFlags, int dwParam, String userStr) {
        switch (dwEventType) {
            case 1:
                anyChatService.videoCallControl(
                        2, 0, 0,
                        user.getUserId(), "");
                break;
            case 3:
                anychat.AudioSetVolume(1, 100);
                // 初始化并启动定时器
                initTimerCheckAv();
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(true);
                isVideo = true;
                anychat.EnterRoom(dwParam, "");
                break;
            case 4:
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setSpeakerphoneOn(false);
                stopRingTone();
                finish();
                isVideo = false;
                break;
        }
    }

    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {

    }

    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {

    }

    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {

    }

    /**
     * A count above one means the other party is in the room, so its video is bound to the surface
     * and its camera and audio are turned on.
     */
    @Override
    public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
        // 当进入房间后，同步房间人数，如果是其他用户在线，则开启其音视频
        if (dwUserNum > 1) {
            int index = anychat.mVideoHelper.bindVideo(mSurfaceRemote
                    .getHolder());
            anychat.mVideoHelper.SetVideoUser(index,
                    anyChatService.callTargetUserId);
            anychat.UserCameraControl(anyChatService.callTargetUserId, 1);
            anychat.UserSpeakControl(anyChatService.callTargetUserId, 1);
        }

        Log.d(TAG, "OnAnyChatOnlineUserMessage : " + dwUserNum);
    }

    /**
     * Someone leaving ends the chat. Someone entering gets the surface plus camera and audio, and
     * the lock is asked for its infrared light state so the icon can match it.
     */
    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
        // 当有用户进入房间或离开房间时，管理视频窗口
        isstop = true;
        if (bEnter == false) {
            anyChatService.cancelChat();
        } else {
            int index = anychat.mVideoHelper.bindVideo(mSurfaceRemote
                    .getHolder());
            anychat.mVideoHelper.SetVideoUser(index, dwUserId);
            anychat.UserCameraControl(dwUserId, 1);
            anychat.UserSpeakControl(dwUserId, 1);
            p2PCmdFunction.getIr_switch_state().setListener(p2pCmdListener);
        }

        Log.d(TAG, "OnAnyChatOnlineUserMessage : " + dwUserId + "  - bEnter:"
                + bEnter);
    }

    /**
     * A dropped link ends the chat through the service.
     */
    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
        anyChatService.cancelChat();
    }

    /**
     * Both branches re-apply the camera display orientation, so it is reset on every configuration
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AnyChatCoreSDK.mCameraHelper
                    .setCameraDisplayOrientation();
        } else {
            AnyChatCoreSDK.mCameraHelper
                    .setCameraDisplayOrientation();
        }

    }

    /**
     * If the screen is off, a bright wake lock with ACQUIRE_CAUSES_WAKEUP turns it on when
     * acquired, even though it is released right away. The keyguard lock is re-enabled and then
     * disabled so the call shows without unlocking, and onDestroy re-enables it.
     */
    public void wakeUpAndUnlock(){
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();
        if(!screenOn){
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
            wl.acquire(10000);
            wl.release();
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("unLock");

        keyguardLock.reenableKeyguard();
        keyguardLock.disableKeyguard();
    }
}
