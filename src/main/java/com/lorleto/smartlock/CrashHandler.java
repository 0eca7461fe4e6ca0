/*
 * Installs a singleton as the default uncaught-exception handler. init stores the context and the
 * previous default handler, then installs itself. On a crash, the stack trace is turned into a
 * string, logged, and appended with a timestamp header to a log file on external storage. The
 * exception is then passed to the previous handler. Because handleException always returns true,
 * that hand-off happens inside handleException and not in the fallback in uncaughtException.
 */
package com.lorleto.smartlock;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler crashHandler = new CrashHandler();
    private final String TAG = CrashHandler.class.getSimpleName();
    private Context context;
    Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstanceMyCrashHandler() {
        return crashHandler;
    }

    public void init(Context context) {
        this.context = context;
        // The previous handler has to be read before setDefaultUncaughtExceptionHandler, otherwise
        // this would read back itself.
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("捕获异常：：", " uncaughtException");
        // The fallback runs only if handleException returns false.
        if (!handleException(thread, ex) && this.defaultExceptionHandler != null) {
            this.defaultExceptionHandler.uncaughtException(thread, ex);
        }
    }

    private boolean handleException(Thread thread, Throwable ex) {
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        String errorresult = writer.toString();
        Log.e("捕获异常：：", errorresult);
        saveLogs(errorresult);
        // This hands the crash to the handler that was the default before init.
        this.defaultExceptionHandler.uncaughtException(thread, ex);
        return true;
    }

    private String getDate() {
        Date date = new Date();
        // The pattern gives year, month and day, each followed by a Chinese unit character, then a
        // 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        String d = sdf.format(date);
        return d;
    }

    public void saveLogs(String errorText) {
        // Writes LockAPP.log in a com.lorleto.smartlock folder on external storage, which needs
        // storage write permission.
        File mDirectory = new File(Environment.getExternalStorageDirectory() + "/com.lorleto.smartlock/");
        StringBuffer mStringBuffer = new StringBuffer();
        mStringBuffer.append("\r\n\r\n----时间：" + getDate() + "的日志-----\r\n\r\n");
        mStringBuffer.append(errorText);
        try {
            String mFileName = "LockAPP.log";
            // mkdir creates a single directory level, and the empty file is created only when that
            // directory was missing; if the directory exists without the file, RandomAccessFile in
            // "rw" mode creates the file anyway.
            if (!mDirectory.exists()) {
                mDirectory.mkdir();
                FileOutputStream mFileOutputStream = new FileOutputStream(mDirectory + "/" + mFileName);
                mFileOutputStream.close();
            }
            try {
                RandomAccessFile randomFile = new RandomAccessFile(mDirectory + "/" + mFileName, "rw");
                long fileLength = randomFile.length();
                // Seeking to the current length makes each write append after earlier crash
                // entries.
                randomFile.seek(fileLength);
                randomFile.write(mStringBuffer.toString().getBytes());
                randomFile.close();
            } catch (IOException e) {
                // Write failures are only logged here; the outer catches handle a failure to
                // create the empty file.
                Log.e(this.TAG, "saveLogs文件写入失败--------");
            }
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
    }
}
