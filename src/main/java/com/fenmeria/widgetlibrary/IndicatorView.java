/*
 * Keeps a horizontal, centred row of round dots in step with a ViewPager. setViewPager registers
 * this view as the pager's page-change listener and builds one dot per adapter page.
 * onPageSelected then recolours every dot. Dots are rebuilt only in setViewPager, so call it again
 * after the page count changes.
 */
package com.fenmeria.widgetlibrary;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One dot per page of a ViewPager; the dot of the current page is lit.
 */
public class IndicatorView extends LinearLayout implements ViewPager.OnPageChangeListener {
    private static final int COLOR_ON = 0xFFFFFFFF;
    /**
     * White with alpha 0x66, which is 102 of 255 or about 40% opaque.
     */
    private static final int COLOR_OFF = 0x66FFFFFF;
    private ViewPager viewPager;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager, int current) {
        // When the pager changes, this listener is removed from the old one so it stops driving
        // the dots. The same pager is never registered twice.
        if (viewPager != pager) {
            if (viewPager != null) viewPager.removeOnPageChangeListener(this);
            viewPager = pager;
            pager.addOnPageChangeListener(this);
        }
        removeAllViews();
        // A pager without an adapter gets no dots.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        // 8dp in pixels, for example 16 px at density 2. The size/2 margins on each side leave one
        // dot's width between dots.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = size / 2;
            addView(new View(getContext()), lp);
        }
        // A current index outside 0 to count-1 leaves every dot unlit.
        onPageSelected(current);
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? COLOR_ON : COLOR_OFF);
            // Each dot gets a new drawable on every page change. The selected state is also set
            // for anything that styles on it.
            getChildAt(i).setBackgroundDrawable(dot);
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
