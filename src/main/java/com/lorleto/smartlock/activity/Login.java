/*
 * Runs the login screen: it fills the account and password fields from stored preferences, checks
 * the account as a phone number, and sends a login request that includes the push type and device
 * push token joined by an underscore. The token comes from the argument, then the push instance,
 * then the last ID given to initFinish. A successful login caches the parsed user, saves the
 * credentials and token, and opens MainActivity. A token broadcast receiver, the Register result
 * and the initFinish callback each feed into this same path, and the latter two call login
 * directly.
 */
package com.lorleto.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fenmeria.pushlibrary.push.BasePush;
import com.fenmeria.pushlibrary.push.PushFactory;
import com.lorleto.smartlock.EditTextChecker;
import com.lorleto.smartlock.EditTextStyle;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.bean.BeanFatory;
import com.lorleto.smartlock.bean.UserInfo;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

public class Login extends BaseActivity implements PushFactory.IRegistrationIDListener {
    private SharedPreferences sp;

    public static final int REQUEST_CODE_REGISTER = 1;
    private EditText account;
    private EditText password;
    private EditTextChecker editTextChecker;
    /**
     * Last token received by initFinish; login falls back to it when the push instance returns an
     * empty token.
     */
    private String regID=null;
    /**
     * On the token broadcast action, passes the TOKEN extra to the push instance through setToken.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.fenmeria.token.broadcast".equals(intent.getAction())){
                BasePush push = PushFactory.getPush(Login.this,Login.this);
                push.setToken(intent.getStringExtra("TOKEN"));
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from Register logs in, using the account and password that Register
        // put in the result; the null token makes login look the token up itself.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case REQUEST_CODE_REGISTER:
                    login(data.getStringExtra("account"), data.getStringExtra("password"),null);
                    break;
            }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fenmeria.token.broadcast");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, intentFilter);
        // The repeat_login extra only shows a hint dialog; its button listener does nothing more,
        // and the form stays usable.
        if(getIntent().getBooleanExtra("repeat_login", false)){
            DialogUtils.showHintDialog(this, getString(R.string.repeat_login), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        // The success callback in login writes the last name and password to these "DOOR-LOCK"
        // preferences, so the fields are prefilled; on first launch both default to "".
        sp = getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE);
        account = (EditText) findViewById(R.id.account);
        account.setOnClickListener(clickListener);
        account.setText(sp.getString("login_user_name", ""));

        password = (EditText) findViewById(R.id.password);
        password.setOnClickListener(clickListener);
        password.setText(sp.getString("login_user_password", ""));

        findViewById(R.id.forgetPassword).setOnClickListener(clickListener);
        findViewById(R.id.submit).setOnClickListener(clickListener);
        findViewById(R.id.register).setOnClickListener(clickListener);

        editTextChecker = new EditTextChecker(this);

        // Only the account field gets a format rule here (PHONE style); setEmptyHintResId gives
        // the message resource for empty input.
        editTextChecker.addCheckTask(account, EditTextStyle.PHONE, R.string.hint_mobile);

        editTextChecker.setEmptyHintResId(R.string.hint_not_empty);

        BasePush push = PushFactory.getPush(getApplicationContext(),this);
        String token = push.getToken();
        if(TextUtils.isEmpty(token)){
            push.getToken();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Resolves the token in order: the argument if it is non-null, else push.getToken(), else
     * regID. For example, a null argument, an empty push token and regID "abc" give "abc".
     */
    private void login(final String accoutStr, final String passwordStr, String token) {
        BasePush push = null;
        if(token == null){
            push = PushFactory.getPush(getApplicationContext(),this);
            token = push.getToken();
            if(TextUtils.isEmpty(token)){
                token = regID;
            }
        }

        // push is still null here when a non-null token was passed in. An empty token shows
        // push_token_empty, but the request is still sent below.
        if(TextUtils.isEmpty(token)){
            if (push == null) {
                push = PushFactory.getPush(getApplicationContext(),this);
            }
            push.getToken();
            showToast(R.string.push_token_empty);
        }

        executorTask(OperationSet.Users.login(accoutStr, passwordStr, PushFactory.getPushType()+"_"+token,new ResponseTask.ResponseCallbackIml() {

            @Override
            public boolean onSuccessed(String data) {
                UserInfo userInfo = BeanFatory.userBean(data);
                CacheManager.getInstance().setUserInfo(userInfo);
                if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("login_user_name", accoutStr);
                    editor.putString("login_user_password", passwordStr);
                    // The stored push_token reads getToken again at success time, so it can differ
                    // from the token sent, for example when the sent one came from regID.
                    editor.putString("push_token",PushFactory.getPushType()+"_"+PushFactory.getPush(getApplicationContext(),Login.this).getToken());
                    editor.commit();
                }
                // MainActivity is started and this activity finished, so Login is no longer on the
                // back stack.
                startActivity(new Intent(Login.this, MainActivity.class));
                Login.this.finish();
                return true;
            }

        }));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit:
                    // Login runs only when the checker passes, and it passes a null token so login
                    // resolves one itself.
                    if (editTextChecker.check()) {
                        login(account.getText().toString(), password.getText().toString(),null);
                    }
                    break;
                case R.id.forgetPassword:
                    startActivityByAnim(ForgetPassword.class);
                    break;
                case R.id.register:
                    // REQUEST_CODE_REGISTER ties the Register result back to onActivityResult.
                    startActivityForResultByAnim(Register.class, REQUEST_CODE_REGISTER);
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back kills the whole process, so the super call only has an effect for other keys.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            Process.killProcess(Process.myPid());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the token as regID for later fallback. If the prefilled form passes the check, it
     * logs in at once with this token, without a tap on submit.
     */
    @Override
    public void initFinish(String token) {
        this.regID = token;
        if (editTextChecker.check()) {
            login(account.getText().toString(), password.getText().toString(),token);
        }
    }

}
