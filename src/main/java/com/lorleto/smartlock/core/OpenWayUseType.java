package com.lorleto.smartlock.core;

/**
 * What an open way is for: opening, or opening under duress, which also raises an alarm.
 */
public enum OpenWayUseType {
    OPEN(1), ALARM(2);

    private final int value;

    OpenWayUseType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An unknown value is OPEN. */
    public static OpenWayUseType getOpenWayUserType(int value) {
        return value == ALARM.value ? ALARM : OPEN;
    }
}
