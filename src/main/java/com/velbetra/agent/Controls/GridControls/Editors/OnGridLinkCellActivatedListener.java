package com.velbetra.agent.Controls.GridControls.Editors;

import com.velbetra.agent.DataItem.ColumnInfo;

public interface OnGridLinkCellActivatedListener 
{
	/**
	 * Вызывается при нажатии на ссылочную ячейку.
	 * value содержит идентификатор вызываемой формы.
	 */
	void OnGridLinkCellActivated(String value, ColumnInfo columnInfo);
}
