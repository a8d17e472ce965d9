/*
 * Shows a form value in an EditText and writes edits back to the form context. refresh hides the
 * box and tells the form manager when the element is not visible; otherwise it fills the box from
 * DisplayField through the resource provider. dataToContext writes the text back only when
 * DisplayField names a context field with "&". The text is also kept across instance-state save
 * and restore.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetra.agent.DataItem.DataKey;

public class FormElementTextBox extends FormElement {

	private EditText _editText;
	
	public FormElementTextBox(View element, DataKey elementItemRow, FormManager formManager) throws IllegalArgumentException {
        super(elementItemRow, formManager);
        if (element instanceof EditText) {
            _editText = (EditText) element;
            _bundleSavePrefix = "FormElementTextBox";
        } else {
            throw new IllegalArgumentException("Wrong element type. EditText is required");
        }
	}
    
    @Override
    public void initialize() {
    	refresh();
    }
    
	@Override
    public void refresh() {
		if (isNotVisible()) {
			_editText.setVisibility(View.GONE);
			_formManager.filterVisibility(ElementId, false);
		}
		else {
			_editText.setVisibility(View.VISIBLE);
			_formManager.filterVisibility(ElementId, true);
			_editText.setText(_formManager.getRP().getStringValue(DisplayField));
		}
    }

    @Override
    public View getView() {
        return _editText;
    }
	@Override
	public boolean skipAutoUpdate() {
		return true;
	}
	
	@Override
	public void dataToContext() {
        if (!CmnUtil.IsNullOrEmpty(DisplayField)) {
        	if (DisplayField.startsWith("&")) {
	       
	      		// For example DisplayField "&Comment" writes to the context field "Comment"; every
	      		// "&" is removed, not only the first.
	      		String targetField = DisplayField.replace("&", "");
	        	String resultString = _editText.getText().toString();
	        	
	        	// An empty box is stored as null rather than an empty string.
	        	if (resultString.length() == 0) {
	        		resultString = null;
	        	}
	        	Log.d("FormManager", "'" + resultString + "' --> [" + targetField + "]");
	        	_formManager.getContext().set(targetField, resultString);
        	}
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (_editText != null && outState != null) {
			String formElementBundleSaveKey = getFormElementBundleSaveKey();
			// The saved key comes from getFormElementBundleSaveKey; a null Editable is saved as
			// null.
			outState.putString(formElementBundleSaveKey, _editText.getText() == null ? null : _editText.getText().toString());
			Log.d("SaveBundleData", "Save data for " + formElementBundleSaveKey);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (_editText != null && savedInstanceState != null) {
			String formElementKey = getFormElementBundleSaveKey();
			
			// The text is overwritten only when the bundle has this element's key, so a missing
			// entry leaves the refreshed value in place.
			if (savedInstanceState.containsKey(formElementKey)) {
				String value = savedInstanceState.getString(formElementKey); 
				_editText.setText(value == null ? null : value.toString());
				Log.d("LoadBundleData", "Load data for " + formElementKey);
			}
		}
	}
	
}
