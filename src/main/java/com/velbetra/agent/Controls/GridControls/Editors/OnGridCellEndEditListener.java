package com.velbetra.agent.Controls.GridControls.Editors;

public interface OnGridCellEndEditListener {

	/**
	 *  Событие вызывается в любом случае закрытия окна редактирования,
	 *  как по кнопке APPLY, так и по CANCEL
	 * @return false, чтобы не применять отредактированное значение
	 */
	boolean onGridCellEndEdit(BaseCellEditor activeEditor);
	
}
