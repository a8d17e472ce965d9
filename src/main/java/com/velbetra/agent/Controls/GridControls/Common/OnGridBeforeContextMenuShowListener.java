package com.velbetra.agent.Controls.GridControls.Common;

import Lib.QuickActions.QuickActionDropDown;

//Обработчик события, возникающего перед отображением контекстного меню ячейки грида
public interface OnGridBeforeContextMenuShowListener {
	
	/**
	 * Gets the drop-down itself, so it can adjust it before display.
	 */
	boolean onGridBeforeContextMenuShow(IGridCell selectedCell, QuickActionDropDown qaContextMenu);
	
}
