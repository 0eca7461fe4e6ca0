// Stand-in for the lock's side of the AnyChat SDK (not served): a small lock that keeps its state
// (open ways, infrared light), answers the app's JSON commands and plays the call. press() is the
// visitor's press at the door, the one entry runs and tests use to ring.
package com.bairuitech.anychat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockPeer {
    /** How the press reaches the app: video call request, data 25856, or a push. */
    public static final int RING_VIDEO_CALL = 1, RING_TRANS_BUFFER = 2, RING_PUSH = 3;
    public static final String IDLE = "idle", RINGING = "ringing", TALKING = "talking",
            REFUSED = "refused", ENDED = "ended", MISSED = "missed", DIVERTED = "diverted";
    private static final byte[] AES_KEY = "LockP2PAesKey_16".getBytes();
    // the lock's P2P commands
    private static final int OPEN_DOOR = 26113, CALL_DIVERT = 26114, GET_IRSWITCH_STATE = 26115,
            IR_SWITCH = 26116, GET_NATIVE_PASSWORDS = 26117, ADD_NATIVE_PASSWORD = 26118,
            ADD_NATIVE_FINGERPRINT = 26119, FINGERPRINT_DONE = 26120,
            MODIFY_NATIVE_PASSWORD_INFO = 26121, DEL_NATIVE_PASSWORD = 26122;
    private static final Map<String, LockPeer> peers = new HashMap<String, LockPeer>();
    private static int nextUserId = 90001;

    public final String serial;
    public final int userId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String callState = IDLE;
    private int mode;
    private int room;
    private int taskId;
    private int opened;
    private int infrared;
    private int divertTo;
    private int nextWayId = 1;
    private final List<JSONObject> openWays = new ArrayList<JSONObject>();

    private final Runnable ring = new Runnable() {
        @Override
        public void run() {
            if (callState.equals(RINGING)) {
                send(json(25862, 0));
                if (mode == RING_PUSH) handler.postDelayed(this, 2000);
            }
        }
    };
    // nobody answered in 50 s: the visitor gave up; a talk is cut after 120 s
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (callState.equals(RINGING)) {
                send(json(25858, 0));
                end(MISSED);
            } else if (callState.equals(TALKING)) {
                send(json(25860, 0));
                end(ENDED);
            }
        }
    };

    private LockPeer(String serial, int userId) {
        this.serial = serial;
        this.userId = userId;
    }

    public static synchronized LockPeer get(String serial) {
        LockPeer p = peers.get(serial);
        if (p == null) {
            p = new LockPeer(serial, nextUserId++);
            peers.put(serial, p);
        }
        return p;
    }

    static synchronized LockPeer byId(int id) {
        for (LockPeer p : peers.values()) {
            if (p.userId == id) return p;
        }
        return null;
    }

    static synchronized LockPeer inRoom(int room) {
        for (LockPeer p : peers.values()) {
            if (p.room == room && p.callState.equals(TALKING)) return p;
        }
        return null;
    }

    /**
     * The visitor presses the bell. Returns false when the way needs the app logged in to AnyChat
     * and it is not.
     */
    public boolean press(Context context, int way) {
        AnyChatCoreSDK sdk = AnyChatCoreSDK.current();
        if (way != RING_PUSH && (sdk == null || sdk.selfId == 0)) {
            return false;
        }
        end(RINGING);
        mode = way;
        handler.postDelayed(timeout, 50000);
        if (way == RING_VIDEO_CALL) {
            sdk.callEvent(1, userId, 0, "{\"serial\":\"" + serial + "\"}");
        } else if (way == RING_TRANS_BUFFER) {
            JSONObject o = json(25856, 0);
            put(o, "serial", serial);
            put(o, "task_id", ++taskId);
            o.remove("error");
            send(o);
        } else {
            JSONObject extra = new JSONObject();
            put(extra, "remoteSerial", serial);
            put(extra, "remoteUserId", userId);
            put(extra, "callTime", System.currentTimeMillis());
            Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
            intent.setPackage(context.getPackageName());
            intent.putExtra("cn.jpush.android.MESSAGE", "call");
            intent.putExtra("cn.jpush.android.EXTRA", extra.toString());
            context.sendBroadcast(intent);
        }
        return true;
    }

    public String getCallState() {
        return callState;
    }

    public int getOpened() {
        return opened;
    }

    public int getInfrared() {
        return infrared;
    }

    public int getDivertTo() {
        return divertTo;
    }

    /** The stored open way of that name (with its clear "password"), or null. */
    public JSONObject getOpenWay(String name) {
        for (JSONObject w : openWays) {
            if (name.equals(w.optString("name"))) return w;
        }
        return null;
    }

    private void end(String state) {
        handler.removeCallbacks(ring);
        handler.removeCallbacks(timeout);
        callState = state;
        room = 0;
    }

    void appLeft() {
        end(ENDED);
    }

    void onVideoCallControl(int type, int error) {
        if (type == 2 && callState.equals(RINGING)) {
            if (error != 0) {
                end(REFUSED);
                return;
            }
            end(TALKING);
            room = userId;
            handler.postDelayed(timeout, 120000);
            AnyChatCoreSDK sdk = AnyChatCoreSDK.current();
            if (sdk != null) sdk.callEvent(3, userId, room, "");
        } else if (type == 4 && callState.equals(TALKING)) {
            end(ENDED);
        }
    }

    void onTransBuffer(String msg) {
        try {
            JSONObject in = new JSONObject(msg);
            int command = in.getInt("command");
            int error = in.optInt("error");
            JSONObject out = json(command, 0);
            switch (command) {
                case 25856:
                    if (error != 0) {
                        end(REFUSED);
                    } else if (callState.equals(RINGING)) {
                        handler.removeCallbacks(ring);
                        ring.run();
                    }
                    return;
                case 25857:
                    if (callState.equals(RINGING)) {
                        handler.removeCallbacks(ring);
                        AnyChatCoreSDK sdk = AnyChatCoreSDK.current();
                        if (sdk != null) sdk.callEvent(1, userId, 0, "{\"serial\":\"" + serial + "\"}");
                    }
                    return;
                case CALL_DIVERT:
                    divertTo = in.getInt("user_id");
                    end(DIVERTED);
                    return;
                case OPEN_DOOR:
                    opened++;
                    break;
                case GET_IRSWITCH_STATE:
                    put(out, "infrared_light_switch", infrared);
                    break;
                case IR_SWITCH:
                    infrared = in.getInt("infrared_light_switch");
                    break;
                case GET_NATIVE_PASSWORDS:
                    JSONArray list = new JSONArray();
                    for (JSONObject w : openWays) {
                        if ((in.optInt("type") == 0 || in.optInt("type") == w.getInt("type"))
                                && in.getInt("use_type") == w.getInt("role")) {
                            JSONObject item = new JSONObject(w.toString());
                            item.remove("password");
                            list.put(item);
                        }
                    }
                    put(out, "list", list);
                    break;
                case ADD_NATIVE_PASSWORD:
                    String password;
                    try {
                        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
                        password = new String(c.doFinal(Base64.decode(in.getString("password"), Base64.NO_WRAP)), "UTF8");
                    } catch (Exception e) {
                        put(out, "error", 10010);
                        break;
                    }
                    put(out, "id", addWay(1, in).put("password", password).getInt("id"));
                    break;
                case ADD_NATIVE_FINGERPRINT:
                    final JSONObject req = in;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject done = json(FINGERPRINT_DONE, 0);
                            put(done, "id", addWay(2, req).optInt("id"));
                            send(done);
                        }
                    }, 3000);
                    break;
                case MODIFY_NATIVE_PASSWORD_INFO:
                case DEL_NATIVE_PASSWORD:
                    put(out, "error", 10008);
                    for (Iterator<JSONObject> it = openWays.iterator(); it.hasNext(); ) {
                        JSONObject w = it.next();
                        if (w.getInt("id") == in.getInt("id")) {
                            if (command == DEL_NATIVE_PASSWORD) {
                                it.remove();
                            } else {
                                w.put("name", in.optString("name"));
                                w.put("relation_phone", in.optString("relation_phone"));
                            }
                            put(out, "error", 0);
                        }
                    }
                    break;
                default:
                    put(out, "error", 10007);
                    break;
            }
            send(out);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject addWay(int type, JSONObject in) {
        JSONObject w = new JSONObject();
        put(w, "id", nextWayId++);
        put(w, "role", in.optInt("use_type"));
        put(w, "type", type);
        put(w, "name", in.optString("name"));
        put(w, "relation_phone", in.optString("relation_phone"));
        openWays.add(w);
        return w;
    }

    private void send(JSONObject o) {
        AnyChatCoreSDK sdk = AnyChatCoreSDK.current();
        if (sdk != null && sdk.selfId != 0) sdk.toApp(userId, o.toString());
    }

    private static JSONObject json(int command, int error) {
        JSONObject o = new JSONObject();
        put(o, "command", command);
        put(o, "error", error);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
