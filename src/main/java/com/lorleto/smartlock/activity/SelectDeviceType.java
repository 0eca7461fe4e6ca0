/*
 * Lists device type names from resources. A tap returns the matching code from a parallel integer
 * array, echoes the caller's "type" extra, and closes the screen.
 */
package com.lorleto.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorleto.smartlock.R;

/**
 * Lists the lock types. The pick returns RESULT_OK with "type" (the extra this screen was started
 * with) and "device_type" (the chosen type code).
 */
public class SelectDeviceType extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device_type);
        setActionBarTitle(getString(R.string.select_device_type));
        // A row position indexes both the names array and this one, so the two resource arrays
        // must have the same length and order.
        final int[] types = getResources().getIntArray(R.array.device_type_values);
        ListView listView = (ListView) findViewById(R.id.deviceTypes);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.device_type_names)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Echoed so the caller can tell which request this answers; a missing extra comes
                // back as 1.
                data.putExtra("type", getIntent().getIntExtra("type", 1));
                data.putExtra("device_type", types[position]);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
