package com.velbetra.agent.Controls.GridControls.Editors;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;

public interface OnGridGetCellEditableListener {

	/**
	 * Событие вызывается до создания редактора и позволяет разработчику зарегулировать доступность редактирования
	 * индивидуально - в каждой конкретной ячейке
	 * @param cell
	 * @return возврат значения true, указ. на возможность редактировать ячейку грида
	 */
	boolean onGridGetCellEditable(IGridCell cell);
	
}
