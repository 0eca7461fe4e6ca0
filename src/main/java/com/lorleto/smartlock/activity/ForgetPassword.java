/*
 * Sets a new login password for a phone-number account. An EditTextChecker validates the three
 * fields, and only when all of them pass is a forgetPassword task sent with the account and the
 * new password. On success the screen shows a toast and closes.
 */
package com.lorleto.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorleto.smartlock.EditTextChecker;
import com.lorleto.smartlock.EditTextStyle;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

/**
 * Sets a new login password for an account on the cloud.
 */
public class ForgetPassword extends BaseActivity {
    private EditText account;
    private EditText password;
    private EditTextChecker checker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setActionBarTitle(getString(R.string.acc_reset_password));
        account = (EditText) findViewById(R.id.account);
        password = (EditText) findViewById(R.id.password);
        EditText confirmPassword = (EditText) findViewById(R.id.confirmPassword);

        // Rules in field order: the account must be a phone number, the password must fall within
        // the 6 to 15 bound, and the confirmation must equal the password. Any empty field gets
        // the shared not-empty hint.
        checker = new EditTextChecker(this);
        checker.setEmptyHintResId(R.string.hint_not_empty);
        checker.addCheckTask(account, EditTextStyle.PHONE, R.string.hint_mobile);
        checker.addCheckTask(password, EditTextStyle.BOUND.getEntity(6, 15), R.string.hint_password_length);
        checker.addCheckTask(confirmPassword, EditTextStyle.EQUAL.getEntity(password), R.string.hint_password_not_equal);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check sends nothing.
                if (checker.check()) {
                    executorTask(OperationSet.Users.forgetPassword(account.getText().toString(),
                            password.getText().toString(), new ResponseTask.ResponseCallbackIml() {
                        @Override
                        public boolean onSuccessed(String obj) {
                            showToastSuccessOperation();
                            // finish is posted to the UI thread because this callback may run
                            // elsewhere; the toast helper already posts itself.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                            return true;
                        }
                    }));
                }
            }
        });
    }
}
