package com.fenmeria.anychat.iface;

import org.json.JSONObject;

/**
 * Takes the lock's reply to a P2P command: error 0 is a success, any other error a failure.
 */
public interface ICommandListener {
    void onSuccess(JSONObject result);

    void onFailed(int error, JSONObject result);
}
