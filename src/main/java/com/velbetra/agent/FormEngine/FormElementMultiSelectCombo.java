/*
 * Binds a MultiSelectCombo control to a data item that the form context returns for the element's
 * conditional method. Optional "Layout" and "Anchor" extended properties set the row layouts and
 * the anchor view before the first load.
 */
package com.velbetra.agent.FormEngine;

import android.view.View;

import com.velbetra.agent.Controls.MultiSelectCombo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;

public class FormElementMultiSelectCombo extends FormElement{
	
	private MultiSelectCombo _multiSelectCombo;
	private DataItem _controlItem;

    /**
     * Rejects any view that is not a MultiSelectCombo, and gives the control the resource provider
     * before any layout is set.
     */
    public FormElementMultiSelectCombo(View element, DataKey elementItemRow, FormManager formManager) throws IllegalArgumentException {
        super(elementItemRow, formManager);
        if (element instanceof MultiSelectCombo) {
            _multiSelectCombo = (MultiSelectCombo) element;
            _multiSelectCombo.setResourceProvider(formManager.getRP());
        } else {
            throw new IllegalArgumentException("Wrong element type. MultiSelectCombo is required");
        }				
    }
    
    @Override
    public void initialize() throws Exception {
    	if (extProperties.containsKey("Layout")) {
    		FormResourceProvider rp = _formManager.getRP();
    		if (rp != null) {
    			int layoutID = rp.getLayoutIdByLayoutName(extProperties.get("Layout"));
    			// The selected-row layout name is the Layout name plus "_selected", for example
    			// "row" and "row_selected"; a name that matches no layout yields id 0.
    			int selectedlayoutID = rp.getLayoutIdByLayoutName(extProperties.get("Layout") + "_selected");
    			_multiSelectCombo.setRowLayouts(layoutID, selectedlayoutID);
    		}
    	}
    	if (extProperties.containsKey("Anchor")) {
    		FormResourceProvider rp = _formManager.getRP();
    		if (rp != null) {
    			// The Anchor value is the element id of another control on the same form.
    			View anchoredControl = _formManager.getElementViewByElementId(extProperties.get("Anchor"));
    			_multiSelectCombo.setAnchorView(anchoredControl);
    		}
    	}
    	refresh();
    }
    
    @Override
	public void refresh() throws Exception {
    	if (_multiSelectCombo != null) {
			String method = getConditionalMethod();
			_controlItem = _formManager.getContext().getDataItem(method);
			_controlItem.refresh();
			
			_multiSelectCombo.setDataItem(_controlItem);
		}
    }

	@Override
	public View getView() {
		return _multiSelectCombo;
	}
}
