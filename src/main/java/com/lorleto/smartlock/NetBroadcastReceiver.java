package com.lorleto.smartlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenmeria.pushlibrary.push.PushFactory;

/**
 * On a connectivity change, if Wi-Fi (type 1) or mobile (type 0) is connected, fetches the token.
 * This creates the push client if needed and broadcasts a newly read token.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo wifiInfo = cm.getNetworkInfo(1);
        NetworkInfo mobileInfo = cm.getNetworkInfo(0);
        if ((wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected())) {
            PushFactory.getPush(context, null).getToken();
        }
    }
}
