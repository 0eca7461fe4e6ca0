/*
 * Robolectric tests of adding a lock. The main screen's config dialog leads either to AddDevice,
 * whose outcome is read from the broadcast it sends, or to the QR-code screen. The cloud's lock
 * peer answers the setup, and the main looper's clock is advanced by hand so that timeouts are
 * reached quickly. setUp fakes a connected Wi-Fi network named HomeNet for the app to read.
 */
package com.lorleto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorleto.smartlock.activity.AddDevice;
import com.lorleto.smartlock.activity.MainActivity;
import com.lorleto.smartlock.activity.QRCode;
import com.lorleto.smartlock.core.CacheManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.cloud.CloudServer;

/** Smart config through AddDevice and the lock's Wi-Fi peer, and the QR code. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private static final String USER = "13800000001";
    /**
     * The serial the added lock must end up with.
     */
    private static final String NEW_LOCK = "LOCK-NEW-1";
    private CloudServer cloud;
    /**
     * Every AddDevice built here, kept so that tearDown can pause, stop and destroy it before
     * TestSupport.tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        cloud = TestSupport.setUp(null);
        Application app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network must be active, and its SSID HomeNet is what the setup and the
        // QR payload start from.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        TestSupport.tearDown();
    }

    private MainActivity main() throws Exception {
        TestSupport.saveLogin(USER, "123456");
        return (MainActivity) TestSupport.launch(8000);
    }

    /** Picks a way in the config dialog and gives the Wi-Fi password; returns the screen asked for. */
    private Intent choose(MainActivity main, int way, String password) {
        main.findViewById(R.id.addDeviceBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(way).performClick();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a showing dialog with an inputText field counts as the password dialog, so the
            // dialog for choosing the way is passed over.
            if (d.isShowing() && d.findViewById(R.id.inputText) != null) {
                ((EditText) d.findViewById(R.id.inputText)).setText(password);
                d.findViewById(R.id.dialogOk).performClick();
            }
        }
        // The screen the main activity asked for, not yet started; the caller builds it.
        return shadowOf(main).getNextStartedActivity();
    }

    private AddDevice addDevice(Intent intent) {
        // setup() runs create, start and resume, so AddDevice is live on return.
        ActivityController<AddDevice> c = Robolectric.buildActivity(AddDevice.class, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** The text AddDevice reported to the main screen, or null. */
    private static String reported() {
        // Only the first broadcast with the config-result action counts; its error extra holds the
        // message text.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.manya.smart.config.error".equals(i.getAction())) {
                return i.getStringExtra("error");
            }
        }
        return null;
    }

    /** Runs the main looper with its clock until AddDevice reports its outcome. */
    private static String outcome() throws Exception {
        // Runs at most 200 rounds of 100 ms looper time, about 20 s in all. The short real sleep
        // lets background threads such as the UDP worker run between rounds.
        for (int t = 0; t < 200 && reported() == null; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return reported();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void smartConfigBindsTheLockAndShowsItOnTheMainScreen() throws Exception {
        MainActivity main = main();
        Intent intent = choose(main, R.id.configSmart, "wifi-pass");
        assertEquals(AddDevice.class.getName(), intent.getComponent().getClassName());
        AddDevice add = addDevice(intent);
        // Success shows as the add_device_success text, after which AddDevice finishes itself.
        assertEquals(text(R.string.add_device_success), outcome());
        assertTrue(add.isFinishing());
        final DeviceView view = (DeviceView) main.findViewById(R.id.deviceView);
        // The main screen must select the new lock, showing the cloud's name for it.
        assertTrue(TestSupport.waitFor(() -> view.getCurrentDevice() != null
                && NEW_LOCK.equals(view.getCurrentDevice().getSerial()), 5000));
        assertEquals("新门锁", view.getCurrentDevice().getName());
        // The cloud stores the SSID from setUp as the lock's Wi-Fi name and lists this user among
        // the lock's users.
        assertEquals("HomeNet", cloud.lock(NEW_LOCK).wifiName);
        assertTrue(cloud.lock(NEW_LOCK).users.containsKey(cloud.account(USER).id));
    }

    @Test
    public void noLockAnswersTimesOutAfterAMinute() throws Exception {
        // With no lock answering, AddDevice is started directly with prepared extras.
        cloud.lockPeer().stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDevice.class)
                .putExtra("ssid", "SG9tZU5ldA==").putExtra("password", "cHc=").putExtra("type", 101003001);
        AddDevice add = addDevice(intent);
        // After 59 s of looper time nothing is reported, and by 61 s the failure text is, so
        // AddDevice's limit falls in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(reported());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(text(R.string.add_device_failed), reported());
        assertTrue(add.isFinishing());
    }

    @Test
    public void aLockBoundAlreadyIsRefused() throws Exception {
        // Binds the lock to another account first, so this user's setup must be refused.
        cloud.addUser(NEW_LOCK, "13800000002", (byte) 0);
        MainActivity main = main();
        addDevice(choose(main, R.id.configSmart, "wifi-pass"));
        assertEquals(text(R.string.device_repeat_bind), outcome());
        // The refused lock must not be added to the cached user's devices.
        assertNull(CacheManager.getInstance().getUserInfo().getDeviceBySerial(NEW_LOCK));
    }

    @Test
    public void qrCodeShowsTheWifiPayload() throws Exception {
        MainActivity main = main();
        // Taken before the click so that the payload's time stamp can be bounded from both sides.
        long before = System.currentTimeMillis();
        Intent intent = choose(main, R.id.configQRCode, "wifi-pass");
        String data = intent.getStringExtra("data");
        // The payload is '&'-separated: two fixed strings checked exactly, then the account id,
        // the type 101003001 and the time in milliseconds.
        String[] f = data.split("&");
        assertEquals("SG9tZU5ldA==", f[0]);
        assertEquals("d2lmaS1wYXNz", f[1]);
        assertEquals(String.valueOf(cloud.account(USER).id), f[2]);
        assertEquals("101003001", f[3]);
        assertTrue(Long.parseLong(f[4]) >= before && Long.parseLong(f[4]) <= System.currentTimeMillis());
        QRCode qr = TestSupport.start(QRCode.class, intent);
        // The QR image is read back pixel by pixel and decoded with ZXing; the decoded text must
        // equal the payload exactly.
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
        assertEquals(data, new QRCodeReader().decode(image).getText());
    }
}
