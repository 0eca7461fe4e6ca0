// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which is not
// served by any registry: the menu view lies behind the content; showMenu slides the content aside,
// showContent (or a tap on the slid content) brings it back. No dragging, shadow or fading is drawn.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private View menu;
    private View content;
    private int behindOffset;
    private boolean menuShowing;
    private CanvasTransformer transformer;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMenu(View v) {
        if (menu != null) removeView(menu);
        menu = v;
        addView(v, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        v.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
    }

    public void setContent(View v) {
        if (content != null) removeView(content);
        content = v;
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showMenu() {
        setShowing(true);
    }

    public void showContent() {
        setShowing(false);
    }

    private void setShowing(boolean showing) {
        menuShowing = showing;
        if (menu != null) {
            menu.setVisibility(showing ? VISIBLE : INVISIBLE);
            // The menu keeps behindOffset pixels of the content in sight.
            ((MarginLayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
            menu.requestLayout();
        }
        if (content != null) {
            content.setTranslationX(showing ? Math.max(getWidth() - behindOffset, 0) : 0);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (menuShowing && content != null) content.setTranslationX(Math.max(w - behindOffset, 0));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the menu shows, a touch on the content that is still in sight closes it.
        return menuShowing && content != null && ev.getX() >= content.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (menuShowing && ev.getAction() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return menuShowing || super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (transformer != null) transformer.transformCanvas(canvas, menuShowing ? 1 : 0);
        super.dispatchDraw(canvas);
    }

    public void setTouchModeAbove(int mode) {
        // Dragging is not simulated: the menu opens through showMenu only.
    }

    public void setShadowWidth(int width) {
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
    }

    public void setFadeDegree(float degree) {
    }

    public void setBehindCanvasTransformer(CanvasTransformer t) {
        transformer = t;
    }
}
