/*
 * Drives the incoming-call screen end to end under Robolectric. Each test logs in as the lock's
 * owner, has LockPeer press the bell for one serial, and catches the RingCall intent the app
 * starts. ring() builds that activity and keeps its controller in a field that tearDown destroys,
 * so a test that destroys the activity itself must null that field. Assertions read both sides:
 * widgets and toasts on the phone, and the call state, open count, infrared flag, divert target
 * and stored open ways on the peer.
 */
package com.lorleto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bairuitech.anychat.LockPeer;
import com.lorleto.smartlock.activity.AddOpenWay;
import com.lorleto.smartlock.activity.MainActivity;
import com.lorleto.smartlock.activity.OpenManager;
import com.lorleto.smartlock.activity.RingCall;
import com.lorleto.smartlock.core.RemotePassword;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Calls from the lock (AnyChat stand-in's LockPeer) and the lock's own open ways. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Serial used both for the cloud user binding and for LockPeer.get, so the peer and the app's
     * device list refer to the same lock.
     */
    private static final String SERIAL = "LOCK-0001";
    private Application app;
    private LockPeer peer;
    /**
     * Controller of the RingCall built by ring(); tearDown drives it through pause, stop and
     * destroy while it is still set.
     */
    private ActivityController<RingCall> call;

    @Before
    public void setUp() throws Exception {
        // A second user is bound to the lock here; that user is the single entry the call-transfer
        // list later offers, and the divert target 10004.
        CloudServer cloud = TestSupport.setUp(null);
        cloud.addUser(SERIAL, "13800000004", (byte) 2);
        TestSupport.saveLogin("13800000001", "123456");
        // Setup fails unless the saved login carries the app through to MainActivity within 4000
        // ms.
        assertTrue(TestSupport.launch(4000) instanceof MainActivity);
        app = RuntimeEnvironment.getApplication();
        peer = LockPeer.get(SERIAL);
        // Intents started during launch are cleared so that the first intent ring() pulls is the
        // one caused by the bell press.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        if (call != null) {
            call.pause().stop().destroy();
        }
        TestSupport.tearDown();
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks posted for that span; used
     * where the app waits on delayed work such as video frames or fingerprint enrolment.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The visitor presses the bell; returns the RingCall the app opens, or null. */
    private RingCall ring(final int way) throws Exception {
        // press is retried until it returns true or 5000 ms pass; settle then lets the app react
        // before its started intents are read.
        assertTrue(TestSupport.waitFor(() -> peer.press(app, way), 5000));
        TestSupport.settle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // No started activity means the app refused the call without showing a screen, which is
        // what doNotDisturbRefuses expects.
        if (intent == null) {
            return null;
        }
        assertEquals(RingCall.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume with the exact intent the app sent, so extras such
        // as call_by_push reach the activity.
        call = Robolectric.buildActivity(RingCall.class, intent).setup();
        TestSupport.settle();
        return call.get();
    }

    private static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        TestSupport.settle();
    }

    /**
     * Reads a private PopupWindow field of RingCall by reflection; it is null until the activity
     * has created that popup, which is why callers poll it.
     */
    private static PopupWindow popup(RingCall rc, String field) throws Exception {
        Field f = RingCall.class.getDeclaredField(field);
        f.setAccessible(true);
        return (PopupWindow) f.get(rc);
    }

    /**
     * Text of the newest toast, read from the app's custom toast layout; this throws if no toast
     * has been shown yet.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content)).getText().toString();
    }

    @Test
    public void ringAnswerVideoHangUp() throws Exception {
        RingCall rc = ring(LockPeer.RING_VIDEO_CALL);
        assertEquals("前门", ((TextView) rc.findViewById(R.id.deviceName)).getText().toString());
        assertEquals(LockPeer.RINGING, peer.getCallState());
        click(rc, R.id.answerBtn);
        assertEquals(LockPeer.TALKING, peer.getCallState());
        // One second of looper time lets the peer's video frames reach the screen before the label
        // is read.
        idleFor(1000);
        // frames of the lock's video arrive: the call shows as on
        assertTrue(((TextView) rc.findViewById(R.id.video_tv)).getText().toString().startsWith("来电中"));
        click(rc, R.id.callClose);
        assertEquals(LockPeer.ENDED, peer.getCallState());
        assertTrue(rc.isFinishing());
        // the lock screen, put aside for the ring, is back once the call screen is gone
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Checked while the RingCall still exists, so a fresh keyguard lock still reports disabled
        // at this point.
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        // The activity is destroyed here and call is nulled so that tearDown does not run the
        // lifecycle a second time.
        call.pause().stop().destroy();
        call = null;
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void dataCallDenied() throws Exception {
        // A data-buffer ring opens the same call screen as a video ring; deny must move the peer
        // to REFUSED and close the screen.
        RingCall rc = ring(LockPeer.RING_TRANS_BUFFER);
        assertNotNull(rc);
        click(rc, R.id.denyBtn);
        assertEquals(LockPeer.REFUSED, peer.getCallState());
        assertTrue(rc.isFinishing());
    }

    @Test
    public void doNotDisturbRefuses() throws Exception {
        // commit() writes synchronously, so the flag is in place before the bell rings; the key is
        // the serial plus _dnd, the same key LockSettingsTest sets through the switch.
        app.getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE).edit().putBoolean(SERIAL + "_dnd", true).commit();
        assertNull(ring(LockPeer.RING_VIDEO_CALL));
        assertEquals(LockPeer.REFUSED, peer.getCallState());
        // Both kinds of ring are refused, and neither of them opens a screen.
        assertNull(ring(LockPeer.RING_TRANS_BUFFER));
        assertEquals(LockPeer.REFUSED, peer.getCallState());
    }

    @Test
    public void callByPushFreshAndStale() throws Exception {
        // The payload names this lock and peer but carries a call time 60 s in the past; the app
        // starts no activity for it, so stale push calls are dropped.
        JSONObject extra = new JSONObject().put("remoteSerial", SERIAL).put("remoteUserId", peer.userId)
                .put("callTime", System.currentTimeMillis() - 60000);
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", "call").putExtra("cn.jpush.android.EXTRA", extra.toString()));
        TestSupport.settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A push-path ring, by contrast, does open the screen and marks the intent with
        // call_by_push.
        RingCall rc = ring(LockPeer.RING_PUSH);
        assertTrue(rc.getIntent().getBooleanExtra("call_by_push", false));
        click(rc, R.id.answerBtn);
        // TALKING is checked only after 2000 ms of looper time and a settle, unlike the direct
        // ring, where it holds right after the click.
        idleFor(2000);
        TestSupport.settle();
        assertEquals(LockPeer.TALKING, peer.getCallState());
        click(rc, R.id.callClose);
        assertEquals(LockPeer.ENDED, peer.getCallState());
    }

    @Test
    public void remoteOpenWithAndWithoutPassword() throws Exception {
        RingCall rc = ring(LockPeer.RING_VIDEO_CALL);
        click(rc, R.id.answerBtn);
        // Open count before any remote open; each successful open raises it by one, so deltas from
        // this base show which attempts reached the lock.
        int opened = peer.getOpened();
        click(rc, R.id.remoteOpen);
        assertEquals(opened + 1, peer.getOpened());

        // Storing a password and turning the flag on, with the call screen already open, makes the
        // next remote open ask for a password.
        RemotePassword remotePassword = new RemotePassword(app, SERIAL);
        remotePassword.savePassword("2468");
        remotePassword.setRemoteOpen(true);
        openWithPassword(rc, "1111");
        assertEquals(rc.getString(R.string.error_check_remote_open_password), toast());
        // The wrong password leaves the count at base plus one; only the right one raises it to
        // base plus two.
        assertEquals(opened + 1, peer.getOpened());
        openWithPassword(rc, "2468");
        assertEquals(opened + 2, peer.getOpened());
    }

    /**
     * Clicks remote open, fills in the dialog that the click shows and confirms it; settle lets
     * the open command reach the peer before the caller checks the count.
     */
    private static void openWithPassword(RingCall rc, String password) throws Exception {
        rc.findViewById(R.id.remoteOpen).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.inputText)).setText(password);
        d.findViewById(R.id.dialogOk).performClick();
        TestSupport.settle();
    }

    @Test
    public void infraredAndCallTransfer() throws Exception {
        RingCall rc = ring(LockPeer.RING_VIDEO_CALL);
        click(rc, R.id.answerBtn);
        int ir = peer.getInfrared();
        click(rc, R.id.ir_switch);
        // ir is 0 or 1, so 1 - ir is the toggled value; a second click restores the original.
        assertEquals(1 - ir, peer.getInfrared());
        click(rc, R.id.ir_switch);
        assertEquals(ir, peer.getInfrared());

        click(rc, R.id.callTransfer);
        // The transfer popup appears only after the app has fetched the lock's users, so its field
        // is polled for up to 5000 ms.
        assertTrue(TestSupport.waitFor(() -> popup(rc, "callTransferView") != null, 5000));
        ListView users = (ListView) popup(rc, "callTransferView").getContentView().findViewById(R.id.userList);
        assertEquals(1, users.getAdapter().getCount());
        // Row 0 is the user added in setUp; picking it diverts the call to 10004 and closes the
        // screen.
        users.performItemClick(null, 0, 0);
        TestSupport.settle();
        assertEquals(LockPeer.DIVERTED, peer.getCallState());
        assertEquals(10004, peer.getDivertTo());
        assertTrue(rc.isFinishing());
    }

    /**
     * Settles after TestSupport.next so that the returned screen's queued work has run before the
     * caller uses its views.
     */
    private static Activity startNext(Activity from) throws Exception {
        Activity next = TestSupport.next(from);
        TestSupport.settle();
        return next;
    }

    @Test
    public void lockPasswordsAndFingerprints() throws Exception {
        RingCall rc = ring(LockPeer.RING_VIDEO_CALL);
        click(rc, R.id.answerBtn);
        click(rc, R.id.remoteManager);
        // The password entry in the manager popup is clicked directly, and the OpenManager it
        // starts is picked up next.
        popup(rc, "managerView").getContentView().findViewById(R.id.passwordManager).performClick();
        OpenManager manager = (OpenManager) startNext(rc);

        click(manager, R.id.addPassword);
        Activity add = startNext(manager);
        ((EditText) add.findViewById(R.id.name)).setText("保姆");
        ((EditText) add.findViewById(R.id.password)).setText("135790");
        ((EditText) add.findViewById(R.id.confirmPassword)).setText("135790");
        // Save sends the new entry to the lock and finishes the add screen.
        click(add, R.id.save);
        assertTrue(add.isFinishing());
        // the app sent it encrypted; the lock decrypted it
        assertEquals("135790", peer.getOpenWay("保姆").getString("password"));
        // Robolectric does not deliver the finished screen's result to OpenManager on its own, so
        // RESULT_OK is passed in by hand; the list then shows the new entry last.
        shadowOf(manager).receiveResult(add.getIntent(), Activity.RESULT_OK, new Intent());
        TestSupport.settle();
        ListView list = (ListView) manager.findViewById(R.id.openWayList);
        int count = list.getAdapter().getCount();
        assertEquals("保姆", list.getAdapter().getItem(count - 1));

        // Clicking the new entry opens the same screen in edit mode; only the name changes, and
        // the lock keeps the password under the new name.
        list.performItemClick(null, count - 1, 0);
        Activity edit = startNext(manager);
        assertEquals(AddOpenWay.ACTIVITY_TYPE_EDIT, edit.getIntent().getIntExtra("activity_type", 0));
        ((EditText) edit.findViewById(R.id.name)).setText("阿姨");
        click(edit, R.id.save);
        assertTrue(edit.isFinishing());
        assertEquals("135790", peer.getOpenWay("阿姨").getString("password"));

        // The fingerprint screen is built directly from its type and use_type extras instead of
        // through OpenManager.
        Activity finger = Robolectric.buildActivity(AddOpenWay.class, new Intent(app, AddOpenWay.class)
                .putExtra("type", 2).putExtra("use_type", 2)).setup().get();
        TestSupport.settle();
        ((EditText) finger.findViewById(R.id.name)).setText("食指");
        ((EditText) finger.findViewById(R.id.alarmMobile)).setText("13912345678");
        click(finger, R.id.save);
        // enrolling: the lock waits for the finger
        assertFalse(finger.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(peer.getOpenWay("食指"));
        // After 3000 ms of looper time enrolment completes: the screen finishes, the wait dialog
        // closes, and the lock stores the entry with the alarm phone as relation_phone.
        idleFor(3000);
        assertTrue(finger.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("13912345678", peer.getOpenWay("食指").getString("relation_phone"));
    }
}
