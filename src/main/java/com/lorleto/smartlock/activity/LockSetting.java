/*
 * Shows and edits the settings of one lock, chosen by the "serial" intent extra and looked up in
 * the cached user info. Three toggles change three separate things: the server-side "RemoteOpen"
 * attribute, the local remote-password gate held by RemotePassword, and a do-not-disturb flag
 * stored in the "DOOR-LOCK" preferences under the serial plus "_dnd". A shared click listener
 * handles temporary passwords, renaming, clearing logs, unbinding and opening the door. It also
 * serves the submit button of the password dialog, whose own listener forwards every click to it.
 * Rename and unbind report RESULT_OK and finish, so the caller can refresh its list.
 */
package com.lorleto.smartlock.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.common.base.Joiner;
import com.lorleto.smartlock.EditTextChecker;
import com.lorleto.smartlock.EditTextStyle;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.bean.Device;
import com.lorleto.smartlock.bean.UserInfo;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.core.RemotePassword;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.dialog.IInputCallback;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

public class LockSetting extends BaseActivity {

    private Device device;
    private ToggleButton remoteOpenSwitch;
    private RemotePassword remotePassword;
    private TextView deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setting);
        setActionBarTitle(getString(R.string.look_setting));
        String serial = getIntent().getStringExtra("serial");
        // RemotePassword is keyed by the serial alone and is built before the device lookup, so it
        // exists even when the device is not found.
        remotePassword = new RemotePassword(this, serial);
        UserInfo userInfo = CacheManager.getInstance().getUserInfo();
        if (userInfo != null) {
            device = userInfo.getDeviceBySerial(serial);
            // finish() does not stop onCreate, which is why the code below keeps checking device
            // for null.
            if (device == null) {
                finish();
            }
            TextView userRole = (TextView) findViewById(R.id.userRole);
            if (device != null && device.getRole() != null)
                userRole.setText(device.getRole().nameResId);

            TextView wifiName = (TextView) findViewById(R.id.wifiName);
            if (device != null) {
                wifiName.setText(device != null ? device.getWifiName() : "");

                if (device != null) {
                    String vString = Joiner.on(".").join(device.getSoft_version_name(), device.getFirmware_version_code(),device.getApp_version_code());
                    // The hardware row appears only when the app version code is above 409: 410
                    // shows it, 409 hides it.
                    if (device.getApp_version_code() > 409) {
                        findViewById(R.id.hardwareLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.hardwareLine).setVisibility(View.VISIBLE);
                        TextView version = (TextView) findViewById(R.id.version);
                        version.setText(vString);
                    } else {
                        findViewById(R.id.hardwareLayout).setVisibility(View.GONE);
                        findViewById(R.id.hardwareLine).setVisibility(View.GONE);
                    }

                    TextView hardVersion = (TextView) findViewById(R.id.hardVersion);
                    hardVersion.setText(device != null ? device.getHard_version_name() : "");

                    ToggleButton remoteOpenBtn = (ToggleButton) findViewById(R.id.remoteOpen);
                    // Each toggle gets its initial state before its listener is attached, so
                    // restoring the state sends no request and writes nothing.
                    remoteOpenBtn.setChecked(device != null ? device.isRemoteOpen() : false);
                    remoteOpenBtn.setOnCheckedChangeListener(onCheckedChangeListener);

                    remoteOpenSwitch = (ToggleButton) findViewById(R.id.remoteOpenSwitch);
                    remoteOpenSwitch.setChecked(remotePassword.isRemoteOpen());
                    remoteOpenSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

                    SharedPreferences sp = getSharedPreferences("DOOR-LOCK", MODE_PRIVATE);
                    ToggleButton DNDSwitch = (ToggleButton) findViewById(R.id.DNDSwitch);
                    // Reads the per-device key, e.g. serial "S1" reads "S1_dnd", and defaults to
                    // off.
                    DNDSwitch.setChecked(sp.getBoolean(device != null ? device.getSerial()+"_dnd" : "", false));
                    DNDSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
                }
                // The row click handlers are registered only when the device was found, so every
                // handler can reach a non-null device.
                findViewById(R.id.remotePasswordLayout).setOnClickListener(onClickListener);
                findViewById(R.id.tempPasswordLayout).setOnClickListener(onClickListener);
                findViewById(R.id.deviceNameLayout).setOnClickListener(onClickListener);
                findViewById(R.id.openDoorLayout).setOnClickListener(onClickListener);
                deviceName = (TextView) findViewById(R.id.deviceName);
                deviceName.setText(device != null ? device.getName() :"");
                findViewById(R.id.clearTraceLayout).setOnClickListener(onClickListener);
                findViewById(R.id.delect).setOnClickListener(onClickListener);
            }else{
                finish();
            }
        }

    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                // Sends the new RemoteOpen value to the server. The cached device is updated only
                // after the server reports success, so a failed request leaves the old value in
                // memory.
                case R.id.remoteOpen:{
                    UserInfo userInfo = CacheManager.getInstance().getUserInfo();
                    if (device != null){
                        executorTask(OperationSet.Device.modifyDeviceAttribute(device.getSerial(), userInfo.getUserId(),
                                "RemoteOpen", isChecked, new ResponseTask.ResponseCallbackIml(){
                            @Override
                            public boolean onSuccessed(String obj) {
                                super.onSuccessed(obj);
                                device.setRemoteOpen(isChecked);
                                return true;
                            }
                        }));
                    }
                } break;

                // Turning the switch on with no stored password opens the password dialog in
                // switch mode. If that dialog is closed without saving, its close handler unchecks
                // the switch, and that change comes back here with isChecked false.
                case R.id.remoteOpenSwitch:
                    if (!remotePassword.hasPassword() && isChecked) {
                        showModifyPwdDialog(true);
                    }
                    remotePassword.setRemoteOpen(isChecked);
                    break;

                // The do-not-disturb flag is stored only on the phone, not sent to the server. It
                // is written with commit, which is synchronous.
                case R.id.DNDSwitch:{
                    SharedPreferences sp = getSharedPreferences("DOOR-LOCK", MODE_PRIVATE);
                    if (device != null) {
                        sp.edit().putBoolean(device.getSerial()+"_dnd", isChecked).commit();
                    }
                } break;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Forwarded from the password dialog. The checker holds the rule that the new and
                // confirm fields are equal, and a failed check shows the password_null toast.
                case R.id.submit:
                    if (editTextChecker.check()) {
                        // The old password is required only when one is already stored, which
                        // matches the old-password row being hidden otherwise.
                        if (remotePassword.hasPassword() && !remotePassword.checkPassword(oldPassword.getText().toString())) {
                            oldPassword.setError(getString(R.string.hint_error_password));
                            oldPassword.requestFocus();
                            break;
                        }
                        // Both fields need at least 6 characters, e.g. a 5-character password gets
                        // the password_length toast, and the dialog stays open.
                        if (newPassword.length() >= 6 && confirmNewPassword.length() >= 6) {
                            remotePassword.savePassword(newPassword.getText().toString());
                            showToastSuccessOperation();
                            passwordDialog.dismiss();
                            break;
                        }
                        DialogUtils.showToast(LockSetting.this, getString(R.string.password_length), Toast.LENGTH_SHORT);
                        break;
                    }
                    DialogUtils.showToast(LockSetting.this, getString(R.string.password_null), Toast.LENGTH_SHORT);
                    break;

                case R.id.tempPasswordLayout:
                    if(device!= null) {
                        startActivityByAnim(new Intent(LockSetting.this, TempPassword.class).putExtra("serial", device.getSerial()));
                    }
                    break;

                case R.id.deviceNameLayout:
                    if(deviceName != null){
                        // The input dialog is prefilled with the current label, and no request is
                        // sent when the entered name is unchanged.
                        DialogUtils.showInput(LockSetting.this, deviceName.getText().toString(), new IInputCallback() {
                            @Override
                            public void onInputString(final String str) {
                                if(device != null && !str.equals(device.getName())) {
                                    final UserInfo userInfo = CacheManager.getInstance().getUserInfo();
                                     executorTask(OperationSet.Device.ModifyDeviceName(device.getSerial(),
                                                    userInfo.getUserId() //设备所有者
                                                    , str //修改后的名称
                                                    , new ResponseTask.ResponseCallbackIml() {
                                                @Override
                                                public boolean onSuccessed(String obj) {
                                                    // On success the renamed entry is looked up again in
                                                    // the cached user info and updated there, so other
                                                    // screens see the new name. Then the activity
                                                    // returns RESULT_OK and finishes.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showToastSuccessOperation();
                                                            final UserInfo userInfo = CacheManager.getInstance().getUserInfo();
                                                            if (userInfo != null) {
                                                                Device _device = userInfo.getDeviceBySerial(device.getSerial());
                                                                if (_device != null) {
                                                                    _device.setName(str);
                                                                    deviceName.setText(str);
                                                                    setResult(RESULT_OK);
                                                                    finish();
                                                                }
                                                            }
                                                        }
                                                    });
                                                    return true;
                                                }
                                            })
                                    );
                                }
                            }
                        }, false);
                    }
                    break;

                case R.id.remotePasswordLayout:
                    showModifyPwdDialog(false);
                    break;

                case R.id.clearTraceLayout:{
                    // The clear runs only after the confirm dialog's OK button is pressed; any
                    // other button just closes the prompt.
                    DialogUtils.showDialog(LockSetting.this, getString(R.string.hing_clear_logs), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(v.getId() == R.id.dialogOk){
                                // The animated progress dialog is shown before the request starts
                                // and is handed to both callbacks, which either switch it to the
                                // finished state or dismiss it.
                                final Dialog dialog = showClearDialog();
                                if (device != null)
                                    executorTask(OperationSet.Device.clearLogs(device.getSerial(), new ResponseTask.ResponseCallbackIml(){
                                        @Override
                                        public boolean onSuccessed(String obj) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setClearDialogFinish(dialog);
                                                }
                                            });
                                            return true;
                                        }

                                        @Override
                                        public boolean onFailed(int errorId) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(dialog != null && dialog.isShowing())
                                                        dialog.dismiss();
                                                }
                                            });
                                            // After dismissing the progress dialog, failure
                                            // handling is passed on to the base callback.
                                            return super.onFailed(errorId);
                                        }
                                    }));
                            }
                        }
                    });
                } break;
                case R.id.delect:
                    DialogUtils.showDialog(LockSetting.this, getString(R.string.confirm_delete_device), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unbinding needs both the device and the cached user. On success the
                            // device is removed from the cached list, the result is set to
                            // RESULT_OK and the screen closes.
                            if(v.getId() == R.id.dialogOk){
                                final UserInfo userInfo = CacheManager.getInstance().getUserInfo();
                                if(device != null && userInfo != null)
                                    executorTask(OperationSet.Device.unbindDevice(userInfo.getUserId(), device.getSerial(),
                                            new ResponseTask.ResponseCallbackIml(){
                                                @Override
                                                public boolean onSuccessed(String obj) {
                                                    showToastSuccessOperation();
                                                    userInfo.removeDeviceBySerial(device.getSerial());
                                                    setResult(RESULT_OK);
                                                    finish();
                                                    return true;
                                                }
                                            }));
                            }
                        }
                    });
                    break;

                case R.id.openDoorLayout:
                    // When the local remote-password gate is on, the entered text is checked on
                    // the phone first, and only a matching password is sent. When the gate is off,
                    // an empty password is sent.
                    if (remotePassword.isRemoteOpen()) {
                        DialogUtils.showInput(LockSetting.this, "", getString(R.string.remote_open_password_hint),
                                new IInputCallback() {
                                    @Override
                                    public void onInputString(String text) {
                                        if (remotePassword.checkPassword(text)) {
                                            openDoor(text);
                                        } else {
                                            DialogUtils.showToast(LockSetting.this, getString(R.string.error_check_remote_open_password), Toast.LENGTH_SHORT);
                                        }
                                    }
                                }, true);
                    } else {
                        openDoor("");
                    }
                    break;

            }
        }
    };

    /**
     * Called only from handlers registered after the device was found. It also reads the user id
     * straight from the cached user info.
     */
    private void openDoor(String password) {
        executorTask(OperationSet.Device.openDoor(device.getSerial(),
                CacheManager.getInstance().getUserInfo().getUserId(),
                password,
                new ResponseTask.ResponseCallbackIml() {
                    @Override
                    public boolean onSuccessed(String obj) {
                        return super.onSuccessed(obj);
                    }
                }
        ));
    }

    /**
     * These fields are replaced each time showModifyPwdDialog runs, and the submit case of
     * onClickListener reads them from the most recent dialog.
     */
    private EditText oldPassword, newPassword, confirmNewPassword;
    private EditTextChecker editTextChecker;
    private Dialog passwordDialog;

    /**
     * isremoteOpenSwitch is true when the dialog was opened by turning on the remote switch. In
     * that mode, closing without a saved password turns the switch back off.
     */
    public void showModifyPwdDialog(final boolean isremoteOpenSwitch) {
        passwordDialog = new Dialog(this, R.style.NobackDialog);
        View.OnClickListener _clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.close) {
                    if (isremoteOpenSwitch && remotePassword != null && !remotePassword.hasPassword()) {
                        remoteOpenSwitch.setChecked(false);
                        DialogUtils.showToast(LockSetting.this, getString(R.string.rconPassword_close), Toast.LENGTH_SHORT);
                    }
                    passwordDialog.dismiss();
                }
                // Every click, including close, is passed on, so submit reaches the submit case of
                // onClickListener. Close has no case there, so nothing more happens.
                onClickListener.onClick(v);
            }
        };
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_modify_password, null);
        oldPassword = (EditText) view.findViewById(R.id.oldPassword);
        view.findViewById(R.id.oldPasswordLayout).setVisibility(remotePassword.hasPassword() ? View.VISIBLE : View.GONE);
        editTextChecker = new EditTextChecker(this);
        newPassword = (EditText) view.findViewById(R.id.newPassword);
        confirmNewPassword = (EditText) view.findViewById(R.id.confirmPassword);
        // Registers the rule that the new password must equal the confirm field, with
        // hint_password_not_equal as its message.
        editTextChecker.addCheckTask(newPassword, EditTextStyle.EQUAL.getEntity(confirmNewPassword), R.string.hint_password_not_equal);
        view.findViewById(R.id.submit).setOnClickListener(_clickListener);
        view.findViewById(R.id.close).setOnClickListener(_clickListener);

        Display display = getWindowManager().getDefaultDisplay();
        // The dialog content takes the full display width and the height of its content.
        passwordDialog.setContentView(view, new ViewGroup.LayoutParams(display.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        passwordDialog.setCanceledOnTouchOutside(true);
        // Cancelling by touching outside or pressing back is routed through the close button's
        // handler, so the switch is reverted the same way as an explicit close.
        passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                _clickListener.onClick(view.findViewById(R.id.close));
            }
        });
        passwordDialog.show();
    }

    /**
     * Returns the shown dialog so the clear-logs callbacks can later switch it to the finished
     * state or dismiss it.
     */
    private Dialog showClearDialog(){
        final Dialog dialog = new Dialog(LockSetting.this, R.style.NobackDialog);
        View view = LayoutInflater.from(LockSetting.this).inflate(R.layout.dialog_clearing, null);
        final ImageView img = (ImageView) view.findViewById(R.id.img);
        final AnimationDrawable drawable = (AnimationDrawable) img.getDrawable();

        // Starting the frame animation is posted to the image view, so it runs once the view is
        // attached to the shown dialog.
        img.post(new Runnable() {
            @Override
            public void run() {
                drawable.start();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        dialog.setContentView(view, new ViewGroup.LayoutParams(display.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Called on the UI thread from the clear success callback. It replaces the clearing animation
     * with the finish animation, changes the text to the finished message, and dismisses the
     * dialog about 900 ms later.
     */
    private void setClearDialogFinish(final Dialog dialog){
        final ImageView img = (ImageView) dialog.findViewById(R.id.img);
        img.setImageResource(R.drawable.anin_clear_logs_finish);
        final AnimationDrawable drawable = (AnimationDrawable) img.getDrawable();
        img.post(new Runnable() {
            @Override
            public void run() {
                drawable.start();
            }
        });

        TextView context = (TextView) dialog.findViewById(R.id.context);
        context.setText(R.string.clear_logs_finish);

        // This Handler is created on the UI thread here, so the delayed dismiss also runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       dialog.dismiss();
                   }
               });
            }
        }, 900);
    }
}
