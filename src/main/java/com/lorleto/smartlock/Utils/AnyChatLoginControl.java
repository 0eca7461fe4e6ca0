/*
 * Creates one shared holder lazily on the first getControl call. It keeps the single AnyChatLogin
 * callback that setClientController stores and getClientController hands back.
 */
package com.lorleto.smartlock.Utils;

public class AnyChatLoginControl {
    private AnyChatLogin anyChatLogin;
    private static AnyChatLoginControl control;

    public static AnyChatLoginControl getControl() {
        if (control == null) {
            control = new AnyChatLoginControl();
        }
        return control;
    }

    /**
     * Null until setClientController is called; each set replaces the previous one.
     */
    public AnyChatLogin getClientController() {
        return anyChatLogin;
    }

    public void setClientController(AnyChatLogin anyChatLogin) {
        this.anyChatLogin = anyChatLogin;
    }
}
