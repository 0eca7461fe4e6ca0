package com.fenmeria.pushlibrary.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * A push client. The token is what the cloud addresses this phone by.
 */
public abstract class BasePush {
    private static final String TAG = BasePush.class.getSimpleName();

    public interface ConnectedCallback {
        void onConnected();
    }

    private ConnectedCallback connectedCallback;

    public abstract void connect();

    public abstract void disConnect();

    public abstract String getToken();

    public abstract void setToken(String token);

    public abstract void setReceiveNormalMsg(boolean isReceive);

    public abstract void setReceiveNotifyMsg(boolean isReceive);

    public abstract void getPushStatus();

    public abstract void deleteToken();

    public ConnectedCallback getConnectedCallback() {
        return connectedCallback;
    }

    /**
     * Every pushed message passes here before its own handling.
     */
    public static void onReceiveData(Context context, byte[] data, Bundle extras) {
        Log.d(TAG, "onReceiveData: " + new String(data));
    }
}
