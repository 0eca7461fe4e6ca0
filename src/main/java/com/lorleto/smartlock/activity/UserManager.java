/*
 * Lists the users of the lock named by the "serial" extra, each row showing the name and role. The
 * list loads once the link service is bound and again after an add succeeds. Changes made in
 * ModifyUser are applied locally from its result instead of reloading. A tap opens ModifyUser for
 * a user who is not the super admin, and the right button sends a typed phone number to add a
 * user.
 */
package com.lorleto.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleto.smartlock.R;
import com.lorleto.smartlock.bean.BeanFatory;
import com.lorleto.smartlock.bean.DeviceUser;
import com.lorleto.smartlock.core.UserRole;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.dialog.IInputCallback;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

/**
 * The users of a lock: tap one to change or delete it (ModifyUser), the right button adds a user by
 * phone; the cloud shares the lock with that user.
 */
public class UserManager extends BaseActivity {

    private static final int REQUEST_CODE_MODIFY_USER = 1;

    private String serial;
    private ArrayAdapter<DeviceUser> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manager);
        setActionBarTitle(getString(R.string.setting_user_manager));
        serial = getIntent().getStringExtra("serial");
        // simple_list_item_2 supplies text1 and text2. The base class fills text1 from the item,
        // and getView then overwrites both views with the name and role.
        adapter = new ArrayAdapter<DeviceUser>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The role column shows the role's string resource.
                DeviceUser user = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(user.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(user.getRole().nameResId);
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.userList);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(adapter);
        // The tapped user and the serial go to ModifyUser, and its result is matched back by user
        // id.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.getItem(position).getRole() == UserRole.SUPER_ADMIN) return; // ModifyUser edits admins and users only
                startActivityForResult(new Intent(UserManager.this, ModifyUser.class).putExtra("user", adapter.getItem(position))
                        .putExtra("serial", serial), REQUEST_CODE_MODIFY_USER);
            }
        });
        setRightBtn(R.string.setting_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the list is fetched again so the new user appears.
                DialogUtils.showInput(UserManager.this, "", getString(R.string.setting_input_user_mobile), new IInputCallback() {
                    @Override
                    public void onInputString(String str) {
                        executorTask(OperationSet.Device.addDeviceUser(serial, str, new ResponseTask.ResponseCallbackIml() {
                            @Override
                            public boolean onSuccessed(String obj) {
                                showToastSuccessOperation();
                                getUsers();
                                return true;
                            }
                        }));
                    }
                }, false);
            }
        });
    }

    @Override
    public void onServiceBind() {
        getUsers();
    }

    private void getUsers() {
        executorTask(OperationSet.Device.getDeviceUsers(serial, new ResponseTask.ResponseCallbackIml() {
            @Override
            public boolean onSuccessed(String obj) {
                // The parsed reply replaces the whole list.
                adapter.clear();
                adapter.addAll(BeanFatory.getDeviceUsers(obj));
                return true;
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the ModifyUser request with data changes anything.
        if (requestCode != REQUEST_CODE_MODIFY_USER || resultCode != RESULT_OK || data == null) return;
        // A missing id gives -1.
        int id = data.getIntExtra("id", -1);
        for (int i = 0; i < adapter.getCount(); i++) {
            DeviceUser user = adapter.getItem(i);
            if (user.getUserId() != id) continue;
            // DEL_ACTION removes the row; any other type updates its name and role in place and
            // redraws.
            if (data.getIntExtra("type", 0) == ModifyUser.DEL_ACTION) {
                adapter.remove(user);
            } else {
                user.setName(data.getStringExtra("name"));
                // Without a "role" extra the current role's byte is the default, so the role stays
                // the same.
                user.setRole(UserRole.getRole(data.getByteExtra("role", user.getRole().getType())));
                adapter.notifyDataSetChanged();
            }
            // Stops at the first user with that id.
            break;
        }
    }
}
