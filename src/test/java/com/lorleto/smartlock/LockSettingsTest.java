/*
 * Exercises the owner's screens for LOCK-0001 against the cloud server started in setUp. open()
 * logs in, waits through Launcher to MainActivity and presses one function-bar button. Each test
 * then drives dialogs through the input, ok and password helpers, and polls with waitUntil until
 * the server's lock record or the screen shows the expected change. The lock record covers the
 * name, users, logs, temporary passwords and remote-open flag. Local state is read where the app
 * keeps it, in RemotePassword and the DOOR-LOCK preferences.
 */
package com.lorleto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorleto.smartlock.activity.Launcher;
import com.lorleto.smartlock.activity.LockSetting;
import com.lorleto.smartlock.activity.Logs;
import com.lorleto.smartlock.activity.MainActivity;
import com.lorleto.smartlock.activity.ModifyUser;
import com.lorleto.smartlock.activity.TempPassword;
import com.lorleto.smartlock.activity.UserManager;
import com.lorleto.smartlock.adapter.LogAdapter;
import com.lorleto.smartlock.bean.OperationRecord;
import com.lorleto.smartlock.bean.DeviceUser;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.core.RemotePassword;
import com.lorleto.smartlock.core.UserRole;
import com.lorleto.smartlock.log.IRecordEntity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Lock settings, remote-open password, clearing logs, temporary passwords, logs and a lock's users. */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {
    private static final String LOCK = "LOCK-0001";
    /**
     * Server returned by TestSupport.setUp; tests read its lock record to confirm that the app's
     * requests took effect.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = TestSupport.setUp(null);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    /** Logged in as the owner of LOCK-0001, the function bar's button pressed: the screen it opens. */
    private Activity open(int button) throws Exception {
        TestSupport.saveLogin("13800000001", "123456");
        Activity main = TestSupport.start(Launcher.class, null);
        while (!(main instanceof MainActivity)) assertNotNull(main = TestSupport.waitNext(main, 8000));
        main.findViewById(button).performClick();
        return TestSupport.next(main);
    }

    private static void waitUntil(Callable<Boolean> c) throws Exception {
        // Polls c for up to 5000 ms and fails the test if it never becomes true; needed because
        // replies arrive on network threads.
        assertTrue(TestSupport.waitFor(c, 5000));
    }

    private static String toast() {
        // Returns null when no toast has been shown, so waitUntil can compare with equals before
        // the first toast appears.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.tv_toast_content)).getText().toString();
    }

    /**
     * Fills the input field of the latest dialog and confirms it without waiting, so callers poll
     * for the outcome.
     */
    private static void input(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.inputText)).setText(text);
        d.findViewById(R.id.dialogOk).performClick();
    }

    private static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogOk).performClick();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void showsLockAndRenames() throws Exception {
        Activity s = open(R.id.lockSetting);
        assertTrue(s instanceof LockSetting);
        assertEquals(s.getString(R.string.role_super_admin), ((TextView) s.findViewById(R.id.userRole)).getText().toString());
        // The wifi name and version come from the server's record of the lock.
        assertEquals("HomeWifi", ((TextView) s.findViewById(R.id.wifiName)).getText().toString());
        assertEquals("v4.3.410", ((TextView) s.findViewById(R.id.version)).getText().toString());
        click(s, R.id.deviceNameLayout);
        input("大门");
        // The screen finishes only after the server has accepted the new name; the cached device
        // list then carries it too.
        waitUntil(() -> "大门".equals(cloud.lock(LOCK).name) && s.isFinishing());
        assertEquals("大门", CacheManager.getInstance().getUserInfo().getDeviceBySerial(LOCK).getName());
    }

    @Test
    public void openDoor() throws Exception {
        Activity s = open(R.id.lockSetting);
        // Each remote open adds one operation log on the server, so the log count measures the
        // opens.
        int logs = cloud.lock(LOCK).opLogs.size();
        click(s, R.id.openDoorLayout);
        waitUntil(() -> cloud.lock(LOCK).opLogs.size() == logs + 1);
        // remote-open password on: the door opens with that password only
        RemotePassword rp = new RemotePassword(s, LOCK);
        rp.savePassword("2468");
        rp.setRemoteOpen(true);
        click(s, R.id.openDoorLayout);
        input("1111");
        assertEquals(s.getString(R.string.error_check_remote_open_password), toast());
        // Settle drains pending work, so an open sent by mistake would already show in the count.
        TestSupport.settle();
        assertEquals(logs + 1, cloud.lock(LOCK).opLogs.size());
        click(s, R.id.openDoorLayout);
        input("2468");
        waitUntil(() -> cloud.lock(LOCK).opLogs.size() == logs + 2);
    }

    @Test
    public void deleteUnbinds() throws Exception {
        Activity s = open(R.id.lockSetting);
        click(s, R.id.delect);
        ok();
        waitUntil(s::isFinishing);
        // Deleting as owner leaves the lock's user map empty and removes the device from the
        // cached user info.
        assertTrue(cloud.lock(LOCK).users.isEmpty());
        assertEquals(null, CacheManager.getInstance().getUserInfo().getDeviceBySerial(LOCK));
    }

    @Test
    public void remoteOpenAndDoNotDisturb() throws Exception {
        Activity s = open(R.id.lockSetting);
        CompoundButton remote = (CompoundButton) s.findViewById(R.id.remoteOpen);
        // The switch starts checked from the server's record; unchecking it clears remoteOpen
        // there.
        assertTrue(remote.isChecked());
        remote.performClick();
        waitUntil(() -> !cloud.lock(LOCK).remoteOpen);
        click(s, R.id.DNDSwitch);
        // Do-not-disturb is stored in local preferences under the serial plus _dnd, the key that
        // CallTest uses to refuse rings.
        assertTrue(s.getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE).getBoolean(LOCK + "_dnd", false));
    }

    /**
     * Fills in and submits the password dialog; old is null when the old-password row is hidden,
     * so that field is left alone.
     */
    private static void password(String old, String pwd, String confirm) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (old != null) ((EditText) d.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) d.findViewById(R.id.newPassword)).setText(pwd);
        ((EditText) d.findViewById(R.id.confirmPassword)).setText(confirm);
        d.findViewById(R.id.submit).performClick();
    }

    @Test
    public void remoteOpenPasswordRules() throws Exception {
        Activity s = open(R.id.lockSetting);
        RemotePassword rp = new RemotePassword(s, LOCK);
        CompoundButton sw = (CompoundButton) s.findViewById(R.id.remoteOpenSwitch);
        sw.performClick();
        // Closing the dialog without a password leaves the switch off and nothing stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertFalse(sw.isChecked());
        assertFalse(rp.isRemoteOpen());
        sw.performClick();
        ShadowDialog.getLatestDialog().cancel(); // a touch outside
        // cancel posts its listener message to the main looper; idling runs it before the switch
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sw.isChecked());
        assertFalse(rp.isRemoteOpen());

        sw.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // With no password stored yet, the old-password row is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.oldPasswordLayout).getVisibility());
        // Five digits are refused with a toast, and a mismatch sets an error on the new-password
        // field; neither case stores anything.
        password(null, "12345", "12345");
        assertEquals(s.getString(R.string.password_length), toast());
        password(null, "123456", "123457");
        assertEquals(s.getString(R.string.hint_password_not_equal),
                ((EditText) d.findViewById(R.id.newPassword)).getError().toString());
        assertFalse(rp.hasPassword());
        // Matching six-digit entries close the dialog, store the password and turn remote open on.
        password(null, "123456", "123456");
        assertFalse(d.isShowing());
        assertTrue(rp.checkPassword("123456") && rp.isRemoteOpen());

        click(s, R.id.remotePasswordLayout);
        d = ShadowDialog.getLatestDialog();
        // Once a password exists, the same dialog shows the old-password row and checks it first.
        assertEquals(View.VISIBLE, d.findViewById(R.id.oldPasswordLayout).getVisibility());
        password("000000", "654321", "654321");
        assertEquals(s.getString(R.string.hint_error_password),
                ((EditText) d.findViewById(R.id.oldPassword)).getError().toString());
        password("123456", "654321", "654321");
        // The right old password replaces the stored one, and the previous password no longer
        // matches.
        assertTrue(rp.checkPassword("654321") && !rp.checkPassword("123456"));
    }

    @Test
    public void clearLogs() throws Exception {
        Activity s = open(R.id.lockSetting);
        click(s, R.id.clearTraceLayout);
        ok();
        Dialog d = null;
        // The progress dialog is picked out from all shown dialogs as the one with an img view,
        // since the confirm dialog was shown before it.
        for (Dialog g : ShadowDialog.getShownDialogs()) if (g.findViewById(R.id.img) != null) d = g;
        assertTrue(((ImageView) d.findViewById(R.id.img)).getDrawable() instanceof AnimationDrawable);
        TextView text = (TextView) d.findViewById(R.id.context);
        // The message changes to the finish string once the server has emptied both the operation
        // logs and the alarm logs.
        waitUntil(() -> s.getString(R.string.clear_logs_finish).equals(text.getText().toString()));
        assertTrue(cloud.lock(LOCK).opLogs.isEmpty() && cloud.lock(LOCK).alarmLogs.isEmpty());
        // The finished dialog closes itself within one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(d.isShowing());
    }

    /**
     * The server's temporary passwords in stored order; index 0 is the first one added.
     */
    private List<String> temps() {
        List<String> l = new ArrayList<>();
        for (CloudServer.TempPassword t : cloud.lock(LOCK).tempPasswords) l.add(t.password);
        return l;
    }

    @Test
    public void tempPasswordsAtMostTenNoDuplicates() throws Exception {
        Activity s = open(R.id.lockSetting);
        click(s, R.id.tempPasswordLayout);
        Activity t = TestSupport.next(s);
        assertTrue(t instanceof TempPassword);
        ListView list = (ListView) t.findViewById(R.id.tempPasswordList);
        // Ten passwords, 123450 through 123459, are added one at a time, each waiting for the list
        // to reach n before the next.
        for (int i = 0; i < 10; i++) {
            final int n = i + 1;
            click(t, R.id.nextBtn);
            input("12345" + i);
            waitUntil(() -> list.getCount() == n);
        }
        // An eleventh is refused with a toast, and the server keeps ten.
        click(t, R.id.nextBtn);
        input("999999");
        waitUntil(() -> t.getString(R.string.temp_password_no_out_of_ten).equals(toast()));
        assertEquals(10, temps().size());

        list.performItemClick(null, 0, 0);
        // Editing entry 0 to 123451, the value of entry 1, is refused as a duplicate; 888888 is
        // accepted and replaces entry 0 both in the list and on the server.
        input("123451");
        waitUntil(() -> t.getString(R.string.duplicate_temp_password).equals(toast()));
        list.performItemClick(null, 0, 0);
        input("888888");
        waitUntil(() -> "888888".equals(list.getItemAtPosition(0)));
        assertEquals("888888", temps().get(0));

        // The long-click listener is called directly for entry 1, which holds 123451; it returns
        // true and shows a confirm dialog whose OK deletes that entry, leaving nine.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
        ok();
        waitUntil(() -> list.getCount() == 9);
        assertFalse(temps().contains("123451"));
    }

    /**
     * Keeps only log records and skips the day-header rows the adapter places between them.
     */
    private static List<IRecordEntity> records(ListAdapter a) {
        List<IRecordEntity> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof IRecordEntity) l.add((IRecordEntity) a.getItem(i));
        return l;
    }

    /**
     * Tells the pull-to-refresh list that the last row is visible and scrolling has stopped; the
     * tests below see the next page load after this call.
     */
    private static void toLastItem(PullToRefreshListView ptr) {
        ListView lv = ptr.getRefreshableView();
        int n = lv.getCount();
        ((AbsListView.OnScrollListener) ptr).onScroll(lv, n - 1, 1, n);
        ((AbsListView.OnScrollListener) ptr).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void logsGroupedByDayRepeatsDroppedPaged() throws Exception {
        // every 3 h from today 21:30 back: page 1 (25 with a repeat) ends on another day than page 2 starts
        long base = DateUtils.truncate(new Date(), Calendar.DATE).getTime() + 21 * 3600_000L + 1800_000L;
        cloud.lock(LOCK).opLogs.clear();
        for (int i = 0; i < 30; i++) cloud.addOperationLog(LOCK, base - i * 3 * 3600_000L, 1, "张三");
        // Repeat of the record at base minus 3 h; the first page shows 24 distinct records because
        // the repeat is dropped.
        cloud.addOperationLog(LOCK, base - 3 * 3600_000L, 1, "张三");
        Activity l = open(R.id.logs);
        assertTrue(l instanceof Logs);
        PullToRefreshListView ptr = (PullToRefreshListView) l.findViewById(R.id.logList);
        ListView lv = ptr.getRefreshableView();
        waitUntil(() -> lv.getAdapter() != null && records(lv.getAdapter()).size() == 24);
        toLastItem(ptr);
        waitUntil(() -> records(lv.getAdapter()).size() == 30);
        // The list view wraps the LogAdapter in a HeaderViewListAdapter, so it is unwrapped to
        // reach isAll and the row count that includes the headers.
        LogAdapter adapter = (LogAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        assertTrue(adapter.isAll());
        List<IRecordEntity> recs = records(adapter);
        Set<Long> times = new HashSet<>();
        int days = 1;
        for (int i = 0; i < recs.size(); i++) {
            // Every creation time is unique, so the repeat did not come back with the second page;
            // days counts each change of day between neighbouring records.
            assertTrue(times.add(recs.get(i).getCreateTime().getTime()));
            if (i > 0 && !DateUtils.isSameDay(recs.get(i).getCreateTime(), recs.get(i - 1).getCreateTime())) days++;
        }
        // One header row per day: with the four days above, this is 30 + 4 = 34.
        assertEquals(30 + days, adapter.getCount());
        assertEquals(l.getString(R.string.today), ((TextView) adapter.getView(0, null, lv).findViewById(R.id.title)).getText());
        toLastItem(ptr);
        // Scrolling to the end once all records are loaded only shows the last-record toast.
        assertEquals(l.getString(R.string.last_record_item), toast());

        click(l, R.id.logAlram);
        // The alarm tab lists two alarm records; row 1 is the first record after the day header at
        // row 0.
        waitUntil(() -> records(lv.getAdapter()).size() == 2);
        adapter = (LogAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        View item = adapter.getView(1, null, lv);
        ImageView img = (ImageView) item.findViewById(R.id.img3);
        // The photo's tag is the image URL built from the server's address, the lock serial and
        // the file name; clicking it loads the large image into a dialog.
        assertEquals("http://127.0.0.1:18291/alarmImg/" + LOCK + "/a1.png", img.getTag());
        img.performClick();
        ImageView large = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.large_image);
        waitUntil(() -> large.getDrawable() != null);

        // a row of three photos reused for a record of one keeps none of the others
        List<IRecordEntity> two = new ArrayList<>();
        two.add(new OperationRecord(new JSONObject().put("createTime", base).put("action", 1)
                .put("images", new JSONArray().put("p1").put("p2").put("p3"))));
        two.add(new OperationRecord(new JSONObject().put("createTime", base).put("action", 1)
                .put("images", new JSONArray().put("p4"))));
        LogAdapter photos = new LogAdapter(two, l);
        // Row 1, with three photos, is built first and passed as convertView for row 2, which has
        // one photo; row 0 is the shared day header, since both records have the same time.
        View row = photos.getView(2, photos.getView(1, null, lv), lv);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.img1).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.img2).getVisibility());
    }

    @Test
    public void usersAddModifyDelete() throws Exception {
        Activity u = open(R.id.userManager);
        assertTrue(u instanceof UserManager);
        ListView list = (ListView) u.findViewById(R.id.userList);
        // The lock starts with one user, the owner.
        waitUntil(() -> list.getCount() == 1);
        click(u, R.id.nextBtn);
        input("13900000000");
        // A phone number with no account is refused with a toast; the known number is added as
        // user 10004.
        waitUntil(() -> u.getString(R.string.device_user_not_exist).equals(toast()));
        click(u, R.id.nextBtn);
        input("13800000004");
        waitUntil(() -> list.getCount() == 2);
        assertTrue(cloud.lock(LOCK).users.containsKey(10004));

        list.performItemClick(null, 1, 0);
        // The row click starts ModifyUser for a result; the test starts it from that intent and
        // later feeds the result back by hand.
        ShadowActivity.IntentForResult req = shadowOf(u).getNextStartedActivityForResult();
        Activity m = TestSupport.start(ModifyUser.class, req.intent);
        // The admin row is visible when the owner edits another user.
        assertEquals(View.VISIBLE, m.findViewById(R.id.adminLayout).getVisibility());
        ((EditText) m.findViewById(R.id.name)).setText("小赵");
        click(m, R.id.admin);
        click(m, R.id.nextBtn);
        // Saving sends both changes; the server's entry reaches role 1, which the list then shows
        // as UserRole.ADMIN.
        waitUntil(() -> cloud.lock(LOCK).users.get(10004).role == 1 && "小赵".equals(cloud.lock(LOCK).users.get(10004).name));
        m.finish();
        // The finished ModifyUser's result code and data are delivered to UserManager, after which
        // row 1 shows the new name and role.
        shadowOf(u).receiveResult(req.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        DeviceUser user = (DeviceUser) list.getItemAtPosition(1);
        assertEquals("小赵", user.getName());
        assertEquals(UserRole.ADMIN, user.getRole());

        list.performItemClick(null, 1, 0);
        req = shadowOf(u).getNextStartedActivityForResult();
        Activity m2 = TestSupport.start(ModifyUser.class, req.intent);
        // Deleting from the same screen, once confirmed, removes the user on the server and
        // finishes with a result that shrinks the list back to one.
        click(m2, R.id.delect);
        ok();
        waitUntil(m2::isFinishing);
        shadowOf(u).receiveResult(req.intent, shadowOf(m2).getResultCode(), shadowOf(m2).getResultIntent());
        assertEquals(1, list.getCount());
        assertFalse(cloud.lock(LOCK).users.containsKey(10004));
    }
}
