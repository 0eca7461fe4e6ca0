package com.lorleto.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenmeria.pushlibrary.push.PushFactory;
import com.lorleto.smartlock.core.CacheManager;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/**
 * What the host does for the app in tests and in the start: the cloud stand-in on loopback, the settings that point
 * the app at it, Wi-Fi on loopback, real service binding, and starting the activities that the app asks for.
 */
public class TestSupport {
    public static CloudServer cloud;

    /** Fresh cloud stand-in (optional start-up data file) and a fresh app state. */
    public static CloudServer setUp(String dataFile) throws Exception {
        System.setProperty("smartlock.cloud.host", "127.0.0.1");
        System.setProperty("smartlock.photo.host", "http://127.0.0.1:18291");
        System.setProperty("robolectric.bindRealServices", "true");
        CacheManager.getInstance().clearUserInfo();
        PushFactory.push = null;
        PushFactory.registrationIDListener = null;
        if (cloud != null) {
            cloud.stop();
        }
        cloud = new CloudServer(18290, 18291);
        if (dataFile != null) {
            cloud.load(new java.io.File(dataFile));
        }
        cloud.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        return cloud;
    }

    public static void tearDown() {
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
    }

    /** Saves credentials as a former login did, so that the start logs in by itself. */
    public static void saveLogin(String mobile, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE).edit()
                .putString("login_user_name", mobile).putString("login_user_password", password).commit();
    }

    /** Runs the main looper (what background threads posted) until the condition holds; false after the time-out. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public static void settle() throws Exception {
        waitFor(() -> false, 300);
    }

    /** Starts the activity that the given one asked for, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until the activity asks for another one, then starts it. */
    public static Activity waitNext(final Activity from, long millis) throws Exception {
        final Activity[] started = new Activity[1];
        waitFor(() -> (started[0] = next(from)) != null, millis);
        return started[0];
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The app's start: Launcher, then each activity it asks for, until one asks for no other. */
    public static Activity launch(long millis) throws Exception {
        Activity current = start(com.lorleto.smartlock.activity.Launcher.class, null);
        Activity next;
        while ((next = waitNext(current, millis)) != null) {
            current = next;
        }
        return current;
    }
}
