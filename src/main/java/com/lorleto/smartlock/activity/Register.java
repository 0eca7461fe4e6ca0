/*
 * Registers a phone-number account with a validated password. On success it hands the entered
 * credentials back to the caller as the activity result and closes. Validation uses the same three
 * rules as the password reset screen, and nothing is sent until all of them pass.
 */
package com.lorleto.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorleto.smartlock.EditTextChecker;
import com.lorleto.smartlock.EditTextStyle;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

/**
 * Registers an account; on success returns "account" and "password" to Login, which logs in.
 */
public class Register extends BaseActivity {
    private EditText account;
    private EditText password;
    private EditTextChecker checker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setActionBarTitle(getString(R.string.acc_register));
        account = (EditText) findViewById(R.id.account);
        password = (EditText) findViewById(R.id.password);
        EditText confirmPassword = (EditText) findViewById(R.id.confirmPassword);

        checker = new EditTextChecker(this);
        checker.setEmptyHintResId(R.string.hint_not_empty);
        // The rules are: a phone number, a password within the 6 to 15 bound, and a confirmation
        // equal to the password. An empty field gets the not-empty hint.
        checker.addCheckTask(account, EditTextStyle.PHONE, R.string.hint_mobile);
        checker.addCheckTask(password, EditTextStyle.BOUND.getEntity(6, 15), R.string.hint_password_length);
        checker.addCheckTask(confirmPassword, EditTextStyle.EQUAL.getEntity(password), R.string.hint_password_not_equal);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checker.check()) {
                    // The strings are read once here and passed on, so later edits to the fields
                    // do not change what the result returns.
                    register(account.getText().toString(), password.getText().toString());
                }
            }
        });
    }

    private void register(final String accountStr, final String passwordStr) {
        executorTask(OperationSet.Users.register(accountStr, passwordStr, new ResponseTask.ResponseCallbackIml() {
            @Override
            public boolean onSuccessed(String obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setResult runs before finish, on the UI thread, so the caller receives
                        // these extras.
                        setResult(RESULT_OK, new Intent().putExtra("account", accountStr).putExtra("password", passwordStr));
                        finish();
                    }
                });
                return true;
            }
        }));
    }
}
