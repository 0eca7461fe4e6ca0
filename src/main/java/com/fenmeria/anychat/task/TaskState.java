/*
 * A P2PTask starts in WAITING; its reply or a timeout ends it.
 */
package com.fenmeria.anychat.task;

public enum TaskState {
    WAITING, SUCCESS, FAILED, TIME_OUT
}
