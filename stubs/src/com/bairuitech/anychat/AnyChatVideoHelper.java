// Stand-in for the AnyChat SDK (not served): shows a user's video on a bound surface.
package com.bairuitech.anychat;

import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class AnyChatVideoHelper {
    /** Remote video frames shown so far; the app reads and resets it. */
    public static int indexs = 0;
    private final List<SurfaceHolder> holders = new ArrayList<SurfaceHolder>();
    private final AnyChatCoreSDK sdk;

    AnyChatVideoHelper(AnyChatCoreSDK sdk) {
        this.sdk = sdk;
    }

    public int bindVideo(SurfaceHolder holder) {
        holders.add(holder);
        return holders.size() - 1;
    }

    public void SetVideoUser(int index, int userId) {
        sdk.showVideo(userId);
    }
}
