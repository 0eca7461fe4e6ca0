/*
 * Robolectric tests that drive the app's account screens against the CloudServer from
 * TestSupport.setUp, checking both the widgets and the cloud's account records. They cover
 * start-up routing, login, input checks, registration, password reset and change, nickname, logout
 * and forced logout. They also cover push-token delivery and the crash handler's log. Helpers read
 * field errors, the custom toast's text and the latest dialog.
 */
package com.lorleto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeria.pushlibrary.push.PushFactory;
import com.lorleto.smartlock.Utils.ErrorToasts;
import com.lorleto.smartlock.activity.ForgetPassword;
import com.lorleto.smartlock.activity.Login;
import com.lorleto.smartlock.activity.MainActivity;
import com.lorleto.smartlock.activity.ModifyPassword;
import com.lorleto.smartlock.activity.PersonalCenter;
import com.lorleto.smartlock.activity.Register;
import com.lorleto.smartlock.core.CacheManager;

import java.io.File;
import java.nio.file.Files;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Start, accounts, push token and crash log through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * An account the cloud already knows; the tests log in with password 123456.
     */
    private static final String USER = "13800000001";
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // The server object is kept so that tests can inspect and change accounts and sessions.
        cloud = TestSupport.setUp(null);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    /**
     * The preference file where the app keeps its login data, read directly to check what was
     * saved.
     */
    private static SharedPreferences sp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field shows no error, so an assert can tell a missing message from a
     * wrong one.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Toasts use a custom view, so the text is taken from its tv_toast_content view rather than
     * from the toast itself.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content)).getText().toString();
    }

    private static void clickDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
    }

    /**
     * Stores the credentials before launch so that start-up logs in by itself and reaches the main
     * screen.
     */
    private Activity loggedInMain() throws Exception {
        TestSupport.saveLogin(USER, "123456");
        Activity main = TestSupport.launch(3000);
        assertTrue(main instanceof MainActivity);
        return main;
    }

    @Test
    public void startWithoutCredentialsOpensLogin() throws Exception {
        assertTrue(TestSupport.launch(3000) instanceof Login);
        // the main screen brought back with no user cached returns to Login
        assertTrue(TestSupport.waitNext(TestSupport.start(MainActivity.class, null), 3000) instanceof Login);
    }

    @Test
    public void startWithCredentialsLogsIn() throws Exception {
        loggedInMain();
        // The cached user id must be the cloud's id for USER, and the cloud must count the session
        // as live.
        assertEquals(10001, CacheManager.getInstance().getUserInfo().getUserId());
        assertTrue(cloud.isLoggedIn(USER));
    }

    @Test
    public void loginWrongPasswordThenRight() throws Exception {
        Activity login = TestSupport.launch(3000);
        type(login, R.id.account, USER);
        type(login, R.id.password, "654321");
        login.findViewById(R.id.submit).performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
        // The cloud's refusal shows as a toast with the wrong-account-or-password text, and no
        // session is opened.
        assertEquals(login.getString(R.string.error_account_or_pwd), toast());
        assertFalse(cloud.isLoggedIn(USER));

        type(login, R.id.password, "123456");
        login.findViewById(R.id.submit).performClick();
        assertTrue(TestSupport.waitNext(login, 5000) instanceof MainActivity);
        // The token sent with the login is the push library's registration id with the prefix
        // built here. The same token, the user name and the password are then kept in preferences.
        String token = "jpush_" + JPushInterface.getRegistrationID(login);
        assertEquals(token, cloud.account(USER).token);
        assertEquals(USER, sp().getString("login_user_name", null));
        assertEquals("123456", sp().getString("login_user_password", null));
        assertEquals(token, sp().getString("push_token", null));
    }

    @Test
    public void inputRules() throws Exception {
        Activity login = TestSupport.launch(3000);
        login.findViewById(R.id.submit).performClick();
        // An empty account, and then a ten-digit number starting with 2, each put their own error
        // on the account field.
        assertEquals(login.getString(R.string.hint_not_empty), error(login, R.id.account));
        type(login, R.id.account, "2380000000");
        login.findViewById(R.id.submit).performClick();
        assertEquals(login.getString(R.string.hint_mobile), error(login, R.id.account));

        Activity reg = TestSupport.start(Register.class, null);
        type(reg, R.id.account, "13900000009");
        type(reg, R.id.password, "123456");
        type(reg, R.id.confirmPassword, "123457");
        reg.findViewById(R.id.submit).performClick();
        assertEquals(reg.getString(R.string.hint_password_not_equal), error(reg, R.id.confirmPassword));
        // After TestSupport.settle() the cloud must hold no such account, so mismatched passwords
        // never register.
        TestSupport.settle();
        assertNull(cloud.account("13900000009"));
    }

    @Test
    public void registerThenLoggedIn() throws Exception {
        Login login = (Login) TestSupport.launch(3000);
        login.findViewById(R.id.register).performClick();
        // Register is opened for a result, and the request is kept so that its result can be
        // passed back to Login by hand.
        ShadowActivity.IntentForResult req = shadowOf(login).getNextStartedActivityForResult();
        // The same start also sits in the plain started-activity list. It is taken off there so
        // that it is not mistaken for the screen Login opens after registering.
        shadowOf(login).getNextStartedActivity();
        Activity reg = TestSupport.start(Register.class, req.intent);
        type(reg, R.id.account, "13900000009");
        type(reg, R.id.password, "abcdef");
        type(reg, R.id.confirmPassword, "abcdef");
        reg.findViewById(R.id.submit).performClick();
        assertTrue(TestSupport.waitFor(reg::isFinishing, 5000));
        assertEquals("abcdef", cloud.account("13900000009").password);
        // Delivers Register's result code and intent to Login as Android would; Login must then
        // reach the main screen with the new account.
        shadowOf(login).receiveResult(req.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertTrue(TestSupport.waitNext(login, 5000) instanceof MainActivity);
        assertTrue(cloud.isLoggedIn("13900000009"));
    }

    @Test
    public void forgetPasswordThenLogin() throws Exception {
        Activity login = TestSupport.launch(3000);
        login.findViewById(R.id.forgetPassword).performClick();
        Activity forget = TestSupport.next(login);
        assertTrue(forget instanceof ForgetPassword);
        // Resets the password of another known account, then logs in with the new password through
        // the Login screen that is still open.
        type(forget, R.id.account, "13800000004");
        type(forget, R.id.password, "654321");
        type(forget, R.id.confirmPassword, "654321");
        forget.findViewById(R.id.submit).performClick();
        assertTrue(TestSupport.waitFor(forget::isFinishing, 5000));
        assertEquals("654321", cloud.account("13800000004").password);
        type(login, R.id.account, "13800000004");
        type(login, R.id.password, "654321");
        login.findViewById(R.id.submit).performClick();
        assertTrue(TestSupport.waitNext(login, 5000) instanceof MainActivity);
    }

    @Test
    public void changePasswordFromPersonalCenter() throws Exception {
        Activity main = loggedInMain();
        main.findViewById(R.id.peopleIcon).performClick();
        Activity center = TestSupport.next(main);
        center.findViewById(R.id.modifyPasswordLayout).performClick();
        Activity modify = TestSupport.next(center);
        assertTrue(modify instanceof ModifyPassword);
        type(modify, R.id.password, "123456");
        type(modify, R.id.newPassword, "abc12345");
        type(modify, R.id.confirmPassword, "abc12345");
        modify.findViewById(R.id.save).performClick();
        assertTrue(TestSupport.waitFor(() -> "abc12345".equals(cloud.account(USER).password), 5000));
        TestSupport.settle();
        // Once the cloud has the new password, the screen clears its new-password field.
        assertEquals("", ((EditText) modify.findViewById(R.id.newPassword)).getText().toString());
    }

    @Test
    public void nicknameShowsInMenu() throws Exception {
        Activity main = loggedInMain();
        main.findViewById(R.id.peopleIcon).performClick();
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        Activity center = TestSupport.start(PersonalCenter.class, req.intent);
        // The center shows the phone number and the cloud's current nickname before the edit.
        assertEquals(USER, ((TextView) center.findViewById(R.id.mobile)).getText().toString());
        assertEquals("张三", ((TextView) center.findViewById(R.id.nickName)).getText().toString());
        center.findViewById(R.id.nickNameLayout).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputText)).setText("老张");
        // Confirms the nickname dialog; the cloud must then hold the new name, and the screen must
        // show it.
        clickDialog(R.id.dialogOk);
        assertTrue(TestSupport.waitFor(() -> "老张".equals(cloud.account(USER).nickName), 5000));
        TestSupport.settle();
        assertEquals("老张", ((TextView) center.findViewById(R.id.nickName)).getText().toString());
        // The center reports RESULT_OK, and passing that back to the main screen must refresh the
        // name in its menu.
        assertEquals(Activity.RESULT_OK, shadowOf(center).getResultCode());
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertEquals("老张", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void logoutFromMenu() throws Exception {
        Activity main = loggedInMain();
        main.findViewById(R.id.logout).performClick();
        // Confirms the logout dialog. Afterwards the session is gone and only the password is
        // removed from preferences, while the user name stays.
        clickDialog(R.id.dialogOk);
        assertTrue(TestSupport.waitNext(main, 5000) instanceof Login);
        assertFalse(cloud.isLoggedIn(USER));
        assertFalse(sp().contains("login_user_password"));
        assertEquals(USER, sp().getString("login_user_name", null));
    }

    @Test
    public void forcedLogout() throws Exception {
        Activity main = loggedInMain();
        // The cloud ends this session as if the account had signed in elsewhere. The app must
        // clear its cached user and show the repeat-login dialog over Login.
        cloud.loginElsewhere(USER);
        assertTrue(TestSupport.waitNext(main, 5000) instanceof Login);
        assertFalse(CacheManager.getInstance().hasUserInfo());
        assertEquals(main.getString(R.string.repeat_login),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString());
        // "not logged in" (106) met outside a screen opens Login too
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Called with the application context rather than a screen; the start read next must still
        // open Login.
        ErrorToasts.showErrorDialog(RuntimeEnvironment.getApplication(), 106);
        assertEquals(Login.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushTokenReachesListenerAndNetworkRefetches() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String id = JPushInterface.getRegistrationID(app);
        // Credentials in the fields: the registration id arriving at Login logs in with it.
        TestSupport.saveLogin(USER, "123456");
        Activity login = TestSupport.start(Login.class, null);
        assertTrue(TestSupport.waitNext(login, 5000) instanceof MainActivity);
        // The token must carry the same prefix as in a normal login.
        assertEquals("jpush_" + id, cloud.account(USER).token);

        // Clearing the push library's token makes the network receiver fetch it again. Old
        // broadcasts are cleared so that index 0 is the receiver's.
        PushFactory.push.setToken(null);
        shadowOf(app).clearBroadcastIntents();
        new NetBroadcastReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.fenmeria.token.broadcast", sent.getAction());
        // The refetched token is broadcast under the token action, with the bare registration id
        // in its TOKEN extra.
        assertEquals(id, sent.getStringExtra("TOKEN"));
    }

    @Test
    public void crashLogAppendedThenHandedOn() throws Exception {
        // The application installs its CrashHandler as the default handler for uncaught
        // exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handed = new Throwable[1];
        // Replaces the handler that CrashHandler passes crashes on to, so the test can see what is
        // handed on.
        handler.defaultExceptionHandler = (t, e) -> handed[0] = e;
        File log = new File(Environment.getExternalStorageDirectory(), "com.lorleto.smartlock/LockAPP.log");
        // Starts from no log file so that the counts below see only these two crashes.
        log.delete();
        RuntimeException first = new RuntimeException("crash-one");
        handler.uncaughtException(Thread.currentThread(), first);
        assertEquals(first, handed[0]);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash-two"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of matches. One crash-one means it was written once, and crash-two after it means
        // the log is appended, not overwritten.
        assertEquals(1, text.split("crash-one", -1).length - 1);
        assertTrue(text.indexOf("crash-two") > text.indexOf("crash-one"));
    }
}
