/*
 * Receives JPush SDK broadcasts and handles each one by its action. Before any action check, an
 * intent carrying a message extra is handed to BasePush.onReceiveData as bytes. A registration
 * broadcast fetches the shared client through PushFactory and, if that client has a non-empty
 * token, reports the new registration ID to the factory's listener. A custom message can open the
 * video call screen, and the other known actions are only logged. Any exception, such as missing
 * extras or malformed JSON, is caught and dropped, so a bad broadcast has no further effect.
 */
package com.fenmeria.pushlibrary.push.JPush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenmeria.pushlibrary.push.BasePush;
import com.fenmeria.pushlibrary.push.PushFactory;
import com.fenmeria.pushlibrary.push.SystemUtils;

import java.util.Date;

import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("cn.jpush.android.MESSAGE");
            if (message != null) {
                // This runs for every action, not only MESSAGE_RECEIVED; getBytes uses the
                // platform default charset.
                BasePush.onReceiveData(context, message.getBytes(), intent.getExtras());
            }
            Log.e(TAG, "onReceive: " + intent.getAction());
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Log.d(TAG, "[JPushReceiver] 接收Registration Id : " + regId);
                // Passing the factory's own listener back leaves it unchanged; the call creates
                // the JPush client if none exists yet.
                BasePush push = PushFactory.getPush(context, PushFactory.registrationIDListener);
                // The listener receives regId from the intent, not the cached token; on the first
                // call getToken also reads the ID and sends the token broadcast.
                if (!TextUtils.isEmpty(push.getToken()) && PushFactory.registrationIDListener != null) {
                    PushFactory.registrationIDListener.initFinish(regId);
                }
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                Log.d(TAG, "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.EXTRA"));
                // A missing or malformed EXTRA makes this throw; the outer catch swallows it, so
                // no call screen opens.
                JSONObject obj = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                // A message without callTime always goes on to the running-service check. callTime
                // is when the lock rang, in milliseconds; a call rung 30 s ago or more is stale.
                if (!obj.has("callTime") || new Date().getTime() - obj.getLong("callTime") < 30000) {
                    // This point is reached when callTime is absent or, for example, 29,999 ms
                    // old; a message exactly 30,000 ms old is dropped. The service and activity
                    // classes are looked up through SystemUtils.
                    Class<?> serviceClass = SystemUtils.getVideoService(context);
                    // Open the video screen only when no call is already in progress
                    if (!SystemUtils.checkServiceRunning(context, serviceClass)) {
                        // Started from a receiver, so the intent needs FLAG_ACTIVITY_NEW_TASK.
                        Intent videoIntent = new Intent(context, SystemUtils.getVideoActivity(context));
                        videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // getString throws if remoteSerial or remoteUserId is missing, and the
                        // outer catch then skips startActivity.
                        videoIntent.putExtra("serial", obj.getString("remoteSerial"));
                        videoIntent.putExtra("call_by_push", true);
                        videoIntent.putExtra("remote_id", obj.getString("remoteUserId"));
                        context.startActivity(videoIntent);
                    } else {
                        Log.d(TAG, "video service is running");
                    }
                }
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知");
                // Bundle.getInt returns 0 when the ID extra is absent.
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            } else if (!"cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                    Log.d(TAG, "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
                } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                    // The connection state is false when the extra is missing.
                    boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                    Log.w(TAG, "[JPushReceiver]" + intent.getAction() + " connected state change to " + connected);
                } else {
                    Log.d(TAG, "[JPushReceiver] Unhandled intent - " + intent.getAction());
                }
            } else {
                Log.d(TAG, "[JPushReceiver] 用户点击打开了通知");
            }
        } catch (Exception e) {
        }
    }
}
