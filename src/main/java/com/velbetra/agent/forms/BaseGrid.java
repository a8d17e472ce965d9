/*
 * Base for grid forms: once the view resolves, it keeps the layout's grid and exposes that grid's
 * data item.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;

public class BaseGrid extends MnBaseForm
{
	protected Grid dataGrid;

	@Override
	public void onResolveView()
	{
		super.onResolveView();
		dataGrid = (Grid) findViewById(R.id.grid);
	}
	
	protected DataItem getGridItem()
	{
		return dataGrid.dataItem;
	}
}
