/*
 * Listener that says whether a field, by mapping name, has a context menu, and can add actions to
 * that menu before it is created.
 */
package com.velbetra.agent.Controls.GridControls.Common;

import Lib.QuickActions.ActionItem;

import java.util.ArrayList;

public interface OnGridFieldContextMenuListener {
	public boolean isContextMenuForFieldExists(String mappingName); 
	public boolean onGridFieldBeforeContextMenuCreate(IGridCell selectedCell, ArrayList<ActionItem> lstActions);
}
