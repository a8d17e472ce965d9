/*
 * Draws a text caption in place of the image when the view has no drawable. caption() returns the
 * content description only in that case, onMeasure sizes the view to that text plus padding, and
 * onDraw paints it in white at the left padding. With a drawable set, both overrides keep plain
 * ImageView behaviour.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Image of an action-bar link (layout action_bar_item_layout). A link without an image gets its
 * text as the content description (FormElementActionBarLink), which this view then shows in place
 * of the image.
 */
public class CaptionImageView extends ImageView {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CaptionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        // 14sp converted to pixels with the display's density and font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    private String caption() {
        CharSequence text = getDrawable() == null ? getContentDescription() : null;
        return text == null ? "" : text.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        String text = caption();
        if (!text.isEmpty()) {
            int width = (int) textPaint.measureText(text) + getPaddingLeft() + getPaddingRight();
            // One line of font spacing plus vertical padding; resolveSize then honours an exact or
            // at-most size from the parent.
            int height = (int) (textPaint.getFontSpacing() + getPaddingTop() + getPaddingBottom());
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = caption();
        // The ascent is negative, so (height - ascent - descent) / 2 places the baseline where the
        // text's ascent-to-descent box is centred vertically.
        if (!text.isEmpty())
            canvas.drawText(text, getPaddingLeft(), (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}
