/*
 * Callback consulted before an editor's dialog closes, given the dialog result.
 */
package com.velbetra.agent.Controls.GridControls.Editors;

public interface OnGridBeforeCloseEditDialogListener {
	boolean onGridBeforeCloseEditDialog (BaseCellEditor editor, int dialogResult);
}
