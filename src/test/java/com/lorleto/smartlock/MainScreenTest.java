/*
 * Drives MainActivity under Robolectric against a local CloudServer on loopback. It checks the
 * lock pager, pushed lock events, sharing, type selection, app updates, the offline bar and the
 * menu pages. Each test gets a fresh CloudServer loaded with its DEFAULTS, so account and lock
 * data start the same every time. Every test begins with main(), which saves credentials, lets
 * Launcher log in by itself and waits until the pager holds the expected lock count. The static
 * helpers read views by id from pages, the latest toast or shown dialogs, and otherPhone acts as a
 * second TCP client of the same cloud to trigger pushes.
 */
package com.lorleto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleto.smartlock.activity.AboutUs;
import com.lorleto.smartlock.activity.HelpCenter;
import com.lorleto.smartlock.activity.Launcher;
import com.lorleto.smartlock.activity.MainActivity;
import com.lorleto.smartlock.activity.SelectDeviceType;
import com.lorleto.smartlock.activity.SoftUpdate;
import com.lorleto.smartlock.activity.WebActivity;
import com.lorleto.smartlock.bean.Device;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.service.UpdateApkService;
import com.lorleto.smartlock.task.CmdTask;
import com.lorleto.smartlock.task.OperationSet;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** The main screen, its pushes, menu pages and updates. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Replaced by setUp for each test; tests push lock-side events through it and read the command
     * codes it has received.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // A null data file keeps CloudServer.DEFAULTS, where accounts get ids from 10001 in listed
        // order: 13800000001 is 10001 and 13800000004 is 10004.
        cloud = TestSupport.setUp(null);
    }

    @After
    public void tearDown() {
        // Stopping the cloud closes its sockets, so the next test's setUp can bind ports 18290 and
        // 18291 again.
        TestSupport.tearDown();
    }

    /**
     * Logs in through the app's own start and returns the main screen once the lock list has
     * loaded; locks is how many locks the account holds in the cloud data, e.g. 2 for 13800000001
     * (LOCK-0001 as role 0, LOCK-0002 as role 2).
     */
    private MainActivity main(String mobile, int locks) throws Exception {
        TestSupport.saveLogin(mobile, "123456");
        // Whatever activity Launcher starts first within 8 seconds is taken as MainActivity; any
        // other class fails the cast.
        final MainActivity main = (MainActivity) TestSupport.waitNext(TestSupport.start(Launcher.class, null), 8000);
        // Both must hold within 5 seconds: the cloud has received command 0x1006 and the adapter
        // holds exactly the expected count.
        assertTrue(TestSupport.waitFor(() -> cloud.commands.contains((short) 0x1006)
                && pager(main).getAdapter().getCount() == locks, 5000));
        // Runs the main looper another 300 ms, so that work posted after the list arrived is done
        // before the test reads views.
        TestSupport.settle();
        return main;
    }

    private static ViewPager pager(Activity main) {
        return (ViewPager) main.findViewById(R.id.viewPager);
    }

    /** The pager's page that shows the lock of this name. */
    private static View page(Activity main, String name) {
        ViewGroup pager = pager(main);
        // Only pages the ViewPager has attached as children are searched; with its default of one
        // off-screen page per side, both pages of a two-lock list are found, and null comes back
        // when no attached page shows the name.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (name.equals(text(v, R.id.deviceName))) return v;
        }
        return null;
    }

    private static Device current(Activity main) {
        return ((DeviceView) main.findViewById(R.id.deviceView)).getCurrentDevice();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int image(View page, int id) {
        // Robolectric's drawable shadow records the resource id the drawable was created from, so
        // state icons can be compared with R.mipmap ids.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String toast() {
        // The toast's text is read from its custom view, so callers must first make sure a toast
        // exists, as the waitFor conditions do.
        return text(ShadowToast.getLatestToast().getView(), R.id.tv_toast_content);
    }

    /** Waits for the update question, then answers it with the given button. */
    private static Dialog updateQuestion(final Activity main) throws Exception {
        // A one-element array lets the lambda hand the found dialog out.
        final Dialog[] update = new Dialog[1];
        assertTrue(TestSupport.waitFor(() -> {
            // Each poll rescans every dialog shown so far and keeps the last one that is still
            // showing with the update text; dismissed ones are skipped.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.dialogText) != null
                        && main.getString(R.string.update).equals(((TextView) d.findViewById(R.id.dialogText)).getText().toString())) {
                    update[0] = d;
                }
            }
            return update[0] != null;
        }, 5000));
        // The dialog is returned as found; callers answer it themselves, by a click on dialogOk or
        // by onBackPressed.
        return update[0];
    }

    /** A second client of the cloud: another phone of the given account sends these commands. */
    private static Socket otherPhone(String mobile, CmdTask... tasks) throws Exception {
        // Port 18290 is the TCP port TestSupport gives the cloud. Replies are never read, so this
        // session only sends, and the caller closes the socket once its pushes have been seen.
        Socket s = new Socket("127.0.0.1", 18290);
        OutputStream out = s.getOutputStream();
        // The login goes first so that the cloud ties this connection to the account before the
        // commands that depend on it, such as a share whose parent is the sender, arrive.
        out.write(new ProtocolTransfer().toBuffer(OperationSet.Users.login(mobile, "123456", null, null)).array());
        for (CmdTask t : tasks) out.write(new ProtocolTransfer().toBuffer(t).array());
        out.flush();
        return s;
    }

    @Test
    public void lockList() throws Exception {
        MainActivity main = main("13800000001", 2);
        // Expected values match LOCK-0001 in DEFAULTS: primaryPower 80 at the bottom,
        // secondaryPower 60 at the top, and online true giving line_icon_top.
        View front = page(main, "前门");
        assertEquals("80%", text(front, R.id.tv_bottom_power));
        assertEquals("60%", text(front, R.id.tv_top_power));
        assertEquals(R.mipmap.line_icon_top, image(front, R.id.iv_device_state_top));
        // LOCK-0002 is offline in DEFAULTS with primaryPower 30, hence line_top_no_net.
        View back = page(main, "后门");
        assertEquals("30%", text(back, R.id.tv_bottom_power));
        assertEquals(R.mipmap.line_top_no_net, image(back, R.id.iv_device_state_top));
        // One banner child per lock, and the empty placeholder stays gone while any lock exists.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.idv_banner)).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());
        // Super admin of the first lock: function bar; normal user of the second: none.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tb_menu_bottom).getVisibility());
        // Moving to the second page must hide the bar and select the second banner child.
        pager(main).setCurrentItem(1);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tb_menu_bottom).getVisibility());
        assertTrue(((ViewGroup) main.findViewById(R.id.idv_banner)).getChildAt(1).isSelected());
    }

    @Test
    public void noLockShowsPlaceholder() throws Exception {
        // 13800000004 holds no lock in DEFAULTS; LOCK-NEW-1 has no users at all.
        MainActivity main = main("13800000004", 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tb_menu_bottom).getVisibility());
    }

    @Test
    public void lockEventPushes() throws Exception {
        final MainActivity main = main("13800000001", 2);
        // Read before any push, so the last check compares against the bar's own starting alpha.
        int barAlpha = main.findViewById(R.id.tb_menu_bottom).getBackground().getAlpha();
        // lockPower stores 15 as primaryPower and pushes "LOCK-0001,15" to every session of each
        // user of the lock; the page's bottom text must follow.
        cloud.lockPower("LOCK-0001", 15);
        assertTrue(TestSupport.waitFor(() -> "15%".equals(text(page(main, "前门"), R.id.tv_bottom_power)), 5000));
        cloud.lockOnline("LOCK-0002", true);
        // Waits on the cached device first, then settles before checking the icon of the page for
        // 后门.
        assertTrue(TestSupport.waitFor(() -> CacheManager.getInstance().getUserInfo().getDeviceBySerial("LOCK-0002").getOnline(), 5000));
        TestSupport.settle();
        assertEquals(R.mipmap.line_icon_top, image(page(main, "后门"), R.id.iv_device_state_top));
        // A factory-reset push must raise the restory_succ toast.
        cloud.lockFactoryReset("LOCK-0001");
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null
                && main.getString(R.string.restory_succ).equals(toast()), 5000));
        // The toast's half-transparent background leaves the function bar's alpha alone.
        assertEquals(barAlpha, main.findViewById(R.id.tb_menu_bottom).getBackground().getAlpha());
    }

    @Test
    public void lockAddedSharedAndTakenAway() throws Exception {
        // Starting from an empty list makes the expected counts 1 after the bind, 2 after the
        // share and 1 after the removal.
        final MainActivity main = main("13800000004", 0);
        // The user's other phone binds a lock: 8193.
        Socket own = otherPhone("13800000004", OperationSet.Device.bindDevice("LOCK-NEW-1", "新门锁", 10004, 101003001,
                2, "v2", 3, "v3", 1, "v1", "HomeWifi", 4, "v4", null));
        // The cloud accepts the bind only while LOCK-NEW-1 has no users, makes 10004 its role-0
        // user and, after its reply, pushes the device to every session of 10004, the app's
        // included.
        assertTrue(TestSupport.waitFor(() -> pager(main).getAdapter().getCount() == 1, 5000));
        own.close();
        // The owner of LOCK-0001 shares it (8207), then takes it away (8208).
        Socket owner = otherPhone("13800000001", OperationSet.Device.addDeviceUser("LOCK-0001", "13800000004", null));
        // The share adds 10004 to LOCK-0001 as role 2 and pushes the device to 10004's sessions;
        // the app must toast, focus the shared lock and hide the function bar as for any role-2
        // user.
        assertTrue(TestSupport.waitFor(() -> pager(main).getAdapter().getCount() == 2, 5000));
        assertEquals(main.getString(R.string.push_add_sub_user), toast());
        assertEquals("LOCK-0001", current(main).getSerial());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tb_menu_bottom).getVisibility());
        // The owner's socket stays open for the removal; 10004 and 10001 are the ids of
        // 13800000004 and 13800000001 from DEFAULTS order.
        owner.getOutputStream().write(new ProtocolTransfer().toBuffer(
                OperationSet.Device.DelUser(10004, 10001, "LOCK-0001", null)).array());
        assertTrue(TestSupport.waitFor(() -> pager(main).getAdapter().getCount() == 1, 5000));
        owner.close();
        // The toast must name the lock by its name 前门 through push_delete_sub_user, and the cache
        // must keep only the bound LOCK-NEW-1.
        assertEquals(String.format(main.getString(R.string.push_delete_sub_user), "前门"), toast());
        assertEquals(1, CacheManager.getInstance().getUserInfo().getDevices().size());
    }

    @Test
    public void superAdminPicksTypeOfNewLock() throws Exception {
        // 13800000003 owns only LOCK-0101, of type 101 in DEFAULTS; by the time its list has
        // loaded, MainActivity is expected to have asked for SelectDeviceType for a result.
        MainActivity main = main("13800000003", 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectDeviceType.class.getName(), pick.intent.getComponent().getClassName());
        // Robolectric does not pass results between activities by itself, so the picker is built
        // from the recorded intent and its result fed back with receiveResult.
        SelectDeviceType select = TestSupport.start(SelectDeviceType.class, pick.intent);
        ListView list = (ListView) select.findViewById(R.id.deviceTypes);
        // List position 2 must stand for type 101003001, which the cloud then stores and the
        // focused device must show.
        list.performItemClick(null, 2, 2);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertTrue(TestSupport.waitFor(() -> cloud.lockType("LOCK-0101") == 101003001, 5000));
        TestSupport.settle();
        assertEquals(101003001, current(main).getType());
    }

    @Test
    public void optionalUpdateDownloadsTheApk() throws Exception {
        // Set before the start, so the check-version answer offers the update; the cloud answers
        // only while the app's versionCode is below 99.
        cloud.setLatestVersion(99, 1, "update.apk");
        MainActivity main = main("13800000001", 2);
        // Accepting an update of level 1 must leave MainActivity running.
        updateQuestion(main).findViewById(R.id.dialogOk).performClick();
        assertFalse(main.isFinishing());
        Intent service;
        // Started services are taken in order until UpdateApkService; if it never appears, the
        // loop reaches a null intent and the test fails there.
        do {
            service = shadowOf(main).getNextStartedService();
        } while (!UpdateApkService.class.getName().equals(service.getComponent().getClassName()));
        // The URL is the cloud's HTTP port 18291 followed by the apk path.
        assertEquals("http://127.0.0.1:18291/update.apk", service.getStringExtra("DownloadUrl"));

        // Robolectric only records startService calls, so the download service is built and
        // started by hand with the recorded intent.
        Robolectric.buildService(UpdateApkService.class, service).create().startCommand(0, 1);
        final Intent[] install = new Intent[1];
        // Polls the application's queue for the install activity that the service starts after the
        // download.
        assertTrue(TestSupport.waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The cloud serves the apk path as 1024 bytes beginning with 'P' and 'K', so size and
        // first byte show the file came from it.
        byte[] apk = Files.readAllBytes(new File(install[0].getData().getPath()).toPath());
        assertEquals(1024, apk.length);
        assertEquals('P', apk[0]);
    }

    @Test
    public void forcedUpdateDeclinedByBackFinishes() throws Exception {
        cloud.setLatestVersion(99, 0, "update.apk");
        MainActivity main = main("13800000001", 2);
        // With level 0, Back on the question must finish MainActivity.
        updateQuestion(main).onBackPressed();
        TestSupport.settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void softUpdateFromMenu() throws Exception {
        MainActivity main = main("13800000001", 2);
        // A fresh cloud has no apk path, so check-version answers nothing and SoftUpdate must
        // toast newest_version; its version label must end in 1.0.
        main.findViewById(R.id.softUpdate).performClick();
        final Activity soft = TestSupport.next(main);
        assertTrue(soft instanceof SoftUpdate);
        assertTrue(((TextView) soft.findViewById(R.id.version)).getText().toString().endsWith("1.0"));
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null
                && soft.getString(R.string.newest_version).equals(toast()), 5000));
    }

    @Test
    public void offlineBar() throws Exception {
        MainActivity main = main("13800000001", 2);
        View bar = main.findViewById(R.id.ly_net_unreachable);
        assertEquals(View.GONE, bar.getVisibility());
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changing the shadow's network notifies nobody by itself, so each change is followed by
        // the connectivity broadcast and a settle for the receiver to run.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pages() throws Exception {
        MainActivity main = main("13800000001", 2);
        // buttons[i] pairs with pages[i]; each click must open a WebActivity whose WebView last
        // loaded a URL ending in that page.
        int[] buttons = {R.id.productCenter, R.id.serviceCenter, R.id.shop};
        String[] pages = {"product.html", "service.html", "shop.html"};
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            // next() builds the activity from the intent the click recorded, so the page really
            // loads before it is checked.
            Activity web = TestSupport.next(main);
            assertTrue(web instanceof WebActivity);
            assertTrue(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl().endsWith(pages[i]));
        }
        main.findViewById(R.id.helpCenter).performClick();
        assertTrue(TestSupport.next(main) instanceof HelpCenter);
        main.findViewById(R.id.aboutUs).performClick();
        assertTrue(TestSupport.next(main) instanceof AboutUs);
    }
}
