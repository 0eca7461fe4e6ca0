/*
 * Runs the app's start-up login. On Android 6 and later it first asks for the phone-state and
 * storage permissions, then connects the push client. When onServiceBind is invoked it reads the
 * saved credentials from the "DOOR-LOCK" preferences and logs in using the push registration id as
 * a token. Success caches the parsed user and opens MainActivity. A failed login, missing
 * credentials or a missing push id all send the user to the Login screen, and each path finishes
 * this activity.
 */
package com.lorleto.smartlock.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.fenmeria.pushlibrary.push.BasePush;
import com.fenmeria.pushlibrary.push.PushFactory;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.ToastUtil;
import com.lorleto.smartlock.bean.BeanFatory;
import com.lorleto.smartlock.bean.UserInfo;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

import java.util.Timer;

public class Launcher extends BaseActivity {

    private static final String TAG = Launcher.class.getSimpleName();

    /**
     * Indexed by position: 0 is READ_PHONE_STATE, 1 and 2 are the storage permissions; the grant
     * check in onRequestPermissionsResult reads only index 0.
     */
    private static String[] PERMISSION = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    private static final int READY_NET = 0x01;
    private static final int READY_PUSH = 0x02;
    private static final int READY_ALL = 0x03;

    private int state = 0x00;

    private Timer checkTimer;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers an empty result array
        if(requestCode == 0x11 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            initPush();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, PERMISSION[0]) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(this, PERMISSION[2]) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(this, PERMISSION[1]) == PackageManager.PERMISSION_DENIED) {
                // Returning here defers initPush until the permission result arrives.
                ActivityCompat.requestPermissions(this, PERMISSION, 0x11);
                return;
            }
        }
        initPush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initPush() {
        BasePush push = PushFactory.getPush(getApplicationContext(), null);
        push.connect();
    }

    @Override
    public void onServiceBind() {
        Log.i(TAG, "onServiceBind");
        login();
    }

    /**
     * Synchronized so concurrent calls cannot both start a login task or both launch Login.
     */
    private synchronized void login(){
        final SharedPreferences sp = getSharedPreferences("DOOR-LOCK", MODE_PRIVATE);
        if(sp.contains("login_user_name") && sp.contains("login_user_password")){
            final String regId = PushFactory.getPush(this, null).getToken();
            // The token is the push type and the registration id joined by an underscore, e.g.
            // type "A" and id "123" give "A_123".
            final String token = PushFactory.getPushType() + "_" + regId;
            if (!TextUtils.isEmpty(regId)) {
                executorLogin(sp.getString("login_user_name",""),
                        sp.getString("login_user_password","") , token);
                // The token is saved with commit, which writes synchronously, after the login task
                // has been queued.
                sp.edit().putString("push_token", token).commit();
            } else {
                // no push token yet: Login shows the saved credentials and logs in once it arrives
                startActivityByAnim(Login.class);
                finish();
            }
        } else{
            startActivityByAnim(Login.class);
            finish();
        }
    }

    private void executorLogin(String account , String password , String token) {
        executorTask(OperationSet.Users.login(account, password, token, loginCallback));
    }

    private ResponseTask.ResponseCallback loginCallback = new ResponseTask.ResponseCallbackIml() {
        @Override
        public boolean onSuccessed(String obj) {
            // The response body is parsed into a UserInfo and cached, so later screens read it
            // from CacheManager.
            UserInfo user = BeanFatory.userBean(obj);
            CacheManager.getInstance().setUserInfo(user);
            startActivityByAnim(MainActivity.class);
            finish();
            return true;
        }

        @Override
        public boolean onFailed(int errorId) {
            // Unlike the success path, the failure path posts its navigation and toast to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivityByAnim(Login.class);
                    ToastUtil.showToast(Launcher.this, R.string.login_failed);
                    finish();
                }
            });
            return true;
        }
    };

}
