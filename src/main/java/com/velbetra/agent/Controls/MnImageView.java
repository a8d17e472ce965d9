package com.velbetra.agent.Controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable page of the photo pager (PreviewPrintPhotoSwipeActivity). MnViewPager asks it through
 * canScrollHorizontallyFroyo whether a horizontal drag pans the zoomed photo or turns the page.
 */
public class MnImageView extends TouchImageView {

    public MnImageView(Context context) {
        super(context);
    }

    public MnImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
