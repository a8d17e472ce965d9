/*
 * Lists a client address's contacts and deletes one after the user confirms. onDeleteContact takes
 * the row key from the clicked action link and asks a confirmation question only when that key is
 * present. performDelete puts the key into the form context, runs the delete item and refreshes
 * the whole form. Any error is shown to the user and logged.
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

public class ContactList extends MnBaseForm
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

	public void onDeleteContact(FormElement formElement)
	{
		final FormElementActionLinkGrid actionLink = (FormElementActionLinkGrid) formElement;
		DataKey key = actionLink.getRowKey();
		if (key != null)
			CmnUtil.showAlertDialog(this, formManager.str("dbr_Contact_DeleteQuestion"), new CmnUtil.DialogCallback() {
				@Override
				public void onDialogSelect(boolean result) {
					performDelete(actionLink.getRowKey());
					}
				});
	}
	
	private void performDelete(DataKey key) {
		DataItem deleteContactItem = formContext.getDataItem("ClientAddressContact.Delete");
		formContext.setKey(key); 
		try
		{
			deleteContactItem.refreshNonQuery();
			// The form is refreshed only after the delete succeeds; a failed delete skips the
			// refresh and shows the error instead.
			formManager.refresh();
		}
		catch (Exception e)
		{
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}
}
