/*
 * Lists the temporary passwords of the lock named by the "serial" extra and sends add, change and
 * delete tasks for them. The list is fetched once the link service is bound. The ids list runs
 * parallel to the adapter, so a row position gives the id that a change or delete needs. Every
 * change is routed through changed, which shows a toast and then rebuilds both lists with loaded.
 */
package com.lorleto.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorleto.smartlock.R;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.dialog.IInputCallback;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The temporary passwords of a lock on the cloud: tap to change one, long tap to delete it, the right
 * button adds one. The cloud refuses more than ten (122) and duplicates (120).
 */
public class TempPassword extends BaseActivity {

    private String serial;
    /**
     * ids.get(i) is the id of adapter row i; both lists are cleared and filled together.
     */
    private List<Integer> ids = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_password);
        setActionBarTitle(getString(R.string.setting_temp_password));
        serial = getIntent().getStringExtra("serial");
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.tempPasswordList);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The dialog opens prefilled with the current password of the tapped row.
                DialogUtils.showInput(TempPassword.this, adapter.getItem(position), new IInputCallback() {
                    @Override
                    public void onInputString(String str) {
                        // An unchanged entry is not sent; the row position becomes the cloud id
                        // through ids.
                        if (!str.equals(adapter.getItem(position)))
                            executorTask(OperationSet.Device.modifyTempPassword(serial, ids.get(position), str, changed));
                    }
                }, false);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only the OK button deletes.
                DialogUtils.showDialog(TempPassword.this, getString(R.string.setting_delete_temp_password), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.dialogOk)
                            executorTask(OperationSet.Device.delTempPassword(serial, ids.get(position), changed));
                    }
                });
                return true;
            }
        });
        setRightBtn(R.string.setting_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showInput(TempPassword.this, "", getString(R.string.setting_input_temp_password), new IInputCallback() {
                    @Override
                    public void onInputString(String str) {
                        // The entered string is sent without a local check.
                        executorTask(OperationSet.Device.addTempPassword(serial, str, changed));
                    }
                }, false);
            }
        });
    }

    @Override
    public void onServiceBind() {
        getPasswords();
    }

    private void getPasswords() {
        // The reply goes straight to loaded, so the first fetch shows no success toast.
        executorTask(OperationSet.Device.getTempPasswords(serial, loaded));
    }

    /** Every temp-password command replies the lock's list: [{"id":1,"password":"123456"}]. */
    private ResponseTask.ResponseCallback loaded = new ResponseTask.ResponseCallbackIml() {
        @Override
        public boolean onSuccessed(String obj) {
            // Both lists are cleared first so a reply replaces the rows rather than extending
            // them; on a parse error the rows read before it stay.
            ids.clear();
            adapter.clear();
            try {
                JSONArray array = new JSONArray(obj);
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getJSONObject(i).getInt("id"));
                    adapter.add(array.getJSONObject(i).getString("password"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    private ResponseTask.ResponseCallback changed = new ResponseTask.ResponseCallbackIml() {
        @Override
        public boolean onSuccessed(String obj) {
            showToastSuccessOperation();
            // Reuses loaded because these replies share the list format.
            return loaded.onSuccessed(obj);
        }
    };
}
