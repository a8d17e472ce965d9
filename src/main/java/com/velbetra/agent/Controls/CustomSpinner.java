package com.velbetra.agent.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Base of ComboBox: a drop-down spinner over a SpinnerAdapter. A selection set from code is laid
 * out at once; the OnItemSelectedListener hears of it afterwards, from the message queue, and only
 * when the position changed. Choosing the row that is already selected calls nothing.
 */
public class CustomSpinner extends Spinner {

    public CustomSpinner(Context context) {
        super(context, null, android.R.attr.spinnerStyle, MODE_DROPDOWN);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DROPDOWN);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, MODE_DROPDOWN);
    }

    @Override
    public void setSelection(int position) {
        setSelection(position, false);
    }
}
