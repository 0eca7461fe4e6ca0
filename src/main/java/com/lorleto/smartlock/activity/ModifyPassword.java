/*
 * Changes the signed-in user's login password. Three fields are checked for length with BOUND
 * bounds 6 and 15, and the new password must equal its confirmation. The request is sent with the
 * mobile number of the cached user. On success, a Handler message shows a toast and clears the
 * fields. The save button is enabled only while all three fields hold text, and each field's
 * reveal view is visible only while that field has focus.
 */
package com.lorleto.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorleto.smartlock.EditTextChecker;
import com.lorleto.smartlock.EditTextStyle;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.bean.UserInfo;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

public class ModifyPassword extends BaseActivity {

    /**
     * The what code the success callback posts to handler.
     */
    public static final int CHANGE_PASSWORD = 1;

    private EditText password;
    private EditText newPassword;
    private EditText confirmPassword;
    private View seePassword;
    private View seeNewPassword;
    private View seeConfirmPassword;

    private View savaBtn;
    private EditTextChecker checker;

    /**
     * Created during activity construction, so its handleMessage runs on the thread that built the
     * activity, and the success callback's view updates are routed through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHANGE_PASSWORD:
                    DialogUtils.showToast(ModifyPassword.this, getString(R.string.successed_operation), Toast.LENGTH_SHORT);
                    // Clearing the fields fires textWatcher, which disables the save button again.
                    password.setText("");
                    newPassword.setText("");
                    confirmPassword.setText("");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        setActionBarTitle(getString(R.string.modify_password));

        savaBtn = findViewById(R.id.save);
        savaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checker.check()) {
                    // The mobile number comes from the user info that Login's success callback
                    // stored in CacheManager.
                    UserInfo userInfo = CacheManager.getInstance().getUserInfo();

                    executorTask(OperationSet.Users.modifyLoginPassword(userInfo.getMobile(), password.getText().toString(), newPassword.getText().toString(), new ResponseTask.ResponseCallbackIml() {
                        @Override
                        public boolean onSuccessed(String obj) {
                            handler.sendEmptyMessage(CHANGE_PASSWORD);
                            return super.onSuccessed(obj);
                        }
                    }));
                }

            }
        });
        password = (EditText) findViewById(R.id.password);
        password.setOnFocusChangeListener(onFocusChangeListener);
        password.addTextChangedListener(textWatcher);

        newPassword = (EditText) findViewById(R.id.newPassword);
        newPassword.setOnFocusChangeListener(onFocusChangeListener);
        newPassword.addTextChangedListener(textWatcher);

        confirmPassword = (EditText) findViewById(R.id.confirmPassword);
        confirmPassword.setOnFocusChangeListener(onFocusChangeListener);
        confirmPassword.addTextChangedListener(textWatcher);

        seePassword = findViewById(R.id.seePassword);
        seeNewPassword = findViewById(R.id.seeNewPassword);
        seeConfirmPassword = findViewById(R.id.seeConfirmPassword);

        checker = new EditTextChecker(this);
        // Each field gets the same BOUND rule with bounds 6 and 15 and the hint_password_length
        // message.
        checker.addCheckTask(password, EditTextStyle.BOUND.getEntity(6, 15), R.string.hint_password_length);
        checker.addCheckTask(newPassword, EditTextStyle.BOUND.getEntity(6, 15), R.string.hint_password_length);
        checker.addCheckTask(confirmPassword, EditTextStyle.BOUND.getEntity(6, 15), R.string.hint_password_length);
        // newPassword gets a second rule, EQUAL against confirmPassword, with its own hint
        // message.
        checker.addCheckTask(newPassword, EditTextStyle.EQUAL.getEntity(confirmPassword), R.string.hint_password_not_equal);

    }

    /**
     * Shows the reveal view only for the focused field; INVISIBLE keeps its layout space when it
     * is hidden.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.password:
                    seePassword.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                    break;
                case R.id.confirmPassword:
                    seeConfirmPassword.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                    break;
                case R.id.newPassword:
                    seeNewPassword.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                    break;

            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Enables save only when all three fields are non-empty. For example, with text in
            // just two fields it stays disabled until the third gets a character, and deleting any
            // field's text disables it again.
            if (password.getText().length() > 0 && newPassword.getText().length() > 0 && confirmPassword.getText().length() > 0) {
                if (!savaBtn.isEnabled())
                    savaBtn.setEnabled(true);
            } else {
                if (savaBtn.isEnabled())
                    savaBtn.setEnabled(false);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
