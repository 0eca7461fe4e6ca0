/*
 * Wraps the JPush SDK behind the BasePush interface, with one client bound to the context it was
 * built with. The constructor initializes the SDK with debug mode off, connect initializes it
 * again, resumes push and then fires the connected callback, and disConnect stops push. getToken
 * reads the registration ID lazily, caches it and announces it once to this app's receivers in a
 * broadcast, while setToken overwrites the cache silently. The alias callback only logs each
 * result code, and the remaining overrides have empty bodies.
 */
package com.fenmeria.pushlibrary.push.JPush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.fenmeria.pushlibrary.push.BasePush;
import com.fenmeria.pushlibrary.push.SystemUtils;

import java.util.Set;

public class JPushClient extends BasePush {
    private static final String TAG = JPushClient.class.getSimpleName();
    private String token;
    /**
     * Maps JPush tag and alias result codes to log lines: 0 is success, 6001 is a request with
     * both tag and alias null, 6002 is a timeout, and any other code is logged as an error.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    Log.i(JPushClient.TAG, "Set tag and alias success");
                    return;
                case 6001:
                    Log.e(JPushClient.TAG, "无效的设置，tag/alias 不应参数都为 null");
                    return;
                case 6002:
                    Log.i(JPushClient.TAG, "Failed to set alias and tags due to timeout. Try again after 60s.");
                    // On timeout this only adds a "No network" log line when offline; both
                    // branches return and nothing else is scheduled.
                    if (!SystemUtils.isConnected(JPushClient.this.mContext)) {
                        Log.i(JPushClient.TAG, "No network");
                        return;
                    }
                    return;
                default:
                    Log.e(JPushClient.TAG, "Failed with errorCode = " + code);
                    return;
            }
        }
    };
    private Context mContext;

    public JPushClient(Context context) {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);
        this.mContext = context;
    }

    @Override
    public void connect() {
        JPushInterface.init(this.mContext);
        JPushInterface.resumePush(this.mContext);
        if (getConnectedCallback() != null) {
            getConnectedCallback().onConnected();
        }
    }

    @Override
    public void disConnect() {
        JPushInterface.stopPush(this.mContext);
    }

    @Override
    public String getToken() {
        // Only a null token triggers the read, so whatever the SDK returns first, including an
        // empty string, is cached and broadcast just once; calling setToken(null) makes the next
        // call read and broadcast again.
        if (this.token == null) {
            this.token = JPushInterface.getRegistrationID(this.mContext);
            Intent intent = new Intent();
            intent.setAction("com.fenmeria.token.broadcast");
            // Restricting the broadcast to this package keeps the token from reaching other apps'
            // receivers.
            intent.setPackage(this.mContext.getPackageName());
            intent.putExtra("TOKEN", this.token);
            this.mContext.sendBroadcast(intent);
        }
        return this.token;
    }

    @Override
    public void setToken(String token) {
        // Replaces the cached token without sending the broadcast that getToken sends.
        this.token = token;
    }

    @Override
    public void setReceiveNormalMsg(boolean isReceive) {
    }

    @Override
    public void setReceiveNotifyMsg(boolean isReceive) {
    }

    @Override
    public void getPushStatus() {
    }

    @Override
    public void deleteToken() {
    }
}
