// Stand-in for the JPush client SDK's JPushInterface (the SDK is not served; see stubs/).
// No push server is dialled: the registration id comes from the device, and init sends the
// registration broadcast the SDK sends once registered. Custom messages are the broadcast
// cn.jpush.android.intent.MESSAGE_RECEIVED, sent by whoever plays the push server.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";

    public static void setDebugMode(boolean debugMode) {
    }

    /**
     * Registers in the background like the SDK (a short delay stands for its server's answer),
     * then sends the registration broadcast to the app.
     */
    public static void init(final Context context) {
        final Intent intent = new Intent(ACTION_REGISTRATION_ID);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, getRegistrationID(context));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                context.sendBroadcast(intent);
            }
        }, "jpush-register").start();
    }

    public static void resumePush(Context context) {
    }

    public static void stopPush(Context context) {
    }

    public static String getRegistrationID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = Build.FINGERPRINT + Build.SERIAL;
        }
        long bits = UUID.nameUUIDFromBytes((id + context.getPackageName()).getBytes()).getMostSignificantBits();
        return "1a" + Long.toHexString(bits & Long.MAX_VALUE);
    }
}
