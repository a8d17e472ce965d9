/*
 * A RelativeLayout that adds no behaviour of its own; its three constructors pass straight to the
 * base class, so it can be created in code or inflated from XML with or without a style.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MapHoldingRelativeLayout extends RelativeLayout {
    public MapHoldingRelativeLayout(Context context) {
        super(context);
    }

    public MapHoldingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapHoldingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
