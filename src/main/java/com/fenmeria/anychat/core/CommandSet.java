package com.fenmeria.anychat.core;

import com.fenmeria.anychat.task.P2PTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The P2P commands the app sends to the lock in the call, with their codes and the names of their
 * arguments in the request. The lock answers with the same code, an "error" and its data.
 */
public enum CommandSet {
    OPEN_DOOR(26113, "user_id"),
    CALL_DIVERT(26114, "user_id"),
    GET_IRSWITCH_STATE(26115),
    IR_SWITCH(26116, "infrared_light_switch"),
    GET_NATIVE_PASSWORDS(26117, "type", "use_type"),
    ADD_NATIVE_PASSWORD(26118, "use_type", "password", "name", "relation_phone"),
    /** Replied once when enrolment starts, and again (another code) when the finger is taken. */
    ADD_NATIVE_FINGERPRINT(26119, "type", "use_type", "name", "relation_phone"),
    MODIFY_NATIVE_PASSWORD_INFO(26121, "id", "role", "type", "name", "relation_phone"),
    DEL_NATIVE_PASSWORD(26122, "id", "role", "type");

    private final int value;
    private final String[] keys;

    CommandSet(int value, String... keys) {
        this.value = value;
        this.keys = keys;
    }

    public int getCommandValue() {
        return value;
    }

    /** A task whose request holds the command and the arguments in the order of the keys. */
    public P2PTask getTask(Object... args) {
        JSONObject request = new JSONObject();
        try {
            request.put("command", value);
            for (int i = 0; i < keys.length && i < args.length; i++) {
                request.put(keys[i], args[i]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new P2PTask(value, request);
    }
}
