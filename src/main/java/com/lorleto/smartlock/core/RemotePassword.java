package com.lorleto.smartlock.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The remote-open password of one lock and its switch, kept on the phone in "DOOR-LOCK" under
 * serial + "_remote_pwd" and serial + "_remote_open" (like the serial + "_dnd" flag).
 */
public class RemotePassword {

    private SharedPreferences sp;
    private String serial;

    public RemotePassword(Context context, String serial) {
        this.sp = context.getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE);
        this.serial = serial;
    }

    public void savePassword(String password) {
        sp.edit().putString(serial + "_remote_pwd", password).commit();
    }

    public boolean checkPassword(String password) {
        return hasPassword() && sp.getString(serial + "_remote_pwd", "").equals(password);
    }

    public boolean hasPassword() {
        return sp.contains(serial + "_remote_pwd");
    }

    public boolean isRemoteOpen() {
        return sp.getBoolean(serial + "_remote_open", false);
    }

    public void setRemoteOpen(boolean open) {
        sp.edit().putBoolean(serial + "_remote_open", open).commit();
    }
}
