/*
 * Edits a date for an EditText through an AlertDialog that holds a DatePicker. The constructor and
 * setAnchorView build the dialog from the anchor's context. onShowDialog loads the current value
 * into the picker, shows the dialog and then binds the Save and Cancel buttons. Save formats the
 * picked date as day.month.year and passes it through getCorrectDateString, which validates it and
 * swaps day and month so Date.parse can read it. The result is stored and written to the anchor,
 * and the dialog closes only if that succeeds.
 */
package com.velbetra.agent.forms.AuditWorksite;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velbetra.agent.forms.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateEditorDialog {

	private Context _context;
	private EditText anchorView;
	private DatePicker curValueView;
	
	private Date _value;
	private AlertDialog dialog;

	private View.OnClickListener onCancelButtonViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onCancelClick();
		}
	};

	private View.OnClickListener onApplyButtonViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onApplyClick();
		}
	};
	
	public DateEditorDialog(Context aContext, EditText aAnchorView) {
		_context = aContext;
		anchorView = aAnchorView;
		dialog = createDialog();
	}
	
	/**
	 * Rebuilds the dialog for the new anchor, which also replaces the DatePicker, so the state of
	 * the previous picker is dropped.
	 */
	public void setAnchorView(EditText aAnchorView) throws Exception{
		anchorView = aAnchorView;
		dialog = createDialog();
	}
	
	public Date getValue() {
		return _value;
	}
	/**
	 * Input of the form d.m.y becomes m/d/y before Date.parse. An invalid string throws
	 * IllegalArgumentException from getCorrectDateString and leaves the stored value unchanged.
	 */
	public void setValue(String aValue) throws Exception {
		setValue(new Date(Date.parse(DateEditorDialog.getCorrectDateString(aValue))));
	}
	/**
	 * Nothing is stored while there is no anchor. A null date becomes today. The deprecated Date
	 * fields use a zero-based month and a year offset from 1900, so both are shifted back to build
	 * a day.month.year string.
	 */
	public void setValue(Date aValue) throws Exception {
		if (anchorView != null) {
			_value = aValue;
			if (_value == null)
				_value = CmnUtil.getToday();
			anchorView.setText(CmnUtil.ValueToVisibleString(anchorView.getContext(), 
					_value.getDate() + "." + (_value.getMonth() + 1) + "." + (_value.getYear() + 1900)));	
		}
	}
	
	public void onShowDialog() {
		innerEdit();
	}
	
	/**
	 * Returns null when no anchor is set, and onShowDialog then shows nothing. The buttons get
	 * null listeners here; innerEdit attaches its own after show, so Save can keep the dialog open
	 * on error.
	 */
	private AlertDialog createDialog() {
		AlertDialog dialog = null;
		
		if (anchorView != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(anchorView.getContext());
			
			LinearLayout linear = new LinearLayout(anchorView.getContext());
			linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// The LinearLayout only supplies layout parameters for inflation; with attachToRoot
			// false, the inflated view is not added to it.
			View dialogLayout = LayoutInflater.from(anchorView.getContext()).inflate(R.layout.date_edit_dialog, linear, false);
			
			alert.setView(dialogLayout);
	
			alert.setPositiveButton(MnGlobals.str("save"), null);
			alert.setNegativeButton(MnGlobals.str("cancel"), null);

			curValueView = (DatePicker) dialogLayout.findViewById(R.id.editDate_value);

			dialog = alert.create();
		}
		return dialog;
	}
	
	/**
	 * Primes the picker with the stored value, or with the current date when none is set, turning
	 * Date's 1900-based year back into a full year. AlertDialog creates its buttons only when
	 * shown, so they are fetched and bound after show.
	 */
	private void innerEdit() {
		if (curValueView != null && anchorView != null) {
			if (_value != null) {
				curValueView.updateDate(_value.getYear() + 1900, _value.getMonth(), _value.getDate());
			} else {
                Date lDate = new Date();
				curValueView.updateDate(lDate.getYear() + 1900, lDate.getMonth(), lDate.getDate());
			}
		}
		if (dialog != null) {
			dialog.show();

			Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			theButton.setOnClickListener(onApplyButtonViewOnClickListener);
			
			theButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			theButton.setOnClickListener(onCancelButtonViewOnClickListener);
		}

	}

	private void onCancelClick() {
		dialog.cancel();
	}
	
	/**
	 * DatePicker months are zero-based, so one is added to match the day.month.year form expected
	 * by setValue. On failure the error is shown in an alert and logged, and the dialog stays
	 * open.
	 */
	private void onApplyClick() {
		try {
			int month = curValueView.getMonth() + 1;
			setValue(curValueView.getDayOfMonth() + "." + month + "." + curValueView.getYear());
			dialog.dismiss();
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(_context, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}

    /**
     * Month must be 1 to 12. Day and year must be decimal strings. The day may not exceed
     * getActualMaximum of the calendar built from the year and month.
     */
    private static boolean checkDates(String strDay, String strMonth, String strYear) {
        boolean result = false;

        if (!checkMonth(strMonth) || CmnUtil.IsNullOrEmpty(strDay) || !CmnUtil.isDecimalString(strDay)
                || CmnUtil.IsNullOrEmpty(strYear) || !CmnUtil.isDecimalString(strYear))
            return result;

        Double dDay = Double.parseDouble(strDay);
        Double dMonth = Double.parseDouble(strMonth);
        Double dYear = Double.parseDouble(strYear);
        // Calendar months are zero-based, hence the minus one. Day 31 in month 4 fails because
        // getActualMaximum gives 30, and day 29 in month 2 passes only in a leap year.
        GregorianCalendar yearCalendar = new GregorianCalendar(dYear.intValue(), dMonth.intValue()-1, 1);

        if (dDay.intValue() <= yearCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            result = true;

        return result;
    }

    private static boolean checkMonth(String strMonth) {
        boolean result = false;

        if (CmnUtil.IsNullOrEmpty(strMonth) || !CmnUtil.isDecimalString(strMonth)) return result;

        Double dNumberMonth = Double.parseDouble(strMonth);
        if (dNumberMonth.intValue() > 0 && dNumberMonth <= 12){
            result = true;
        }
        return result;
    }

	/**
	 * Dots and commas are turned into slashes, and exactly three parts are required, in day,
	 * month, year order. Swapping the first two yields month/day/year. Null or empty input, a
	 * wrong part count and an invalid day or month all throw IllegalArgumentException with the
	 * same message.
	 */
	public static String getCorrectDateString(String aString) throws Exception {
        if (CmnUtil.IsNullOrEmpty(aString)) {
            throw new IllegalArgumentException("Error in date format");
        }
		String[] dateElements = aString.replace(".", "/").replace(",", "/").split("/");
		if (dateElements.length != 3) {
            throw new IllegalArgumentException("Error in date format");
		}

        if (!checkDates(dateElements[0], dateElements[1], dateElements[2])){
            throw new IllegalArgumentException("Error in date format");
        }

		String temp = dateElements[0];
		dateElements[0] = dateElements[1];
		dateElements[1] = temp;
		String result = CmnUtil.EmptyString;
		for (int i = 0; i < dateElements.length; i++) {
			result += dateElements[i];
			if (i != dateElements.length - 1)
				result += "/";
		}
		return result;
	}
}
