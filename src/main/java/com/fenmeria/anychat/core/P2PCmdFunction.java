/*
 * Each public method turns one lock command into a task and sends it. CommandSet builds the JSON
 * request from the arguments, the task gets this object's context, and AnyChatService sends it.
 * The caller gets back the task that execCommand returns and can attach a listener to it. Each
 * method passes its arguments in the same order as that command's keys, so changing a signature
 * means keeping that order.
 */
package com.fenmeria.anychat.core;

import android.content.Context;

import com.fenmeria.anychat.AnyChatService;
import com.fenmeria.anychat.task.P2PTask;

/**
 * The commands to the lock in the call; each shows a waiting dialog in the context until the reply.
 */
public class P2PCmdFunction {
    private Context context;
    private AnyChatService service;

    public P2PCmdFunction(Context context, AnyChatService service) {
        this.context = context;
        this.service = service;
    }

    /**
     * Arguments are paired with the command's keys by position. Any arguments past the key count
     * are dropped by getTask.
     */
    private P2PTask exec(CommandSet command, Object... args) {
        P2PTask task = command.getTask(args);
        task.setContext(context);
        return service.execCommand(task);
    }

    public P2PTask openDoor(int userId) {
        return exec(CommandSet.OPEN_DOOR, userId);
    }

    public P2PTask Ir_switch(int state) {
        return exec(CommandSet.IR_SWITCH, state);
    }

    public P2PTask getIr_switch_state() {
        return exec(CommandSet.GET_IRSWITCH_STATE);
    }

    /** The open ways of a type (OpenWay value) for a use (OpenWayUseType value). */
    public P2PTask getNativePasswords(int type, int useType) {
        return exec(CommandSet.GET_NATIVE_PASSWORDS, type, useType);
    }

    /**
     * The password is put into the request exactly as given. Callers must pass text that is
     * already encrypted.
     */
    public P2PTask addNativePassword(int useType, String encryptedPassword, String name, String relationPhone) {
        return exec(CommandSet.ADD_NATIVE_PASSWORD, useType, encryptedPassword, name, relationPhone);
    }

    public P2PTask addNativeFingerPrint(int type, int useType, String name, String relationPhone) {
        return exec(CommandSet.ADD_NATIVE_FINGERPRINT, type, useType, name, relationPhone);
    }

    public P2PTask modifyNativePasswordInfo(int id, int role, int type, String name, String relationPhone) {
        return exec(CommandSet.MODIFY_NATIVE_PASSWORD_INFO, id, role, type, name, relationPhone);
    }

    public P2PTask delNativePassword(int id, int role, int type) {
        return exec(CommandSet.DEL_NATIVE_PASSWORD, id, role, type);
    }
}
