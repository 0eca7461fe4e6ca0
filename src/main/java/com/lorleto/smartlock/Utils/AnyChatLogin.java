package com.lorleto.smartlock.Utils;

/**
 * Single callback stored in AnyChatLoginControl and returned by getClientController.
 */
public interface AnyChatLogin {
    void reloginAnyChat();
}
