/*
 * Form that, once its view is resolved, looks up and keeps the layout's grid control.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;

public class MessageList extends MnBaseForm{

	Grid dataGrid;
	
	@Override
	public void onResolveView() {
		dataGrid = (Grid)findViewById(R.id.grid);
		
	}
	
}
