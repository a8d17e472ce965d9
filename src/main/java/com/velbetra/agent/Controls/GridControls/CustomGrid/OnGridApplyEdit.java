/*
 * Callback for applying an edited grid line, taking a refresh flag.
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

public interface OnGridApplyEdit {
	void applyEditedLine(boolean refresh);
}
