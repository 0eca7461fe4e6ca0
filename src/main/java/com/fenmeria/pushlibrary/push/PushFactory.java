/*
 * Keeps one process-wide push client and the registration listener in static fields. getPush
 * always replaces the listener, even with null, and builds a JPushClient only on the first call.
 * types maps numeric codes to push names, and getPushType returns the JPush name regardless.
 */
package com.fenmeria.pushlibrary.push;

import android.content.Context;
import android.util.SparseArray;

import com.fenmeria.pushlibrary.push.JPush.JPushClient;

public class PushFactory {
    public static final String PUSH_HUAWEI = "HUAWEI";
    public static final String PUSH_JPUSH = "jpush";
    public static final String PUSH_XIAOMI = "XIAOMI";
    public static BasePush push;
    public static IRegistrationIDListener registrationIDListener;
    public static SparseArray<String> types = new SparseArray<>();

    public interface IRegistrationIDListener {
        void initFinish(String str);
    }

    static {
        types.put(0, PUSH_HUAWEI);
        types.put(2, PUSH_JPUSH);
        types.put(1, PUSH_XIAOMI);
    }

    public static void setIRegistrationIDListener(IRegistrationIDListener mRegistrationIDListener) {
        registrationIDListener = mRegistrationIDListener;
    }

    public static BasePush getPush(Context context, IRegistrationIDListener mRegistrationIDListener) {
        // A caller passing null here clears any listener set earlier.
        registrationIDListener = mRegistrationIDListener;
        if (push == null) {
            // JPush is used regardless of the detected system
            SystemUtils.getSystem();
            // The context from this first call stays with the client for the life of the process.
            push = new JPushClient(context);
        }
        return push;
    }

    public static String getPushType() {
        return PUSH_JPUSH;
    }
}
