/*
 * Binds a DateEditorText to the form. refresh shows or hides it by the visibility condition,
 * applies AllowNull when that property is set and loads the date from DisplayField. dataToContext
 * writes the edited date back to the form context.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import android.util.Log;
import android.view.View;

import com.velbetra.agent.Controls.DateEditorText;
import com.velbetra.agent.DataItem.DataKey;

import java.util.Date;

public class FormElementDateEditor extends FormElement {
	private DateEditorText _dateEditor;
	
	public FormElementDateEditor(View element, DataKey rowAsKey, FormManager formManager) throws IllegalArgumentException {
		super(rowAsKey, formManager);
		
		if (!(element instanceof DateEditorText))
			throw new IllegalArgumentException("Wrong element type. EditText is required");

		_dateEditor = (DateEditorText) element;
	}

	public void initialize() {
		refresh();
	}
	
	public void refresh() {
		if (isNotVisible()) {
			_dateEditor.setVisibility(View.GONE);
			_formManager.filterVisibility(ElementId, false);
			return;
		}

		_dateEditor.setVisibility(View.VISIBLE);
		_formManager.filterVisibility(ElementId, true);

		if (extProperties.containsKey("AllowNull"))
			_dateEditor.setAllowNull(_formManager.isConditionTrue(extProperties.get("AllowNull")));
		_dateEditor.setValue(_formManager.getRP().getDateValue(DisplayField));
	}

	public View getView() {
		return _dateEditor;
	}

	/**
	 * Always true, so callers that check !skipAutoUpdate() never refresh the form automatically
	 * for this element.
	 */
	public boolean skipAutoUpdate() {
		return true;
	}
	
	public void dataToContext() {
		// Only a DisplayField starting with '&' is written back: '&DocDate' stores the value under
		// DocDate in the form context.
		if (!CmnUtil.IsNullOrEmpty(DisplayField) && DisplayField.startsWith("&")) {
			String name = DisplayField.replace("&", "");
			Date value = _dateEditor.getValue();
			Log.d("FormManager", "'" + value + "' --> [" + name + "]");
			_formManager.getContext().set(name, value);
		}		
	}
}
