/*
 * Edits a date cell through an AlertDialog holding a DatePicker and an optional "null date"
 * checkbox. createDialog builds the views once. innerInitialize then reads the column's Action for
 * "AllowNull", sets the dialog title and loads the row's value through setValue, and innerEdit
 * shows the dialog and hooks up its buttons. The isNull flag, kept in step with the checkbox by
 * updateControlsState, decides whether getValue returns the picked date or null, and
 * innerApplyEditedValue writes that result into the row.
 */
package com.velbetra.agent.Controls.GridControls.Editors;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.forms.R;

import java.util.Calendar;
import java.util.Date;

public class DateEditor extends BaseCellEditor {
	
	private boolean isNull = false;
	private DatePicker curValueView;
	/**
	 * Set on each initialization from the column; while it is false, isNull can never become true.
	 */
	private boolean bAllowNull = false;
    private CheckBox chkIsNullDate;
	
	public DateEditor(IMnGrid _grid) {
		super(_grid, GridFieldExFactory.EDITOR_TYPE_Date);
	}

	@Override
	protected AlertDialog createDialog() {
		if (dialog != null) return dialog;
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(_grid.getContext());
        LinearLayout layout = new LinearLayout(_grid.getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LayoutInflater viewInflater = LayoutInflater.from(_grid.getContext());
        View editDialogView = viewInflater.inflate(R.layout.date_edit_dialog, layout, false); 

        builder.setView(editDialogView);
        
    	builder.setPositiveButton(MnGlobals.str("save"), null);
    	builder.setNegativeButton(MnGlobals.str("cancel"), null);
    	
		curValueView = (DatePicker)editDialogView.findViewById(R.id.editDate_value);
		chkIsNullDate = (CheckBox) editDialogView.findViewById(R.id.isNullDate);

		chkIsNullDate.setText(MnGlobals.str("dbr_DateEditNullLabel"));
		chkIsNullDate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking the box has no effect unless nulls are allowed, because
				// updateControlsState then unchecks it again.
				isNull = bAllowNull && isChecked;
				updateControlsState();
			}
		});
        return builder.create();		
	}
	
	@Override
	protected boolean innerInitialize(IGridCell cell) {
		
		// This must run after createDialog, because chkIsNullDate and the dialog's views are only
		// assigned there.
		bAllowNull = !CmnUtil.IsNullOrEmpty(columnInfo.Action) && columnInfo.Action.contains("AllowNull");
		chkIsNullDate.setVisibility(bAllowNull ? View.VISIBLE : View.GONE);
		
		dialog.setTitle(CmnUtil.IsNullOrEmpty(columnInfo.getHdrText()) ? columnInfo.Name : columnInfo.getHdrText());

		Object value = _grid.getDataItem().getField(columnInfo.Name, rowIndex);
		setValue(value);       

		return true;
	}
	
	@Override
	public boolean onApplyClick() {
		// Clearing focus commits any text typed into the picker's fields before the base apply
		// logic reads getValue.
		curValueView.clearFocus();
		return super.onApplyClick();
	}
	
	@Override
	public Object getValue() {
		return isInitialized() && !isNull ?
				CmnUtil.createDate(curValueView.getYear(), curValueView.getMonth(), curValueView.getDayOfMonth()) :
				null;
	}
	
	@Override
	public void setValue(Object value) 
	{
		// An empty value shows today's date in the picker. getValue turns it into null only when
		// AllowNull is set; otherwise applying stores today's date.
		isNull = bAllowNull && CmnUtil.IsNullOrEmpty(value);
	    
		if (!CmnUtil.IsNullOrEmpty(value) && (value instanceof Date) == false)
			throw new IllegalArgumentException("Value is not a Date.");

		value = CmnUtil.IsNullOrEmpty(value) ? new Date() : (Date)value;
		curValueView.updateDate(CmnUtil.DatePart(Calendar.YEAR, (Date)value), CmnUtil.DatePart(Calendar.MONTH, (Date)value), CmnUtil.DatePart(Calendar.DAY_OF_MONTH, (Date)value)); 
		updateControlsState();
	}

	private void updateControlsState() {
		// Guards calls made before the dialog exists.
		if (dialog != null) {
			curValueView.setEnabled(!isNull);
			chkIsNullDate.setChecked(isNull);
		}
	}
	
	@Override
	protected void innerApplyEditedValue() {
		_grid.getDataItem().gotoRow(rowIndex);
		_grid.getDataItem().setField(columnInfo.Name, getValue());	
	}
	
	@Override
	protected void innerEdit(IGridCell cell) {
        // show() must come first because the dialog's buttons exist only after it. Setting click
        // listeners on the buttons themselves replaces the builder's default handling, which
        // dismisses the dialog on any click.
        dialog.show();
        Button theButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        theButton.setOnClickListener(onApplyButtonViewOnClickListener);
        theButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        theButton.setOnClickListener(onCancelButtonViewOnClickListener);
	}

}
