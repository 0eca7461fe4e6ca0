/*
 * Edits one user of a device, changing the name and the admin or normal role, or deletes that
 * user. The DeviceUser and the device serial arrive in the launching intent. Each role radio
 * button's tag holds the role type that is sent with the change. On success, each action sets a
 * result intent whose "type" is MODIFY_ACTION or DEL_ACTION, plus the fields the caller needs;
 * only delete finishes the screen. The role options are shown only when the signed-in user is
 * SUPER_ADMIN on this device.
 */
package com.lorleto.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lorleto.smartlock.R;
import com.lorleto.smartlock.bean.Device;
import com.lorleto.smartlock.bean.DeviceUser;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.core.UserRole;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

public class ModifyUser extends BaseActivity {

    /**
     * Values of the "type" extra in the result intent, telling the caller which action succeeded.
     */
    public static final int DEL_ACTION = 1;

    public static final int MODIFY_ACTION = 2;

    private DeviceUser deviceUser;
    private EditText name;
    private RadioButton selectRadio;
    private String serial;
    /**
     * One listener handles save (the nextBtn case), both role buttons and delete.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nextBtn:
                    // Sends the user's existing id, parentId, permission and timeBar unchanged;
                    // only the role from the selected button's tag and the name text are new.
                    executorTask(OperationSet.Device.ModifyUser(deviceUser.getUserId(), deviceUser.parentId, (Byte) selectRadio.getTag(), deviceUser.getPermission(), deviceUser.getTimeBar(), name.getText().toString(), serial, new ResponseTask.ResponseCallbackIml() {
                        @Override
                        public boolean onSuccessed(String obj) {
                            showToast(getString(R.string.successed_operation));
                            Intent intent = new Intent();
                            intent.putExtra("type", MODIFY_ACTION);
                            // The result carries the new name, the role byte and the user id, so
                            // the caller can update that entry.
                            intent.putExtra("name", name.getText().toString());
                            intent.putExtra("role", (Byte) selectRadio.getTag());
                            intent.putExtra("id", deviceUser.getUserId());

                            setResult(RESULT_OK, intent);
                            return true;
                        }
                    }));
                    break;
                // Keeps a single role selected by hand: it unchecks the previous button and checks
                // the clicked one.
                case R.id.admin:
                case R.id.normalUser:
                    if (selectRadio != null) {
                        selectRadio.setChecked(false);
                    }
                    selectRadio = (RadioButton) v;
                    selectRadio.setChecked(true);

                    break;
                case R.id.delect:
                    // Deletes only after the dialog's dialogOk button is clicked.
                    DialogUtils.showDialog(ModifyUser.this, getString(R.string.hint_delect_user), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.dialogOk) {
                                executorTask(OperationSet.Device.DelUser(deviceUser.getUserId(), deviceUser.getParentId(), serial, new ResponseTask.ResponseCallbackIml() {
                                    @Override
                                    public boolean onSuccessed(String obj) {
                                        showToast(getString(R.string.successed_operation));
                                        Intent intent = new Intent();
                                        // The delete result carries only the action type and user
                                        // id, and the screen is then finished.
                                        intent.putExtra("type", DEL_ACTION);
                                        intent.putExtra("id", deviceUser.getUserId());

                                        setResult(RESULT_OK, intent);
                                        ModifyUser.this.finish();
                                        return true;
                                    }
                                }));
                            }
                        }
                    });
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user);
        setActionBarTitle(getString(R.string.modify_user));

        setRightBtn(R.string.save, onClickListener);

        findViewById(R.id.delect).setOnClickListener(onClickListener);

        deviceUser = (DeviceUser) getIntent().getSerializableExtra("user");
        serial = getIntent().getStringExtra("serial");
        // The device is looked up by serial in the cached user info, and is used only for the role
        // check below.
        Device device = CacheManager.getInstance().getUserInfo().getDeviceBySerial(serial);

        name = (EditText) findViewById(R.id.name);
        name.setText(deviceUser.getName());

        RadioButton adminBtn = (RadioButton) findViewById(R.id.admin);
        adminBtn.setOnClickListener(onClickListener);
        // The tag stores the role's type value, which the click handler reads back as a Byte.
        adminBtn.setTag(UserRole.ADMIN.getType());

        RadioButton normalUerBtn = (RadioButton) findViewById(R.id.normalUser);
        normalUerBtn.setOnClickListener(onClickListener);
        normalUerBtn.setTag(UserRole.NORMAL_USER.getType());

        // The admin option layout is made visible only for a SUPER_ADMIN on this device; otherwise
        // it stays as the layout defines it.
        if (device.getRole() == UserRole.SUPER_ADMIN) {
            findViewById(R.id.adminLayout).setVisibility(View.VISIBLE);
        }

        // Preselects the user's current role. A role other than ADMIN or NORMAL_USER leaves no
        // button checked and selectRadio null.
        switch (deviceUser.getRole()) {
            case ADMIN:
                adminBtn.setChecked(true);
                selectRadio = adminBtn;
                break;
            case NORMAL_USER:
                normalUerBtn.setChecked(true);
                selectRadio = normalUerBtn;
                break;
        }


    }
}
