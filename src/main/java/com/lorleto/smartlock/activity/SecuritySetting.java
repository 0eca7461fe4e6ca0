package com.lorleto.smartlock.activity;

import android.os.Bundle;

import com.lorleto.smartlock.core.OpenWayUseType;

/**
 * The lock's alarm-use passwords and fingerprints (opening under duress raises an alarm), managed
 * like OpenManager's.
 */
public class SecuritySetting extends OpenManager {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useType = OpenWayUseType.ALARM;
        super.onCreate(savedInstanceState);
    }
}
