// Stand-in for the AnyChat SDK (not served): plain and in-process, it never dials the server it is
// given. Calls to a lock's user id reach its LockPeer; every event is delivered on the main looper.
package com.bairuitech.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one shared instance whose event listeners, login id and room drive every call: TransBuffer
 * and VideoCallControl return -1 until LoginEx has set a nonzero user id and the target id maps to
 * a LockPeer. EnterRoom reports entry and then the lock's arrival in a single posted task, but
 * only if the app is still in that room. After SetVideoPos, a 100 ms repeating task increments
 * AnyChatVideoHelper.indexs while the shown user is watched and is the lock in the current room.
 * LeaveRoom stops that task, clears the watched set and tells the room's LockPeer that the app
 * left.
 */
public class AnyChatCoreSDK {
    private static AnyChatCoreSDK instance;
    private static final Map<Integer, Integer> intOptions = new HashMap<Integer, Integer>();
    public static AnyChatCameraHelper mCameraHelper = new AnyChatCameraHelper();
    public AnyChatSensorHelper mSensorHelper = new AnyChatSensorHelper();
    public AnyChatVideoHelper mVideoHelper = new AnyChatVideoHelper(this);

    final Handler handler = new Handler(Looper.getMainLooper());
    Context context;
    private AnyChatBaseEvent baseEvent;
    private AnyChatTransDataEvent transDataEvent;
    private AnyChatVideoCallEvent videoCallEvent;
    /** The logged-in user, 0 before login. */
    int selfId;
    /** The room entered, 0 when none. */
    int room;
    private final Set<Integer> watched = new HashSet<Integer>();
    private int videoUser;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (room == 0) {
                return;
            }
            if (watched.contains(videoUser) && GetCameraState(videoUser) == 2) {
                AnyChatVideoHelper.indexs++;
            }
            handler.postDelayed(this, 100);
        }
    };

    public static synchronized AnyChatCoreSDK getInstance(Context context) {
        if (instance == null) {
            instance = new AnyChatCoreSDK();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    static synchronized AnyChatCoreSDK current() {
        return instance;
    }

    public void SetBaseEvent(AnyChatBaseEvent e) {
        baseEvent = e;
    }

    public void SetTransDataEvent(AnyChatTransDataEvent e) {
        transDataEvent = e;
    }

    public void SetVideoCallEvent(AnyChatVideoCallEvent e) {
        videoCallEvent = e;
    }

    public void removeEvent(Object o) {
        if (baseEvent == o) baseEvent = null;
        if (transDataEvent == o) transDataEvent = null;
        if (videoCallEvent == o) videoCallEvent = null;
    }

    public int InitSDK(int osVersion, int flags) {
        return 0;
    }

    public static void SetSDKOptionInt(int option, int value) {
        intOptions.put(option, value);
    }

    public static void SetSDKOptionString(int option, String value) {
    }

    public static int GetSDKOptionInt(int option) {
        Integer v = intOptions.get(option);
        return v == null ? 0 : v;
    }

    public int Connect(String host, int port) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (baseEvent != null) baseEvent.OnAnyChatConnectMessage(true);
            }
        });
        return 0;
    }

    public int Login(String user, String password) {
        return LoginEx(user, (user.hashCode() & 0xffff) + 1, "", "", 0, "", "");
    }

    public int LoginEx(String name, final int userId, String strUserId, String appGuid, int time,
                       String sig, String strParam) {
        selfId = userId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (baseEvent != null) baseEvent.OnAnyChatLoginMessage(userId, 0);
            }
        });
        return 0;
    }

    public int Logout() {
        LeaveRoom(-1);
        selfId = 0;
        return 0;
    }

    public int Release() {
        Logout();
        baseEvent = null;
        transDataEvent = null;
        videoCallEvent = null;
        synchronized (AnyChatCoreSDK.class) {
            if (instance == this) instance = null;
        }
        return 0;
    }

    public int TransBuffer(int userId, byte[] buf, int len) {
        final LockPeer peer = LockPeer.byId(userId);
        if (peer == null || selfId == 0) {
            return -1;
        }
        final String msg = new String(buf, 0, len);
        handler.post(new Runnable() {
            @Override
            public void run() {
                peer.onTransBuffer(msg);
            }
        });
        return 0;
    }

    public int VideoCallControl(final int eventType, int userId, final int errorCode, int flags,
                                int param, String userStr) {
        final LockPeer peer = LockPeer.byId(userId);
        if (peer == null || selfId == 0) {
            return -1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                peer.onVideoCallControl(eventType, errorCode);
            }
        });
        return 0;
    }

    public int EnterRoom(final int roomId, String password) {
        room = roomId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (baseEvent != null) {
                    baseEvent.OnAnyChatEnterRoomMessage(roomId, 0);
                    baseEvent.OnAnyChatOnlineUserMessage(1, roomId);
                }
                // the lock joins after the app
                LockPeer peer = LockPeer.inRoom(roomId);
                if (peer != null && room == roomId && baseEvent != null) {
                    baseEvent.OnAnyChatUserAtRoomMessage(peer.userId, true);
                }
            }
        });
        return 0;
    }

    public int LeaveRoom(int roomId) {
        if (room != 0) {
            LockPeer peer = LockPeer.inRoom(room);
            if (peer != null) peer.appLeft();
        }
        room = 0;
        watched.clear();
        handler.removeCallbacks(frame);
        return 0;
    }

    public int UserCameraControl(int userId, int open) {
        if (userId != -1) {
            if (open == 1) watched.add(userId); else watched.remove(userId);
        }
        return 0;
    }

    public int UserSpeakControl(int userId, int open) {
        return 0;
    }

    /** 2 when the user's camera is open in this room (a lock in the call), else 0. */
    public int GetCameraState(int userId) {
        LockPeer peer = LockPeer.byId(userId);
        return room != 0 && peer != null && peer == LockPeer.inRoom(room) ? 2 : 0;
    }

    public int GetUserVideoWidth(int userId) {
        return userId == -1 || GetCameraState(userId) == 2 ? 320 : 0;
    }

    public int GetUserVideoHeight(int userId) {
        return userId == -1 || GetCameraState(userId) == 2 ? 240 : 0;
    }

    public int SetVideoPos(int userId, Surface surface, int left, int top, int right, int bottom) {
        showVideo(userId);
        return 0;
    }

    public int AudioSetVolume(int device, int volume) {
        return 0;
    }

    void showVideo(int userId) {
        videoUser = userId;
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, 100);
    }

    void toApp(final int fromId, String msg) {
        final byte[] b = msg.getBytes();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transDataEvent != null) transDataEvent.OnAnyChatTransBuffer(fromId, b, b.length);
            }
        });
    }

    void callEvent(final int type, final int fromId, final int param, final String userStr) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoCallEvent != null) videoCallEvent.OnAnyChatVideoCallEvent(type, fromId, 0, 0, param, userStr);
            }
        });
    }
}
