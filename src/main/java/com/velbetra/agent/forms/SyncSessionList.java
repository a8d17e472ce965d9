/*
 * Shows a sync session grid with a visible comment line that summarizes the day's counts. One
 * handler, registered for both before-initialize and before-refresh, rebuilds the text only for
 * the element named comment. onCreated refreshes that element so the text is computed once the
 * form exists. The text goes into the form context as commentText rather than directly into the
 * TextView.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;

public class SyncSessionList extends MnBaseForm {
	
	Grid dataGrid;
	TextView comment;

	@Override
	public void onResolveView() {

		dataGrid = (Grid) this.findViewById(R.id.grid);
		comment = (TextView) this.findViewById(R.id.comment);
		comment.setVisibility(View.VISIBLE);

		// текст комментария пересчитывается перед инициализацией и обновлением элемента
		FormManager.RefreshHandle onBeforeInitElement = new FormManager.RefreshHandle() {
			public void onRefreshEvent(FormElement FormElement) throws Exception {
				if(FormElement.ElementId.equalsIgnoreCase("comment")){
					updateCommentText();	
				}
			}
		};
		// The same handler serves both events; any other element passes through unchanged.
		formManager.setBeforeInitialize(onBeforeInitElement);
		formManager.setBeforeRefresh(onBeforeInitElement);
	}

	@Override
	public void onCreated() {
		try {
			FormElement elt = formManager.getElementByName("comment");
			elt.refresh();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	private void updateCommentText() {
		DataItem ordersDataItem = formContext.getDataItem("CRMSalesQuantity.DescribeForDay");
		try {
			ordersDataItem.refresh();
		} catch (Exception e2) {
			CmnUtil.showAlertMessage(this, e2.toString());
			LogHelper.ExceptionWrite(e2);
			// If the query fails, commentText keeps its previous value.
			return;
		}
		// Defaults used when there are no rows or a field is null: with CntOrd 5 and CntV null,
		// the format receives "5" and "0".
		String cntOrdStr = "0";
		String cntVStr = "0";

		if (ordersDataItem.getRowsCount() > 0) {
			if (ordersDataItem.getField("CntOrd") != null)
				cntOrdStr = ordersDataItem.getField("CntOrd").toString();
			if (ordersDataItem.getField("CntV") != null)
				cntVStr = ordersDataItem.getField("CntV").toString();
		} 
		String commentVal = String.format(formManager.str("dbr_SVSyncSession_PersonInfoLabel"), cntOrdStr, cntVStr);
		formContext.set("commentText", commentVal);	 
	}
}
