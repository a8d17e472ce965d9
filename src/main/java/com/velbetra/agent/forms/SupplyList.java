/*
 * Lists the suppliers of a client address and deletes the selected one after confirmation: the row
 * key is set as the context key, the ClientAddressSupply.Delete1 query runs, and the form is
 * refreshed so the row disappears.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;

public class SupplyList  extends MnBaseForm  {
	
	private Grid dataGrid;
	private TextView comment;
	
    @Override
	public void onResolveView() {
    	super.onResolveView();
		dataGrid = (Grid) this.findViewById(R.id.grid);
		comment = (TextView) this.findViewById(R.id.comment);
		CmnUtil.assignAddressLabel(this, comment);
    }
    
    public void onDeleteSupply(FormElement element) {
    	final FormElementActionLinkGrid actionLink = (FormElementActionLinkGrid)element;
    	// With no selected row, nothing happens and no dialog is shown.
    	if (actionLink.getRowKey() == null) { 
    		// нет выбранной строки
    		return;
    	}
    	
    	CmnUtil.showAlertDialog(this, formManager.str("dbr_Supply_DeleteSupplierQuestion"), new CmnUtil.DialogCallback() {
			@Override
			public void onDialogSelect(boolean isSuccess) {
				if (isSuccess) {
					// The row key is read again at the moment the user confirms.
					performDelete(actionLink.getRowKey());
				}
				
			}
		});
       
    }
    
	private void performDelete(DataKey DataKey) {
		DataItem ce;
		ce = formContext.getDataItem("ClientAddressSupply.Delete1");
    	// The key must be set before refreshNonQuery so Delete1 targets this row; if the query
    	// fails, the form is not refreshed.
    	formContext.setKey(DataKey);
    	try {
    		ce.refreshNonQuery();
    		formManager.refresh();
    	} catch (Exception e) {
    		CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
    	}
	}
}
