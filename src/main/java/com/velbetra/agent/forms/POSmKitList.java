/*
 * Grid form of POSM kits that registers itself as the form manager's before-initialize handler. On
 * a refresh of the comment element it loads POSMKit.HeaderForList and sets commentText to the
 * formatted text built from segment, channel and subchannel, with missing fields as empty strings.
 * When the header has no rows commentText is left unchanged, and refreshes of other elements do
 * nothing.
 */
package com.velbetra.agent.forms;

import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;

public class POSmKitList extends BaseGrid implements FormManager.RefreshHandle {

	private Grid dataGrid;
	private TextView comment;
	
	@Override
	public void onResolveView() {
		super.onResolveView();
		dataGrid = (Grid) findViewById(R.id.grid);
		comment = (TextView) findViewById(R.id.comment);
		comment.setVisibility(View.VISIBLE);
		formManager.setBeforeInitialize(this);
	}

	@Override
	public void onRefreshEvent(FormElement formElement) throws Exception {
		if (formElement.getView().equals(comment)){
			DataItem headerItem = formContext.getDataItem("POSMKit.HeaderForList");
			headerItem.refresh();
			if (headerItem.getRowsCount() > 0){
				String segment = headerItem.getFieldString("CAOutletSegm", "");
				String channel = headerItem.getFieldString("TradeType", "");
				String subchannel = headerItem.getFieldString("CACostSegm", "");
				String txt = String.format(formManager.str("dbr_POSM_ClientDesc"), segment, channel, subchannel);
				formContext.set("commentText", txt);
			}
		}
	}

}
