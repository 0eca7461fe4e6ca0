// Stand-in for the AnyChat SDK (not served): the local camera helper (no camera here).
package com.bairuitech.anychat;

import android.content.Context;

public class AnyChatCameraHelper {
    public void SetContext(Context context) {
    }

    public void setCameraDisplayOrientation() {
    }
}
