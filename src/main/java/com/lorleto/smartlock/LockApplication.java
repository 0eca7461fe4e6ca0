/*
 * Application entry point that keeps itself in a static field, installs the crash handler and
 * configures the global ImageLoader. onCreate does these steps in order, so the handler is already
 * in place when image-loader setup runs.
 */
package com.lorleto.smartlock;

import android.support.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class LockApplication extends MultiDexApplication {
    public static LockApplication instance;

    public static LockApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        // Installed before the other setup, so a crash there is logged and written to the file.
        CrashHandler.getInstanceMyCrashHandler().init(this);
        initImageLoad();
        initDateModel();
    }

    private void initImageLoad() {
        // Uses 3 loader threads, a 4194304-byte (4 MiB) memory cache, 10 s connect and 30 s read
        // timeouts for downloads, and debug logging.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3).threadPriority(3).memoryCacheSize(4194304).imageDownloader(new BaseImageDownloader(this, 10000, 30000)).writeDebugLogs().build();
        new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new FadeInBitmapDisplayer(100)).considerExifParams(true).displayer(new FadeInBitmapDisplayer(100)).displayer(new RoundedBitmapDisplayer(1)).build();
        ImageLoader.getInstance().init(config);
    }

    private void initDateModel() {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
