package com.velbetra.agent.Controls.GridControls.Editors;

public interface OnGridBeginCellEditListener {
	/**
	 * @return true, if editing may begin
	 */
	boolean onGridBeginCellEdit(BaseCellEditor editorDialog);
}
