package com.velbetra.agent.Controls.GridControls.Editors;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.DataItem.ColumnInfo;

public interface OnGridGetCellEditorDescribeListener {

	/**
	 * метод вызывается из grid во время обработки выбора типа редактора для ячейки
	 * с целью переопределения (или дополнения) описателя редактора
	 * @param cell {IGridCell} - ячейка
	 * @return {ColumnInfo} - описатель редактора или null, если используется штатный описатель
	 */
	ColumnInfo onGridGetCellEditorDescribe(IGridCell cell, int editorType);
	
}
