/*
 * Feeds a list view with the users a call can be handed to, showing each user's name in the
 * platform's one-line row. The list passed in is held as is, so later changes to it show once the
 * view is refreshed.
 */
package com.lorleto.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorleto.smartlock.bean.CallTransferUser;

import java.util.List;

/**
 * The users of the lock a call can be passed on to, by name.
 */
public class CallTransferAdapter extends BaseAdapter {
    private Context context;
    private List<CallTransferUser> users;

    public CallTransferAdapter(Context context, List<CallTransferUser> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public CallTransferUser getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, not the user's id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; a new one is inflated only when none is handed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getName());
        return convertView;
    }
}
