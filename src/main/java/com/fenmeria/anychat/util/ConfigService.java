/*
 * Loads the video settings into a new ConfigEntity from the private "AnyChatConfig" preferences.
 * Each of the fifteen int keys has the same name as its field.
 */
package com.fenmeria.anychat.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the video settings; a setting never saved keeps its default.
 */
public class ConfigService {
    public static ConfigEntity LoadConfig(Context context) {
        ConfigEntity c = new ConfigEntity();
        // getInt throws ClassCastException if a key was saved as something other than an int.
        SharedPreferences sp = context.getSharedPreferences("AnyChatConfig", Context.MODE_PRIVATE);
        // Each default is read from the new entity's field before that field is overwritten. For
        // example, with no saved videoBitrate the value stays 150 * 1000 = 150000.
        c.configMode = sp.getInt("configMode", c.configMode);
        c.videoBitrate = sp.getInt("videoBitrate", c.videoBitrate);
        c.videoQuality = sp.getInt("videoQuality", c.videoQuality);
        c.videoFps = sp.getInt("videoFps", c.videoFps);
        c.resolution_width = sp.getInt("resolution_width", c.resolution_width);
        c.resolution_height = sp.getInt("resolution_height", c.resolution_height);
        c.videoPreset = sp.getInt("videoPreset", c.videoPreset);
        c.enableP2P = sp.getInt("enableP2P", c.enableP2P);
        c.videoOverlay = sp.getInt("videoOverlay", c.videoOverlay);
        c.enableAEC = sp.getInt("enableAEC", c.enableAEC);
        c.useHWCodec = sp.getInt("useHWCodec", c.useHWCodec);
        c.videorotatemode = sp.getInt("videorotatemode", c.videorotatemode);
        c.fixcolordeviation = sp.getInt("fixcolordeviation", c.fixcolordeviation);
        c.videoShowGPURender = sp.getInt("videoShowGPURender", c.videoShowGPURender);
        c.videoAutoRotation = sp.getInt("videoAutoRotation", c.videoAutoRotation);
        return c;
    }
}
