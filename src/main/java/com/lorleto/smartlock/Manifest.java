/*
 * Exposes three custom permission names, each prefixed with the app package, as string constants.
 */
package com.lorleto.smartlock;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorleto.smartlock.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE = "com.lorleto.smartlock.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.lorleto.smartlock.permission.MIPUSH_RECEIVE";
    }
}
