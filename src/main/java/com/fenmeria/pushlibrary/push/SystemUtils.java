/*
 * Helpers for the push layer: choosing a push provider from the phone's maker, checking for a
 * network, naming the call service and the incoming-call screen, and checking whether a service is
 * running.
 */
package com.fenmeria.pushlibrary.push;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.fenmeria.anychat.AnyChatService;
import com.lorleto.smartlock.activity.RingCall;

import java.util.List;

public class SystemUtils {

    /**
     * The push type that suits the phone's maker.
     */
    public static String getSystem() {
        // The maker name is compared ignoring case, so "huawei" also gives PUSH_HUAWEI. Any maker
        // other than the two checked falls back to PUSH_JPUSH.
        String maker = Build.MANUFACTURER;
        if ("HUAWEI".equalsIgnoreCase(maker)) {
            return PushFactory.PUSH_HUAWEI;
        }
        if ("Xiaomi".equalsIgnoreCase(maker)) {
            return PushFactory.PUSH_XIAOMI;
        }
        return PushFactory.PUSH_JPUSH;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The service that runs a video call.
     */
    public static Class<?> getVideoService(Context context) {
        // The context is not used; the result is always AnyChatService.
        return AnyChatService.class;
    }

    /**
     * The screen that shows an incoming call.
     */
    public static Class<?> getVideoActivity(Context context) {
        return RingCall.class;
    }

    public static boolean checkServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Compares fully qualified class names, so only that exact class matches, not a
                // subclass.
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
