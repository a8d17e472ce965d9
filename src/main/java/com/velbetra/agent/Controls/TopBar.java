/*
 * Horizontally scrollable bar holding a row of text and image buttons in one horizontal
 * LinearLayout. The layout is hidden until the first button is added and hidden again after the
 * last is removed. A disabled filler button sits after all the buttons. On each measure pass the
 * buttons are measured at natural width, then laid out in one of three modes chosen by two flags:
 * natural widths, spare width spread across the buttons, or spare width given to the filler.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velbetra.agent.forms.R;

import java.util.ArrayList;

public class TopBar extends HorizontalScrollView {

    /**
     * Both flags default to true, so a new bar stretches its buttons to fill the available width.
     */
    private boolean bFillEmptySpace = true;
    private boolean bFitToScreen    = true;

    private int buttonWMargin;
    private int buttonHMargin;
    private int buttonWPadding;
    private int buttonHPadding;

    /**
     * Every button created here receives this same params instance, so changing it changes the
     * layout of all buttons.
     */
    private LinearLayout.LayoutParams visibleButtonPars;
    private LinearLayout.LayoutParams visibleImageButtonPars;
    private LinearLayout.LayoutParams invisibleButtonPars;
    LinearLayout.LayoutParams barLayoutParams;

    private LinearLayout contentLayout;

    private ArrayList<View> buttons;
    private Button emptyButton;

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skips setup in the layout editor preview; onMeasure checks the same flag because the
        // fields stay null there.
        if (isInEditMode()) return;

        buttonWMargin = Common.CmnUtil.convertDPtoPX(2, getResources());
        buttonHMargin = Common.CmnUtil.convertDPtoPX(2, getResources());
        buttonWPadding = Common.CmnUtil.convertDPtoPX(6, getResources());
        buttonHPadding = Common.CmnUtil.convertDPtoPX(4, getResources());

        visibleButtonPars = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        visibleButtonPars.setMargins(0, 0, buttonWMargin, 0);

        visibleImageButtonPars = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        visibleImageButtonPars.setMargins(0, 0, buttonWMargin, 0);

        invisibleButtonPars = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        invisibleButtonPars.setMargins(0, 0, 0, 0);

        barLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(barLayoutParams);
        setHorizontalFadingEdgeEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        contentLayout = new LinearLayout(context);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setPadding(0, buttonHMargin, 0, buttonHMargin);
        contentLayout.setBackgroundResource(R.color.button_dark_blue_background_common);
        contentLayout.setVisibility(View.GONE);

        addView(contentLayout);

        buttons = new ArrayList<View>();

        // The filler is built like a normal button but never enters the buttons list, so it is
        // left out of counts, width measuring and removal.
        emptyButton = CreateButton(CmnUtil.EmptyString, null);
        emptyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_dark_background_common));
        SetEmptyButtonVisible(false);

        // Added before any button, and buttons are inserted at indices no greater than the list
        // size, so the filler always stays last.
        contentLayout.addView(emptyButton);
    }

    public TopBar(Context context) {
        this(context, null);
    }

    /**
     * Stores gravity in the bar's own params and also in whatever params the parent assigned, when
     * those are LinearLayout or FrameLayout params.
     */
    public void setGravity(int gravity) {
        barLayoutParams.gravity = gravity;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) lp).gravity = gravity;
        else if (lp instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) lp).gravity = gravity;
    }

    public void  setFillEmptySpaceMode(boolean fillEmptySpace) {
        setLayoutMode(fillEmptySpace, bFitToScreen);
    }

    public void  setFitToScreenMode(boolean fitToScreen) {
        setLayoutMode(bFillEmptySpace, fitToScreen);
    }

    /**
     * Requests a layout so the next onMeasure applies the new mode.
     */
    private void  setLayoutMode(boolean fillEmptySpace, boolean fitToScreen) {
        bFillEmptySpace = fillEmptySpace;
        bFitToScreen = fitToScreen;
        contentLayout.requestLayout();
    }

    public boolean getFillEmptySpaceMode() {
        return bFillEmptySpace;
    }

    public boolean getFitToScreenMode() {
        return bFitToScreen;
    }

    public int getButtonsCount() {
        return buttons.size();
    }

    public View addButton(String text, View.OnClickListener clickListener) {
        return addButton(buttons.size(), text, clickListener);
    }

    /**
     * Out-of-range indices are clamped, e.g. index 10 with three buttons inserts at 3. The same
     * index is used for the list and the layout, so their orders match.
     */
    public View addButton(int index, String text, View.OnClickListener clickListener) {
        int btnCount = buttons.size();
        if (index < 0) index = 0;
        if (index > btnCount) index = btnCount;

        Button btn = CreateButton(text, clickListener);
        buttons.add(index, btn);
        contentLayout.addView(btn, index);
        if (contentLayout.getVisibility() != View.VISIBLE)
            contentLayout.setVisibility(View.VISIBLE);

        return btn;
    }

    public View addImageButton(Drawable image, View.OnClickListener clickListener) {
        return addImageButton(buttons.size(), image, clickListener);
    }

    public View addImageButton(int index, Drawable image, View.OnClickListener clickListener) {
        int btnCount = buttons.size();
        if (index < 0) index = 0;
        if (index > btnCount) index = btnCount;

        ImageButton btn = CreateImageButton(image, clickListener);
        buttons.add(index, btn);
        contentLayout.addView(btn, index);
        if (contentLayout.getVisibility() != View.VISIBLE)
            contentLayout.setVisibility(View.VISIBLE);

        return btn;
    }

    private Button CreateButton(String text, View.OnClickListener clickListener) {
        Drawable btnDrawable = getResources().getDrawable(R.drawable.button_dark_background_common);
        Button btn = new Button(contentLayout.getContext());
        btn.setText(text);
        btn.setTextColor(getResources().getColor(R.color.text_on_dark_blue_background_color));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.topbar_text_size));
        btn.setLayoutParams(visibleButtonPars);
        btn.setBackgroundDrawable(btnDrawable);
        btn.setPadding(buttonWPadding, buttonHPadding, buttonWPadding, buttonHPadding);
        btn.setGravity(Gravity.CENTER);
        if (clickListener != null)
            btn.setOnClickListener(clickListener);

        return btn;
    }

    private ImageButton CreateImageButton(Drawable image, View.OnClickListener clickListener) {
        Drawable btnDrawable = getResources().getDrawable(R.drawable.button_dark_background_common);
        ImageButton btn = new ImageButton(contentLayout.getContext());
        btn.setImageDrawable(image);
        btn.setLayoutParams(visibleButtonPars);
        btn.setBackgroundDrawable(btnDrawable);
        btn.setPadding(buttonWPadding, buttonHPadding, buttonWPadding, buttonHPadding);
        btn.setScaleType(ImageView.ScaleType.CENTER);
        if (clickListener != null)
            btn.setOnClickListener(clickListener);

        return btn;
    }


    /**
     * Always returns true, even for a view that was not in the bar. Removing the last button hides
     * the filler and the whole layout.
     */
    public boolean removeButton(View button) {

        contentLayout.removeView(button);
        buttons.remove(button);
        if (buttons.size() == 0) {
            SetEmptyButtonVisible(false);
            contentLayout.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Falls back to default measuring in edit mode and when there are no buttons.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (buttons.size() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int  totalWidth = 0;
        int  maxWidth   = MeasureSpec.getSize(widthMeasureSpec);
        int[] arrButtonWidth = new int[buttons.size()];

        for (int i = 0; i < buttons.size(); i++) {
            View btn = buttons.get(i);
            // Clears the minimum width set by the previous pass, so a stretched button is measured
            // at its natural width and not its old stretched one.
            btn.setMinimumWidth(0);
            btn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            arrButtonWidth[i] = btn.getMeasuredWidth();
            totalWidth += arrButtonWidth[i];
            // Each button's share includes its right margin, matching the margin in its layout
            // params.
            totalWidth += buttonWMargin;
        }

        // No fill: natural widths and no filler. Fill and fit: spare width spread over the
        // buttons. Fill without fit: spare width given to the filler.
        if (!bFillEmptySpace) {
            SetEmptyButtonVisible(false);
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setMinimumWidth(arrButtonWidth[i]);
            }
        }
        else {
            if (bFitToScreen) {
                SetEmptyButtonVisible(false);
                FitToScreen(totalWidth, maxWidth, arrButtonWidth);
            }
            else {
                FillEmptySpace(totalWidth, maxWidth, arrButtonWidth);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Spreads the spare width by cumulative rounding so the extras add up exactly. With maxWidth
     * 100, totalWidth 90 and three buttons, the share is 3.33. The extras are round(3.33-0)=3,
     * round(6.67-3)=4 and round(10-7)=3, totalling 10. The last button absorbs any rounding drift
     * that remains.
     */
    private void FitToScreen(int totalWidth, int maxWidth, int[] arrButtonWidth) {
        int delta = maxWidth - totalWidth;

        if (delta > 0) {
            int    iExtWidth;
            double dExtWidth = (double) delta / buttons.size();
            int compensatedWidth = 0;

            for (int i = 0; i < buttons.size(); i++) {
                View btn = buttons.get(i);

                iExtWidth = (int) Math.round((i + 1) * dExtWidth - compensatedWidth);
                if (i == buttons.size() - 1 && totalWidth + iExtWidth != maxWidth)
                    iExtWidth += maxWidth - totalWidth - iExtWidth;

                compensatedWidth += iExtWidth;
                totalWidth += iExtWidth;
                btn.setMinimumWidth(arrButtonWidth[i] + iExtWidth);

                if (btn instanceof Button)
                    ((Button) btn).setGravity(Gravity.CENTER);

            }
        } else {
            // When the buttons already fill or overflow the width, each keeps its natural width
            // and the bar scrolls.
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setMinimumWidth(arrButtonWidth[i]);
                if (buttons.get(i) instanceof Button)
                    ((Button) buttons.get(i)).setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Sizes the filler to exactly the leftover width, or hides it when nothing is left; the
     * buttons themselves keep their natural widths.
     */
    private void FillEmptySpace(int totalWidth, int maxWidth, int[] arrButtonWidth) {
        int delta = maxWidth - totalWidth;

        if (delta > 0) {
            emptyButton.setWidth(delta);
            SetEmptyButtonVisible(true);
        }
        else
        {
            SetEmptyButtonVisible(false);
        }

        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setMinimumWidth(arrButtonWidth[i]);
        }
    }

    /**
     * Only touches the filler when its visibility actually changes. It always uses zero-margin
     * params and stays disabled, so it never responds to taps.
     */
    private void SetEmptyButtonVisible(boolean bVisible) {
        if (bVisible) {
            if (emptyButton.getVisibility() != View.VISIBLE) {
                emptyButton.setLayoutParams(invisibleButtonPars);
                emptyButton.setVisibility(View.VISIBLE);
                emptyButton.setEnabled(false);
            }
        }
        else {
            if (emptyButton.getVisibility() != View.GONE) {
                emptyButton.setLayoutParams(invisibleButtonPars);
                emptyButton.setVisibility(View.GONE);
                emptyButton.setEnabled(false);
            }
        }
    }
}
