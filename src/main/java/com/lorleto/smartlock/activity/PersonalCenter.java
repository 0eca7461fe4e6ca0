/*
 * Shows the cached signed-in user's head image, phone number and nickname. One click listener
 * offers two actions: editing the nickname in an input dialog and opening ModifyPassword. A new
 * nickname goes to the cloud, and only after success are the cached user, the label and the
 * activity result updated.
 */
package com.lorleto.smartlock.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleto.smartlock.R;
import com.lorleto.smartlock.bean.UserInfo;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.dialog.IInputCallback;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The signed-in user's profile. A changed nickname sets RESULT_OK so the caller reloads it.
 */
public class PersonalCenter extends BaseActivity {
    private TextView nickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        setActionBarTitle(getString(R.string.acc_personal_center));
        UserInfo user = CacheManager.getInstance().getUserInfo();
        // Without a cached user there is nothing to show; the return keeps the code below from
        // dereferencing null.
        if (user == null) {
            finish();
            return;
        }
        // The image loader runs only for a non-empty URL; otherwise the layout's default image
        // stays.
        if (!TextUtils.isEmpty(user.getHeadUrl())) {
            ImageLoader.getInstance().displayImage(user.getHeadUrl(), (ImageView) findViewById(R.id.headIcon));
        }
        ((TextView) findViewById(R.id.mobile)).setText(user.getMobile());
        nickName = (TextView) findViewById(R.id.nickName);
        nickName.setText(user.getNickName());
        findViewById(R.id.nickNameLayout).setOnClickListener(clickListener);
        findViewById(R.id.modifyPasswordLayout).setOnClickListener(clickListener);
    }

    /**
     * Built as a field initialiser, so it already exists when onCreate registers it on both rows.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nickNameLayout:
                    DialogUtils.showInput(PersonalCenter.this, nickName.getText().toString(),
                            getString(R.string.acc_hint_nick_name), new IInputCallback() {
                        @Override
                        public void onInputString(String text) {
                            // Empty input and an unchanged name are dropped without sending a
                            // request.
                            if (!TextUtils.isEmpty(text) && !text.equals(nickName.getText().toString())) {
                                modifyNickName(text);
                            }
                        }
                    }, false);
                    break;
                case R.id.modifyPasswordLayout:
                    startActivityByAnim(ModifyPassword.class);
                    break;
            }
        }
    };

    private void modifyNickName(final String name) {
        // The cached user is read again here rather than kept from onCreate. It is captured for
        // the callback, which writes the new name into it.
        final UserInfo user = CacheManager.getInstance().getUserInfo();
        executorTask(OperationSet.Users.modifyNickName(user.getUserId(), name, new ResponseTask.ResponseCallbackIml() {
            @Override
            public boolean onSuccessed(String obj) {
                // View updates and setResult are posted to the UI thread because this callback may
                // run on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        user.setNickName(name);
                        nickName.setText(name);
                        setResult(RESULT_OK);
                        showToastSuccessOperation();
                    }
                });
                return true;
            }
        }));
    }
}
