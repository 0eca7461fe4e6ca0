/*
 * A static help screen: its layout under the shared title bar, titled with the help-center string;
 * it sends no commands.
 */
package com.lorleto.smartlock.activity;

import android.os.Bundle;

import com.lorleto.smartlock.R;

public class HelpCenter extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        setActionBarTitle(getString(R.string.help_center));
    }
}
