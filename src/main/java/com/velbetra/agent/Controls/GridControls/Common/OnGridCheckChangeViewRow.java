/*
 * Callback checking a condition for a selected row position, returning a boolean.
 */
package com.velbetra.agent.Controls.GridControls.Common;

public interface OnGridCheckChangeViewRow {
	boolean checkChangeViewCondition(int selectedPosition);
}
