/*
 * Shows a picture scaled to fit the view and centred, then lets the user zoom it between the
 * fitted size and maxScale and pan it. Both work by editing one Matrix that is set as the image
 * matrix. A new picture or a new view size refits the picture and resets the zoom. Every touch
 * goes first to a ScaleGestureDetector, whose listener scales the matrix, while the touch handler
 * itself pans it. After each change fixTrans moves the matrix back so that the picture covers the
 * view on each axis where it is larger, and stays inside the view where it is smaller.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture is fitted into the view and can then be zoomed with two fingers (up to
 * the maximum zoom) and dragged with one. The picture is drawn through the image matrix.
 */
public class TouchImageView extends ImageView {

    /**
     * Touch modes: dragging stops once a pinch begins and restarts only with a new down.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for reading the matrix's translation.
     */
    private final float[] values = new float[9];
    private final PointF last = new PointF();
    private int mode = NONE;

    /**
     * 1 means that zooming out stops at the fitted size.
     */
    private float minScale = 1f;
    private float maxScale = 3f;
    /** Zoom relative to the fitted picture; 1 is the fitted size. */
    private float saveScale = 1f;

    /**
     * Last measured view size; fitImageToView only resets the matrix while either side is 0.
     */
    private int viewWidth, viewHeight;
    /** Size of the picture as fitted into the view, at zoom 1. */
    private float origWidth, origHeight;

    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
    }

    public void setMaxZoom(float maxZoom) {
        maxScale = maxZoom;
    }

    public float getCurrentZoom() {
        return saveScale;
    }

    /** Back to the fitted, centred picture. */
    public void resetZoom() {
        saveScale = 1f;
        fitImageToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The base constructor may call this before the fields are initialised.
        if (matrix == null)
            return;
        saveScale = 1f;
        fitImageToView();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        saveScale = 1f;
        fitImageToView();
    }

    /**
     * Whether a horizontal drag in the given direction (negative: towards the left edge of the
     * picture, positive: towards its right edge) still moves the zoomed picture. A pager asks this
     * before it takes the drag to turn the page.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        matrix.getValues(values);
        // For a picture wider than the view, fixTrans keeps the x translation between view width
        // minus picture width and 0, so its absolute value is how far the picture's left edge lies
        // beyond the view's.
        float x = Math.abs(values[Matrix.MTRANS_X]);
        float imageWidth = origWidth * saveScale;
        if (imageWidth <= viewWidth || direction == 0)
            return false;
        // Example: view 400, picture 1200 and translation -300 leave 300 pixels to the left and
        // 1200 - 700 = 500 to the right, so both directions return true. The half pixel absorbs
        // float rounding at the edges.
        if (direction < 0)
            return x > 0.5f;
        return x + viewWidth < imageWidth - 0.5f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // A size change, including the first measure, refits the picture and drops the zoom.
        if (w != viewWidth || h != viewHeight) {
            viewWidth = w;
            viewHeight = h;
            saveScale = 1f;
            fitImageToView();
        }
    }

    private void fitImageToView() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            matrix.reset();
            setImageMatrix(matrix);
            return;
        }
        int bmWidth = drawable.getIntrinsicWidth();
        int bmHeight = drawable.getIntrinsicHeight();
        // Fits the whole picture: a 400x800 view and a 1000x500 bitmap give scale 0.4 and a
        // 400x200 picture, moved 300 down to centre it.
        float scale = Math.min((float) viewWidth / bmWidth, (float) viewHeight / bmHeight);
        origWidth = scale * bmWidth;
        origHeight = scale * bmHeight;
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - origWidth) / 2f, (viewHeight - origHeight) / 2f);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so onScaleBegin can switch the mode before
        // the move below is handled.
        scaleDetector.onTouchEvent(event);
        PointF curr = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(curr);
                mode = DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // On an axis where the picture fits the view the drag does nothing; on the
                    // others the move is applied and fixTrans stops it at the picture's edges.
                    float dx = fixDragTrans(curr.x - last.x, viewWidth, origWidth * saveScale);
                    float dy = fixDragTrans(curr.y - last.y, viewHeight, origHeight * saveScale);
                    matrix.postTranslate(dx, dy);
                    fixTrans();
                    last.set(curr);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends dragging, so the finger left after a pinch does not pan
                // until a new gesture starts.
                mode = NONE;
                break;
        }
        setImageMatrix(matrix);
        invalidate();
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float origScale = saveScale;
            // Clamps the zoom and replaces the factor with the one that reaches the limit exactly:
            // at 2.8 with factor 1.2 and limit 3, the factor becomes 3 / 2.8, about 1.07.
            saveScale *= factor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                factor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                factor = minScale / origScale;
            }
            // While the picture is no larger than the view in some direction, it is scaled around
            // the view centre so it stays centred; once it is larger in both, it zooms around the
            // fingers.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(factor, factor, viewWidth / 2f, viewHeight / 2f);
            else
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTrans();
            return true;
        }
    }

    /** Keeps the picture inside the view: no empty border where the picture is larger. */
    private void fixTrans() {
        matrix.getValues(values);
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float fixX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixY = getFixTrans(transY, viewHeight, origHeight * saveScale);
        if (fixX != 0 || fixY != 0)
            matrix.postTranslate(fixX, fixY);
    }

    private static float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;
        // The allowed translation is 0 to view minus content where the content fits, and view
        // minus content to 0 where it is larger. The return is the shift back into that range:
        // view 400, content 1200 and translation 50 give -50, while content 200 and translation
        // -10 give 10.
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    private static float fixDragTrans(float delta, float viewSize, float contentSize) {
        return contentSize <= viewSize ? 0 : delta;
    }
}
