/*
 * Edit form for a single client-address contact. When the grid initializes and the form context
 * has no LineNumber, it adds a blank row tied to the context's ClientAddressId. On save it copies
 * the first grid row into the context and requires a contact name. It then inserts the contact
 * with a freshly fetched line number, or updates the existing one, and returns success.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;

public class Contact extends MnBaseForm
{
	private Grid dataGrid;
	private TextView comment;

	@Override
	public void onResolveView()
	{
		super.onResolveView();
		dataGrid = (Grid) findViewById(R.id.grid);
		
		comment = (TextView) findViewById(R.id.comment);
		CmnUtil.assignAddressLabel(this, comment);
	}
	
	public void onGridInitialize(FormElement formElement) {
		DataItem gridItem = formElement.getDataItem();
		// A null LineNumber marks a new contact; the same test chooses Add rather than Update in
		// onContactSave.
		if (formContext.get("LineNumber") == null) {
			gridItem.add();
			gridItem.setField("ClientAddressId", formContext.get("ClientAddressId"));
			gridItem.commit(); 
		}
			
	}
	
	public void onContactSave(FormElement contactElement) throws Exception
	{
		FormElement gridElement = formManager.getElementByView(dataGrid);
		DataItem gridItem = gridElement.getDataItem();
		
		// With an empty grid, save does nothing: no alert is shown and the form does not return.
		if (gridItem.getRowsCount() != 0) {
			gridItem.gotoRow(0);
			formContext.setKey(gridItem.getRowAsKey());
			
			String contactName = (String) formContext.get("ClientAddressContactName");
			if (CmnUtil.IsNullOrEmpty(contactName)) {
				CmnUtil.showAlertMessage(this, formManager.getRP().getStringValue("ContactNameRequired"));
			}				
			else {
				if (formContext.get("LineNumber") == null) {
					//generate LineNumber if it is empty (not set)
					DataItem newLineNumberItem = formContext.getDataItem("ClientAddressContact.GetNextKey");
					newLineNumberItem.refresh();
					newLineNumberItem.scalarToContext();
					
					DataItem contactAddItem = formContext.getDataItem("ClientAddressContact.Add");
					contactAddItem.refreshNonQuery();
				}
				else {
					DataItem contactAddItem = formContext.getDataItem("ClientAddressContact.Update");
					contactAddItem.refreshNonQuery();
				}
				
				returnSuccess();
			}			
		}
	}
}
