/*
 * Callback given the selected cell and a mutable action list before a context menu is built.
 */
package com.velbetra.agent.Controls.GridControls.Common;

import Lib.QuickActions.ActionItem;

import java.util.ArrayList;

public interface OnGridBeforeContextMenuCreateListener {
	
	boolean onGridBeforeContextMenuCreate(IGridCell selectedCell, ArrayList<ActionItem> lstActions);
	
}
