package com.fenmeria.anychat.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.fenmeria.anychat.iface.ICommandListener;

import org.json.JSONObject;

/**
 * One P2P command sent to the lock in the call; its reply carries the same command code.
 */
public class P2PTask {
    /** Error given to the listener when the lock did not answer in time (error_p2p_time_out). */
    public static final int ERROR_TIME_OUT = 10002;
    private JSONObject request;
    private int command;
    private TaskState state = TaskState.WAITING;
    private JSONObject response;
    private ICommandListener listener;
    private Context context;
    private Dialog dialog;

    public P2PTask(int command, JSONObject request) {
        this.command = command;
        this.request = request;
    }

    public JSONObject getRequest() {
        return request;
    }

    public int getTashCommand() {
        return command;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public JSONObject getResponse() {
        return response;
    }

    /** Takes the reply: its error decides SUCCESS or FAILED. */
    public void setResponse(JSONObject response) {
        this.response = response;
        state = response.optInt("error", -1) == 0 ? TaskState.SUCCESS : TaskState.FAILED;
    }

    public P2PTask setListener(ICommandListener listener) {
        this.listener = listener;
        return this;
    }

    /** The context the waiting dialog is shown in; none, no dialog. */
    public void setContext(Context context) {
        this.context = context;
    }

    public void showDialog() {
        if (context != null) {
            dialog = ProgressDialog.show(context, null, null, true, true);
        }
    }

    /** Closes the dialog and hands the result to the listener. */
    public void notifyUI() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (listener == null || state == TaskState.WAITING) {
            return;
        }
        if (state == TaskState.SUCCESS) {
            listener.onSuccess(response);
        } else if (state == TaskState.TIME_OUT) {
            listener.onFailed(ERROR_TIME_OUT, request);
        } else {
            listener.onFailed(response.optInt("error", -1), response);
        }
    }
}
