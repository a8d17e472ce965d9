package com.velbetra.agent.Controls.GridControls.Editors;

public interface OnGridCellAfterApplyEditListener {

	/**
	 * Событие вызывается после применения отредактированного значения ячейки
	 */
	void onGridCellAfterApplyEdit(BaseCellEditor activeEditor);

}
