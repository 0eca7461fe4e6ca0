/*
 * Adds or edits a lock opening method, either a password or a fingerprint, used either to open or
 * as an alarm-linked "holding" type with an alarm phone. Intent extras choose the mode, method and
 * use, and onCreate sets the title and which input sections show from them. The save button
 * validates the input and sends a command through the inherited p2PCmdFunction, with this activity
 * registered as the listener. Replies come back in onSuccess or onFailed. When a fingerprint is
 * added, its own reply opens a progress dialog; any other command's reply closes that dialog,
 * returns RESULT_OK and finishes.
 */
package com.lorleto.smartlock.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenmeria.anychat.core.CommandSet;
import com.lorleto.smartlock.EditTextChecker;
import com.lorleto.smartlock.EditTextStyle;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.ErrorToasts;
import com.lorleto.smartlock.bean.OpenWayEntity;
import com.lorleto.smartlock.core.OpenWay;
import com.lorleto.smartlock.core.OpenWayUseType;
import com.lorleto.smartlock.dialog.DialogUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOpenWay extends AnyChatBaseActivity {

    /**
     * Values of the "activity_type" extra; when the extra is missing, the screen runs in add mode.
     */
    public static final int ACTIVITY_TYPE_ADD = 1;
    public static final int ACTIVITY_TYPE_EDIT = 2;
    /**
     * Checks that password equals confirmPassword. It is consulted only when a password is being
     * added.
     */
    private EditTextChecker checker;
    private EditText name;
    private EditText password;
    private EditText confirmPassword;
    private OpenWay openWay;
    private EditText alarmPhone;
    private OpenWayUseType openWayUseType;
    /**
     * Set only in edit mode, from the "data" extra; it supplies the id, role and type for the
     * modify command.
     */
    private OpenWayEntity entity;
    private int activityType;
    /**
     * Shown while the lock waits for a finger. It is dismissed by a later success reply or by
     * error 10011.
     */
    private Dialog addFingerprintDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_open_way);
        name = (EditText) findViewById(R.id.name);
        password = (EditText) findViewById(R.id.password);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);
        alarmPhone = (EditText) findViewById(R.id.alarmMobile);
        checker = new EditTextChecker(this);
        checker.addCheckTask(password, EditTextStyle.EQUAL.getEntity(confirmPassword), R.string.hint_password_not_equal);

        activityType = getIntent().getIntExtra("activity_type", ACTIVITY_TYPE_ADD);
        // Missing extras fall back to a password used to open.
        int typeValue = getIntent().getIntExtra("type", OpenWay.PASSWORD.typeValue());
        openWay = OpenWay.getType(typeValue);
        int useValue = getIntent().getIntExtra("use_type", OpenWayUseType.OPEN.getValue());
        openWayUseType = OpenWayUseType.getOpenWayUserType(useValue);
        View alarmLayout = findViewById(R.id.alarmLayout);
        if (activityType == ACTIVITY_TYPE_ADD) {
            if (openWay == OpenWay.PASSWORD) {
                if (openWayUseType == OpenWayUseType.OPEN) {
                    setActionBarTitle(getString(R.string.add_open_password));
                    alarmLayout.setVisibility(View.GONE);
                } else {
                    setActionBarTitle(getString(R.string.add_holding_password));
                    alarmLayout.setVisibility(View.VISIBLE);
                    if(entity != null){
                        alarmPhone.setText(entity.getRelationPhone());
                    }
                }
            } else {
                // Adding a fingerprint needs no typed secret, so the password inputs are hidden.
                findViewById(R.id.passwordLayout).setVisibility(View.GONE);
                if (openWayUseType == OpenWayUseType.OPEN) {
                    setActionBarTitle(getString(R.string.add_open_fingerprint));
                    alarmLayout.setVisibility(View.GONE);
                } else {
                    setActionBarTitle(getString(R.string.add_holding_fingerprint));
                    alarmLayout.setVisibility(View.VISIBLE);
                    if(entity != null){
                        alarmPhone.setText(entity.getRelationPhone());
                    }
                }
            }
        } else {
            // Edit mode requires the "data" extra. Only the name and the alarm phone can change,
            // so the password section stays hidden for both methods.
            entity = (OpenWayEntity) getIntent().getSerializableExtra("data");
            name.setText(entity.getName());
            findViewById(R.id.passwordLayout).setVisibility(View.GONE);
            if (openWay == OpenWay.PASSWORD) {
                if (openWayUseType == OpenWayUseType.OPEN) {
                    setActionBarTitle(getString(R.string.edit_open_password));
                    alarmLayout.setVisibility(View.GONE);
                } else {
                    setActionBarTitle(getString(R.string.edit_holding_password));
                    alarmLayout.setVisibility(View.VISIBLE);
                    alarmPhone.setText(entity.getRelationPhone());
                }
            } else {
                if (openWayUseType == OpenWayUseType.OPEN) {
                    setActionBarTitle(getString(R.string.edit_open_fingerprint));
                    alarmLayout.setVisibility(View.GONE);
                } else {
                    setActionBarTitle(getString(R.string.edit_holding_fingerprint));
                    alarmLayout.setVisibility(View.VISIBLE);
                    alarmPhone.setText(entity.getRelationPhone());
                }
            }
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickName = name.getText().toString().trim();
                String relationPhone = alarmPhone.getText().toString().trim();
                // The phone check applies only when the use type equals ALARM; other use types
                // skip it.
                int type = OpenWayUseType.ALARM.getValue();
                if (activityType == ACTIVITY_TYPE_ADD) {
                    if (openWay == OpenWay.PASSWORD) {
                        try {
                            if (checker.check()) {
                                String _password = password.getText().toString().trim();
                                // Non-alarm uses pass directly, while alarm uses need isPhone to
                                // return true. For example, an alarm use with "12345" shows a
                                // toast and sends nothing, but an empty phone passes.
                                if (openWayUseType.getValue() != type || isPhone(relationPhone)) {
                                    // The password's UTF-8 bytes are encrypted with the inherited
                                    // mAes before sending. The UnsupportedEncodingException caught
                                    // below can only come from this getBytes call, and it is just
                                    // logged.
                                    String encryptingCode = mAes.encrypt(_password.getBytes("UTF8"));
                                    p2PCmdFunction.addNativePassword(openWayUseType.getValue(), encryptingCode, nickName, relationPhone)
                                            .setListener(AddOpenWay.this);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (openWayUseType.getValue() != type || isPhone(relationPhone)) {
                            p2PCmdFunction.addNativeFingerPrint(openWay.typeValue(), openWayUseType.getValue(), nickName, relationPhone).setListener(AddOpenWay.this);
                        }
                    }
                } else {
                    if (openWayUseType.getValue() != type || isPhone(relationPhone)) {
                        // Edit sends the stored entity's id, role and type rather than the
                        // screen's openWay, together with the new name and phone.
                        p2PCmdFunction.modifyNativePasswordInfo(entity.getId(), entity.getRole(), entity.getType().typeValue(), nickName, relationPhone)
                                .setListener(AddOpenWay.this);
                    }
                }
            }
        });
    }

    @Override
    public void onSuccess(JSONObject result) {
        try {
            int command = result.getInt("command");
            // The fingerprint-add reply only confirms that entry has started, so it opens the
            // progress dialog. Every other command's reply means the operation is done, so the
            // screen returns RESULT_OK and closes.
            if (command != CommandSet.ADD_NATIVE_FINGERPRINT.getCommandValue()) {
                if (addFingerprintDialog != null) {
                    addFingerprintDialog.dismiss();
                }
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                if (command == CommandSet.ADD_NATIVE_FINGERPRINT.getCommandValue()) {
                    addFingerprintDialog =  DialogUtils.showProgress(this,getString(R.string.entering_fingerprint));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailed(int error,JSONObject result) {
        switch (error) {
            // Error 10011 also closes the fingerprint dialog if it is showing. Every error, this
            // one included, is then shown through ErrorToasts.
            case 10011:
                if (addFingerprintDialog!= null && addFingerprintDialog.isShowing()) {
                    addFingerprintDialog.dismiss();
                }
                break;
        }
        ErrorToasts.showErrorDialog(this,error);
    }

    /**
     * Returns true when the number matches or is empty, and otherwise shows a toast and returns
     * false. The pattern needs one of the listed three-digit prefixes followed by exactly eight
     * digits, eleven digits in all; for example, "13912345678" matches, while "1391234567" fails.
     */
    private boolean isPhone(String relationPhone){
        boolean valid = false;
        Pattern pattern = Pattern.compile("^(13[0-9]|15[0-9]|153|15[6-9]|180|18[23]|18[5-9]|14[0-9]|17[0-9]|19[0-9])\\d{8}$");
        Matcher matcher = pattern.matcher(relationPhone);
        if (!matcher.matches() && relationPhone.length() > 0) {
            DialogUtils.showToast(this, getString(R.string.alarmPhone_number), Toast.LENGTH_SHORT);
        } else {
            valid = true;
        }
        return valid;
    }
}
