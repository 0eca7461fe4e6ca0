// Stand-in for the AnyChat SDK (not served): the orientation sensor helper (no sensor here).
package com.bairuitech.anychat;

import android.content.Context;

public class AnyChatSensorHelper {
    public void InitSensor(Context context) {
    }
}
