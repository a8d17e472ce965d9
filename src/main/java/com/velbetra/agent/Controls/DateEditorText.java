/*
 * A read-only text field that shows a date and, when tapped, opens a dialog with a date picker and
 * an optional no-date checkbox. The dialog is built once during construction. innerEdit loads the
 * current value into the dialog, and the save button writes the picker's date, or null, back
 * through setValue, which also refreshes the visible text. isNullValue is shared by the checkbox
 * listener and the field, so it changes live while the dialog is open, and cancelling restores the
 * copy taken when the dialog opened.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velbetra.agent.forms.R;

import java.util.Date;

public class DateEditorText extends EditText implements View.OnClickListener {
    private Date _value;
    private boolean bAllowNull = false;
    private DatePicker curValueView;
    private boolean isNullValue;
    private CheckBox chkIsNullDate;
    private boolean isNullValueOnOpen;

    public DateEditorText(Context context) {
        super(context);
        // Keyboard input and focus are switched off so that the dialog is the only way to change
        // the value; setOnClickListener below makes the view clickable again, so taps still reach
        // onClick.
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setKeyListener(null);
        setOnClickListener(this);
    }

    public Date getValue() {
        // A stored date is hidden while the null flag is set.
        return isNullValue ? null : _value;
    }

    public void setValue(Date value) {
        _value = value;
        // The null flag can be true only when null is allowed; when null is not allowed, a null
        // value shows today's date as text while _value itself stays null.
        isNullValue = bAllowNull && (value == null);
        setText(CmnUtil.ValueToVisibleString(getContext(), value == null && !isNullValue ? CmnUtil.getToday() : value));
    }

    @Override
    public void onClick(View view) {
        innerEdit();
    }

    // The dialog is built while the control is constructed
    private AlertDialog dialog = createDialog();

    protected AlertDialog createDialog() {
        if (dialog != null)
            return dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LinearLayout dumb = new LinearLayout(getContext());
        LinearLayout.LayoutParams dumbParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dumb.setLayoutParams(dumbParams);

        View dialogLayout = LayoutInflater.from(getContext())
                .inflate(R.layout.date_edit_dialog, dumb, false);
        builder.setView(dialogLayout);


        builder.setPositiveButton(MnGlobals.str("save"), null);
        builder.setNegativeButton(MnGlobals.str("cancel"), null);

        curValueView = (DatePicker) dialogLayout.findViewById(R.id.editDate_value);
        chkIsNullDate = (CheckBox) dialogLayout.findViewById(R.id.isNullDate);
        chkIsNullDate.setText(MnGlobals.str("dbr_DateEditNullLabel"));

        chkIsNullDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Ticking the box marks the value as null only when null is allowed, and
                // updateControlsState then disables the picker.
                isNullValue = bAllowNull && isChecked;
                updateControlsState();
            }
        });

        dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Back, an outside tap and the cancel button all end here, undoing any checkbox
                // change made since innerEdit.
                isNullValue = isNullValueOnOpen;
            }
        });
        return dialog;
    }

    public void setAllowNull(boolean bAllowNull) {
        this.bAllowNull = bAllowNull;
        // Relies on the checkbox already existing, which holds because the dialog is built during
        // construction.
        chkIsNullDate.setVisibility(this.bAllowNull ? View.VISIBLE : View.GONE);
    }

    protected void innerEdit() {
        if (curValueView != null) {
            if (!isNullValue && _value != null) {
                // java.util.Date keeps the year offset by 1900 and the month zero-based, which
                // matches the zero-based month that DatePicker expects.
                curValueView.updateDate(_value.getYear() + 1900, _value.getMonth(), _value.getDate());
            } else {
                // With no date, the picker opens on the current date.
                Date clearDate = new Date();
                curValueView.updateDate(clearDate.getYear() + 1900, clearDate.getMonth(), clearDate.getDate());
            }
        }

        // Remembered so that cancelling can restore the null flag.
        isNullValueOnOpen = isNullValue;
        updateControlsState();

        dialog.show();
        // The buttons exist only after show(). Replacing their click listeners stops AlertDialog
        // from dismissing itself, so onApplyClick and onCancelClick decide when the dialog closes.
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(onApplyButtonViewOnClickListener);
        theButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        theButton.setOnClickListener(onCancelButtonViewOnClickListener);
    }

    private void updateControlsState() {
        if (dialog != null) {
            curValueView.setEnabled(!isNullValue);
            chkIsNullDate.setChecked(isNullValue);
        }
    }

    protected View.OnClickListener onCancelButtonViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCancelClick();
        }
    };

    protected View.OnClickListener onApplyButtonViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onApplyClick();
        }
    };

    private void onCancelClick() {
        // cancel() rather than dismiss() is used so that the cancel listener runs and restores the
        // null flag.
        dialog.cancel();
    }

    private void onApplyClick() {
        // The date is read from the picker even when the result will be null.
        Date selectedDate = CmnUtil.createDate(
                curValueView.getYear(), curValueView.getMonth(),
                curValueView.getDayOfMonth());
        if (!isNullValue)
            setValue(selectedDate);
        else
            setValue(null);

        dialog.dismiss();
    }
}
