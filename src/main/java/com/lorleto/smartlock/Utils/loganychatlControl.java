package com.lorleto.smartlock.Utils;

public class loganychatlControl {
    private loganychat loganychat;
    private static loganychatlControl faceOpenglControl;

    /**
     * Created on first call without locking; later calls return that same instance.
     */
    public static loganychatlControl getControl() {
        if (faceOpenglControl == null) {
            faceOpenglControl = new loganychatlControl();
        }
        return faceOpenglControl;
    }

    /**
     * Null until setFaceOpenglPlay is called; each set replaces the previous one.
     */
    public loganychat getClientController() {
        return loganychat;
    }

    public void setFaceOpenglPlay(loganychat loganychat) {
        this.loganychat = loganychat;
    }
}
