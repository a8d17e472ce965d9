package com.velbetra.agent.Controls.GridControls.Editors;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;

public interface OnGridGetCellEditorTypeListener {

	/**
	 * метод вызывается из grid во время обработки выбора типа редактора для ячейки.
	 * Задача обработчика - предоставить дополнительный путь определения типа ячейки.
	 * @return { int } GridFieldExFactory.EDITOR_TYPE_Unknown или EDITOR_TYPE_XXX
	 */
	int onGridGetCellEditor(IGridCell cell);
	
}
