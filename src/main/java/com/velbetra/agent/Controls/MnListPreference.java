/*
 * A ListPreference whose summary always shows the label of the chosen entry. setValue refreshes
 * the summary whenever the value is set, and closing the dialog with a positive result refreshes
 * it again before the base class handles the close.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MnListPreference extends ListPreference {
    public MnListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MnListPreference(Context context, String title) {
        super(context);
        setTitle(title);
    }

    @Override
    public final void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }

    @Override
    public final String getValue() {
        return super.getValue();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            setSummary(getEntry());
        }

        super.onDialogClosed(positiveResult);
    }
}
