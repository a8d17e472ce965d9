/*
 * Callback to show a cell's context menu at a left/top position, with a menu-only flag.
 */
package com.velbetra.agent.Controls.GridControls.Common;

public interface OnShowCellContextMenuListener {
	boolean onShowContextMenu(IGridCell selectedCell, int left, int top, boolean isMenuOnly);
}
