/*
 * Shows the about screen: its title, and the installed version name formatted into
 * current_version.
 */
package com.lorleto.smartlock.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lorleto.smartlock.R;

public class AboutUs extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setActionBarTitle(getString(R.string.about_us));
        try {
            // Looks up this app's own package. If the lookup fails anyway, the version text stays
            // as the layout set it.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(String.format(getString(R.string.current_version), versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
