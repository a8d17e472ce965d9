/*
 * Callback for a long click on a grid cell, returning a boolean.
 */
package com.velbetra.agent.Controls.GridControls.Common;

public interface OnGridCellLongClickListener
{
	boolean onGridCellLongClick(IGridCell selectedCell);
}
