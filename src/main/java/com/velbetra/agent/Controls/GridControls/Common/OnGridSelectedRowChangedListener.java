/*
 * Notification that a grid's selected row changed, passing that grid.
 */
package com.velbetra.agent.Controls.GridControls.Common;

public interface OnGridSelectedRowChangedListener {
	void onSelectedRowChanged(IMnGrid sender);
}
