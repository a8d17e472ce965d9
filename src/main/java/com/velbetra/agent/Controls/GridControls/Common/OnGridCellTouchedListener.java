/*
 * Callback receiving a grid cell and its touch event, returning a boolean.
 */
package com.velbetra.agent.Controls.GridControls.Common;

import android.view.MotionEvent;

public interface OnGridCellTouchedListener
{
	public boolean onGridCellTouch(IGridCell cell, MotionEvent event);
}
