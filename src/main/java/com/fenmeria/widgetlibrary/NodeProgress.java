/*
 * Draws a fixed four-step progress bar. onMeasure reserves height for the nodes and their labels,
 * setNode stores the last finished step and redraws, and onDraw lays the nodes out in equal
 * columns across the width. A node of 3 or more makes all four active.
 */
package com.fenmeria.widgetlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of four nodes joined by lines, one per setup step (0 to 3), with the step names from
 * android:entries under them. Nodes up to the current one are drawn in the active colour.
 */
public class NodeProgress extends View {

    private static final int NODE_COUNT = 4;
    private static final int ACTIVE_COLOR = 0xFF2FB3E8;
    private static final int IDLE_COLOR = 0xFFCCCCCC;

    private CharSequence[] names;
    /**
     * -1 leaves every node idle until setNode is called.
     */
    private int node = -1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NodeProgress(Context context) {
        this(context, null);
    }

    public NodeProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        // getTextArray returns null when android:entries is not set, and then no labels are drawn.
        names = a.getTextArray(0);
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        // 14sp, scaled by the user's font size setting.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Marks steps 0 to node as done. */
    public void setNode(int node) {
        this.node = node;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float radius = 10 * density;
        // Each node gets a quarter of the width and sits at its centre. For example, width 400
        // gives step 100 and centres 50, 150, 250 and 350.
        float step = (float) getWidth() / NODE_COUNT;
        float cy = radius + getPaddingTop();
        paint.setStrokeWidth(3 * density);
        for (int i = 0; i < NODE_COUNT; i++) {
            float cx = step * i + step / 2;
            paint.setColor(i <= node ? ACTIVE_COLOR : IDLE_COLOR);
            if (i > 0) {
                // The line runs from the previous circle's edge to this circle's edge. With step
                // 100 and radius 20, it goes from 70 to 130. It takes this node's colour, so a
                // line is active only when the node it leads into is.
                canvas.drawLine(cx - step + radius, cy, cx - radius, cy, paint);
            }
            canvas.drawCircle(cx, cy, radius, paint);
            if (names != null && i < names.length) {
                paint.setColor(i <= node ? ACTIVE_COLOR : Color.GRAY);
                // The label's baseline sits 1.5 text sizes below the bottom of the circle.
                canvas.drawText(names[i].toString(), cx, cy + radius + paint.getTextSize() * 1.5f, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 20dp holds the circle's diameter, and two text sizes leave room for the label. Padding
        // is added on top.
        int height = (int) (20 * getResources().getDisplayMetrics().density + paint.getTextSize() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
