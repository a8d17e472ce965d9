/*
 * Binds the grid view from the layout and adds no behavior of its own.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;

public class ReportList extends MnBaseForm
{
    Grid dataGrid;

    @Override
    public void onResolveView()
    {
        dataGrid = (Grid) findViewById(R.id.grid);
    }

}
