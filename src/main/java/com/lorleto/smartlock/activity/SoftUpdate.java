/*
 * Shows the installed version name and, once the link service is bound, sends the installed
 * versionCode to the cloud. The reply becomes a VersionInfo. Levels 0 and 1 open an update dialog
 * whose OK starts UpdateApkService with the download URL; any other result shows a toast that this
 * is the newest version.
 */
package com.lorleto.smartlock.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.ToastUtil;
import com.lorleto.smartlock.bean.BeanFatory;
import com.lorleto.smartlock.bean.VersionInfo;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.service.UpdateApkService;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

/**
 * Shows the current version and runs the same update check as MainActivity.checkUpdate.
 */
public class SoftUpdate extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soft_update);
        setActionBarTitle(getString(R.string.soft_update));
        ((TextView) findViewById(R.id.version)).setText(String.format(getString(R.string.current_version), getPackageInfo().versionName));
    }

    /**
     * Runs here rather than in onCreate because commands go through the bound service.
     */
    @Override
    public void onServiceBind() {
        checkUpdate();
    }

    /**
     * Looks up this app's own package, which is installed while it runs. The checked exception is
     * therefore rethrown unchecked instead of handled.
     */
    private android.content.pm.PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkUpdate() {
        executorTask(OperationSet.Users.checkVersion(getPackageInfo().versionCode, new ResponseTask.ResponseCallbackIml() {
            @Override
            public boolean onSuccessed(final String obj) {
                // Parsing and the dialog are posted to the UI thread because this callback may run
                // on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty reply counts as no newer version.
                        final VersionInfo versionInfo = TextUtils.isEmpty(obj) ? null : BeanFatory.getVersion(obj);
                        // Level 0 is forced (declining closes this screen), 1 optional; anything
                        // else means there is no newer version.
                        if (versionInfo == null || (versionInfo.getLevel() != 0 && versionInfo.getLevel() != 1)) {
                            ToastUtil.showToast(SoftUpdate.this, R.string.newest_version);
                            return;
                        }
                        DialogUtils.showDialog(SoftUpdate.this, getString(R.string.update), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.dialogOk) {
                                    startService(new Intent(SoftUpdate.this, UpdateApkService.class).putExtra("DownloadUrl", versionInfo.getUrl()));
                                } else if (versionInfo.getLevel() == 0) {
                                    // Declining a level-0 update closes this screen; declining a
                                    // level-1 update does nothing further here.
                                    finish();
                                }
                            }
                        });
                    }
                });
                return true;
            }
        }));
    }
}
