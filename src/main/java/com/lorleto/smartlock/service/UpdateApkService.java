/*
 * Runs on the IntentService's worker thread. It streams the file at the given URL into update.apk
 * and then opens the system package installer on it. A failed download is logged, and then nothing
 * is opened.
 */
package com.lorleto.smartlock.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the apk named by the "DownloadUrl" extra to app storage and hands it to the installer.
 */
public class UpdateApkService extends IntentService {
    private static final String TAG = UpdateApkService.class.getSimpleName();

    public UpdateApkService() {
        super("UpdateApkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File dir = getExternalFilesDir(null);
        // External app storage is used first; when it is unavailable, getExternalFilesDir returns
        // null and internal storage is used instead. Each run overwrites the same file.
        File apk = new File(dir != null ? dir : getFilesDir(), "update.apk");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(intent.getStringExtra("DownloadUrl")).openConnection();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(apk);
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            conn.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "download failed", e);
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK is required to start an activity from a service context.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }
}
