package com.lorleto.smartlock.core;

/**
 * How the lock is opened by one of its own open ways.
 */
public enum OpenWay {
    PASSWORD(1), FINGERPRINT(2);

    private final int value;

    OpenWay(int value) {
        this.value = value;
    }

    public int typeValue() {
        return value;
    }

    /** An unknown value is a password. */
    public static OpenWay getType(int value) {
        return value == FINGERPRINT.value ? FINGERPRINT : PASSWORD;
    }
}
