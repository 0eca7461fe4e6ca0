/*
 * Shows a dialog anchored to the bottom of the screen, with a transparent background and a custom
 * window animation, and can attach one click listener to every direct child of its content.
 * show(isRotate, width) first sets up the window, then shows the dialog, then sets its width. Each
 * content-view setter records the root view that setAllItemClick later walks.
 */
package com.lorleto.smartlock;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class AnimationDialog extends Dialog {
    private View currentView;

    public AnimationDialog(Context ctx) {
        super(ctx, R.style.NobackDialog);
    }

    public void show(boolean isRotate) {
        // -1 tells the two-argument show to use the full display width.
        show(isRotate, -1);
    }

    public void show(boolean isRotate, int width) {
        windowDeploy();
        setCanceledOnTouchOutside(true);
        // The width is applied after show() on the attributes of the window that is now showing.
        show();
        WindowManager windowManager = getWindow().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // For example, 600 gives a 600 px wide dialog, while -1 uses display.getWidth().
        lp.width = width == -1 ? display.getWidth() : width;
        getWindow().setAttributes(lp);
    }

    public void windowDeploy() {
        Window window = getWindow();
        window.setWindowAnimations(R.style.dialogWindowAnim);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.currentView = view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.currentView = view;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Routing through setContentView(View) records currentView; inflating with a null parent
        // drops the root's layout params from the XML.
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, null));
    }

    public void setAllItemClick(View.OnClickListener l) {
        if (this.currentView == null) {
            return;
        }
        // The cast fails if the root is not a ViewGroup, and only direct children get the
        // listener, not nested views.
        ViewGroup vg = (ViewGroup) this.currentView;
        for (int i = 0; i < vg.getChildCount(); i++) {
            vg.getChildAt(i).setOnClickListener(l);
        }
    }
}
