/*
 * Returns from a trade point grid, setting the current row as the form key only when the grid has
 * rows.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MAException;

public class TradePointListREP extends BaseGrid {
	public TradePointListREP() {
		
	}
	
	public void onSelected(FormElement element) throws MAException
	{
		
		if(dataGrid.getRowsCount() > 0){
			formContext.setKey(dataGrid.dataItem.getRowAsKey());
		}
		returnSuccess();
	}
}
