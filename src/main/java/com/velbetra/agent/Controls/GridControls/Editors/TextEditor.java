/*
 * Edits one grid cell in a dialog that holds a single text field. createDialog builds the dialog
 * layout once and hands back the existing dialog when one is already held. innerInitialize sets
 * the title, reads the SaveOnEnter option from the column's Action, loads the cell's current value
 * from the grid's data item at rowIndex and picks a key listener by editor type; it uses dialog
 * and curValueView, so createDialog must have run first. innerEdit shows the dialog. Save or Enter
 * then leads to innerApplyEditedValue, which writes getValue back to that row.
 */
package com.velbetra.agent.Controls.GridControls.Editors;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.forms.R;

import java.util.HashMap;

public class TextEditor extends BaseCellEditor {
	EditText  curValueView;
	/**
	 * Reset to true by every innerInitialize, then read by both key listeners while the dialog is
	 * open.
	 */
	private boolean bSaveOnEnter = true;
	/**
	 * Text-mode listener with sentence capitalization and auto-text; when save-on-Enter is on,
	 * Enter applies the edit on key down and is consumed, so no newline is inserted.
	 */
	private TextKeyListener textKeyListener = new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true){
		@Override
		public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
			if (bSaveOnEnter && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				onApplyClick();
				return true;
			} else
				return super.onKeyDown(view, content, keyCode, event);
		}	
	};
	
	public TextEditor(IMnGrid grid, int editorType) {
		super(grid, editorType);
	}

	@Override
	protected AlertDialog createDialog() {
		// The built dialog is reused, so curValueView keeps pointing at the same field across
		// edits.
		if (dialog != null)
			return dialog;

		AlertDialog.Builder alert = new AlertDialog.Builder(_grid.getContext());
		LinearLayout ll = new LinearLayout(_grid.getContext());
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		LayoutInflater inflater = LayoutInflater.from(_grid.getContext());
		View customView = inflater.inflate(R.layout.text_edit_dialog, ll, false);
		curValueView = (EditText)customView.findViewById(R.id.editText_newValue);
		// On focus, the soft keyboard is forced visible through the dialog window; the window may
		// be null, so it is checked.
		curValueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && dialog != null) {
		            Window window = dialog.getWindow();
		            if (window != null) {
		                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		            }
				}
			}
		});
		alert.setView(customView);
		// Null listeners here; innerEdit attaches the real handlers after show, which stops the
		// default dismiss-on-click.
		alert.setPositiveButton(MnGlobals.str("save"), null);
		alert.setNegativeButton(MnGlobals.str("cancel"), null);
		
		return alert.create();
	}
	
	@Override
	protected boolean innerInitialize(IGridCell cell) {

		dialog.setTitle(CmnUtil.IsNullOrEmpty(columnInfo.getHdrText())? 
				columnInfo.Name : columnInfo.getHdrText());
		HashMap<String, String> actionValues = parsColumnAction(columnInfo.Action);
		// The option only changes the flag when the key is present. Without it, the flag falls back
		// to the default of true.
		bSaveOnEnter = true;
		if (actionValues.containsKey("SaveOnEnter"))
			bSaveOnEnter = actionValues.get("SaveOnEnter").equalsIgnoreCase("1");        	
		Object value = _grid.getDataItem().getField(columnInfo.Name, rowIndex);
		initKeyListener();
		setValue(value);
		// Selecting all the loaded text makes the first keystroke replace it.
		curValueView.selectAll();
		
		
		dialogResult = -1;
		
		return true;
	}
	
	private void initKeyListener() {
		// Int and decimal editors get a character-filtering listener from getAcceptedChars; a
		// decimal point is allowed only for DecEdit.
		if (editorType != GridFieldExFactory.EDITOR_TYPE_Text) {
			curValueView.setKeyListener(new TextEditorNumberKeyListener(getAcceptedChars(), editorType == GridFieldExFactory.EDITOR_TYPE_DecEdit));			
		} else {
			curValueView.setKeyListener(textKeyListener);
		}
	}

	protected class TextEditorNumberKeyListener extends BaseCellEditor.BaseNumberKeyListener	{

		protected TextEditorNumberKeyListener(char[] acceptedChars, boolean isAllowDecimal) {
			super(acceptedChars, isAllowDecimal);
		}

		@Override
		public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
			// Unlike the text listener, Enter is caught on key up here.
			if (bSaveOnEnter && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				onApplyClick();
				return true;
			} else
				return super.onKeyUp(view, content, keyCode, event);
		}

	}

	@Override
	public Object getValue() {
		if (!isInitialized())
			return null;
		String value = curValueView.getText().toString();
		// An empty numeric field becomes null rather than "", while the text editor keeps "" as
		// is.
		if ((editorType == GridFieldExFactory.EDITOR_TYPE_DecEdit || 
				editorType == GridFieldExFactory.EDITOR_TYPE_IntEdit) &&
				CmnUtil.IsNullOrEmpty(value))
			value = null;
		
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Null is shown as an empty string; other values go through convertNewLinesFromSQL before
		// display.
		curValueView.setText(value == null? CmnUtil.EmptyString : CmnUtil.convertNewLinesFromSQL(value.toString()));			
	}

	@Override
	protected void innerApplyEditedValue() {
		// setField takes no row index, so the data item is first moved to the edited row.
		_grid.getDataItem().gotoRow(rowIndex);
		_grid.getDataItem().setField(columnInfo.Name, getValue());
	}

	@Override
	protected void innerEdit(IGridCell cell) {
		// The buttons exist only after show, so the listeners are swapped in afterwards.
		dialog.show();
		// Here we can modify the OK button behavior
		Button theButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		theButton.setOnClickListener(onApplyButtonViewOnClickListener);  
		// cancel
		theButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		theButton.setOnClickListener(onCancelButtonViewOnClickListener); 
	}
	
}
