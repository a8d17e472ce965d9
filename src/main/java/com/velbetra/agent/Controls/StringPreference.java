package com.velbetra.agent.Controls;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * String preference of the settings screens. The value is edited in the EditTextPreference dialog
 * and is also shown as the summary. The screens copy it to and from Parameters themselves.
 */
public class StringPreference extends EditTextPreference {

    public StringPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StringPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StringPreference(Context context) {
        super(context);
    }

    public void setValue(String value) {
        setText(value);
    }

    public String getValue() {
        return getText();
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        setSummary(text);
    }
}
