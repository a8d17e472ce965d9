/*
 * Paints the view as a filled right triangle covering the half of its rect above the diagonal from
 * top-left to bottom-right, in the colour that CmnUtil.getBackgroundColor reports for the view.
 * Because draw is overridden without calling super.draw, this triangle replaces the view's normal
 * background and content drawing.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CornerTriangleView extends View {

    /**
     * Read again on every draw.
     */
    int backColor;

    public CornerTriangleView(Context context) {
        super(context);
    }

    public CornerTriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CornerTriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        //get view's rect;

        canvas.save();
        Rect rect = new Rect();
        getDrawingRect(rect);

        backColor = CmnUtil.getBackgroundColor(this);

        Paint paint = new Paint();

        paint.setColor(backColor);
        paint.setStyle(Paint.Style.FILL);

        // triangle in the top right corner
        Path wallpath = new Path();
        // The vertices are top-left, bottom-right, top-right and back to top-left, so the fill
        // covers the top-right corner.
        wallpath.moveTo(rect.left, rect.top);
        wallpath.lineTo(rect.right, rect.bottom);
        wallpath.lineTo(rect.right, rect.top);
        wallpath.lineTo(rect.left, rect.top);
        wallpath.setLastPoint(rect.left, rect.top);

        canvas.drawPath(wallpath, paint);

        canvas.restore();
    }
}
