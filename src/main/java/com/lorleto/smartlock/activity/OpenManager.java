/*
 * Manages the lock's own opening credentials through commands on p2PCmdFunction. When the parent
 * reports readiness, load asks the lock for the list filtered by type and useType. It then refills
 * entities and the adapter in the same order, so a row position indexes entities. Taps open
 * AddOpenWay to edit, the add buttons open it to add, and a confirmed long press deletes. Each
 * path ends in load again, through the reload listener or a RESULT_OK result.
 */
package com.lorleto.smartlock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenmeria.anychat.iface.ICommandListener;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.ErrorToasts;
import com.lorleto.smartlock.bean.OpenWayEntity;
import com.lorleto.smartlock.core.OpenWay;
import com.lorleto.smartlock.core.OpenWayUseType;
import com.lorleto.smartlock.dialog.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The lock's own passwords or fingerprints (extra "type", an OpenWay value) for opening: list, add
 * and edit through AddOpenWay, delete on a long press.
 */
public class OpenManager extends AnyChatBaseActivity {
    private static final int REQUEST_OPEN_WAY = 1;
    /** OpenWay value listed, 0 (no "type") for both. */
    private int type;
    /**
     * Protected so a subclass can switch it before calling super.onCreate, as SecuritySetting
     * does. The title, the intents and the queries all read it.
     */
    protected OpenWayUseType useType = OpenWayUseType.OPEN;
    /**
     * Replaced wholesale by load; its order matches the adapter rows.
     */
    private List<OpenWayEntity> entities = new ArrayList<OpenWayEntity>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_manager);
        type = getIntent().getIntExtra("type", 0);
        // ALARM use takes the security title whatever the type. Otherwise a fingerprint type gets
        // the fingerprint title, and 0 or password gets the password title.
        setActionBarTitle(getString(useType == OpenWayUseType.ALARM ? R.string.call_security_setting
                : type == OpenWay.FINGERPRINT.typeValue() ? R.string.call_fingerprint_manager : R.string.call_password_manager));
        ListView listView = (ListView) findViewById(R.id.openWayList);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenWayEntity entity = entities.get(position);
                // The edit intent carries the entity's own kind, not the screen's filter, so a
                // fingerprint in a mixed list opens as a fingerprint.
                startActivityForResult(openWayIntent(entity.getType(), AddOpenWay.ACTIVITY_TYPE_EDIT)
                        .putExtra("data", entity), REQUEST_OPEN_WAY);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final OpenWayEntity entity = entities.get(position);
                DialogUtils.showDialog(OpenManager.this, getString(R.string.call_confirm_delete, entity.getName()),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the OK button deletes; on success the reload listener
                                // fetches the list again.
                                if (v.getId() == R.id.dialogOk)
                                    p2PCmdFunction.delNativePassword(entity.getId(), entity.getRole(),
                                            entity.getType().typeValue()).setListener(reload);
                            }
                        });
                return true;
            }
        });
        View.OnClickListener add = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both add buttons: the fingerprint button's id picks
                // fingerprint, and any other id picks password.
                startActivityForResult(openWayIntent(v.getId() == R.id.addFingerprint ? OpenWay.FINGERPRINT
                        : OpenWay.PASSWORD, AddOpenWay.ACTIVITY_TYPE_ADD), REQUEST_OPEN_WAY);
            }
        };
        findViewById(R.id.addPassword).setOnClickListener(add);
        findViewById(R.id.addFingerprint).setOnClickListener(add);
        // Type 0 shows both add buttons; a password list hides the fingerprint button and a
        // fingerprint list hides the password button.
        findViewById(R.id.addPassword).setVisibility(type == OpenWay.FINGERPRINT.typeValue() ? View.GONE : View.VISIBLE);
        findViewById(R.id.addFingerprint).setVisibility(type == OpenWay.PASSWORD.typeValue() ? View.GONE : View.VISIBLE);
    }

    /**
     * Extras for AddOpenWay: the credential kind, the use-type value, and whether the screen adds
     * or edits.
     */
    private Intent openWayIntent(OpenWay openWay, int activityType) {
        return new Intent(this, AddOpenWay.class).putExtra("type", openWay.typeValue())
                .putExtra("use_type", useType.getValue()).putExtra("activity_type", activityType);
    }

    @Override
    protected void onAnyChatReady() {
        load();
    }

    private void load() {
        p2PCmdFunction.getNativePasswords(type, useType.getValue()).setListener(new ICommandListener() {
            @Override
            public void onSuccess(JSONObject result) {
                entities = OpenWayEntity.fromList(result.optJSONArray("list"));
                adapter.clear();
                for (OpenWayEntity entity : entities) {
                    // The fingerprint label is used only when the list mixes kinds (type 0). In a
                    // filtered list every row is already one kind, so the plain name is enough.
                    adapter.add(entity.getType() == OpenWay.FINGERPRINT && type == 0
                            ? getString(R.string.call_fingerprint_item, entity.getName()) : entity.getName());
                }
            }

            @Override
            public void onFailed(int error, JSONObject result) {
                // On failure the adapter keeps its previous rows.
                ErrorToasts.showErrorDialog(OpenManager.this, error);
            }
        });
    }

    private ICommandListener reload = new ICommandListener() {
        @Override
        public void onSuccess(JSONObject result) {
            load();
        }

        @Override
        public void onFailed(int error, JSONObject result) {
            ErrorToasts.showErrorDialog(OpenManager.this, error);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves the list as it is.
        if (requestCode == REQUEST_OPEN_WAY && resultCode == Activity.RESULT_OK) {
            load();
        }
    }
}
