/*
 * Frames each subclass screen inside one shared layout with a title bar and right button that stay
 * hidden until used, and owns a ToLinkActivityIml bound to the link service for the activity's
 * life. Binding starts in onCreate and ends in onDestroy. When the helper reports the link is up,
 * onLinkService calls onServiceBind, the hook subclasses override to send their first commands.
 * Commands reach the helper through executorTask or executorTaskNoDialog, and the toast helpers
 * post to the UI thread so response callbacks can call them from any thread.
 */
package com.lorleto.smartlock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.ToastUtil;
import com.lorleto.smartlock.activity.proxy.IToLinkActivity;
import com.lorleto.smartlock.activity.proxy.ToLinkActivityIml;
import com.lorleto.smartlock.task.CmdTask;

/**
 * Base of the plain screens: binds the link service (onServiceBind once it is ready) and puts a
 * title bar above the screen's layout, shown once a title is set.
 */
public class BaseActivity extends Activity implements IToLinkActivity, ToLinkActivityIml.LinkServiceListener {
    /**
     * One helper per activity; it holds the binding that onDestroy releases.
     */
    private ToLinkActivityIml toLinkActivityIml = new ToLinkActivityIml();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and the subclass's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The listener is set before binding so the helper already has it when the link comes up.
        toLinkActivityIml.setListener(this);
        toLinkActivityIml.bindService(this);
    }

    @Override
    protected void onDestroy() {
        toLinkActivityIml.unbindService();
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each subclass layout is inflated into baseContent of the shared frame, so the title bar,
        // back button and right button ids exist on every screen.
        super.setContentView(R.layout.activity_base);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.baseContent));
        findViewById(R.id.actionBarBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onLinkService() {
        onServiceBind();
    }

    /**
     * Called once the link service is bound.
     */
    public void onServiceBind() {
    }

    @Override
    public void executorTask(CmdTask task) {
        toLinkActivityIml.executorTask(task);
    }

    public void executorTaskNoDialog(CmdTask task) {
        toLinkActivityIml.executorTaskNoDialog(task);
    }

    public void startActivityByAnim(Class<?> cls) {
        startActivityByAnim(new Intent(this, cls));
    }

    public void startActivityByAnim(Intent intent) {
        startActivity(intent);
        // The transition override applies to the start just made, so it must follow startActivity.
        overridePendingTransition(R.anim.slide_animation_entr_in, R.anim.slide_animation_entr_out);
    }

    public void startActivityForResultByAnim(Class<?> cls, int requestCode) {
        startActivityForResult(new Intent(this, cls), requestCode);
        overridePendingTransition(R.anim.slide_animation_entr_in, R.anim.slide_animation_entr_out);
    }

    public void setActionBarTitle(String title) {
        // The bar stays hidden until a title is set.
        findViewById(R.id.actionBar).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.actionBarTitle)).setText(title);
    }

    public void setRightBtn(int textRes, View.OnClickListener listener) {
        TextView btn = (TextView) findViewById(R.id.nextBtn);
        btn.setText(textRes);
        btn.setOnClickListener(listener);
        btn.setVisibility(View.VISIBLE);
    }

    public void showToast(final int res) {
        // Posted to the UI thread because task callbacks that may run on another thread call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(BaseActivity.this, res);
            }
        });
    }

    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(BaseActivity.this, text);
            }
        });
    }

    public void showToastSuccessOperation() {
        showToast(R.string.successed_operation);
    }
}
