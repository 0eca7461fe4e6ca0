package com.lorleto.smartlock.Utils;

/**
 * Single callback stored in loganychatlControl and returned by getClientController.
 */
public interface loganychat {
    void initanychat();
}
