/*
 * Callback letting a listener swap the column whose row value supplies a cell's image.
 */
package com.velbetra.agent.Controls.GridControls.ImageManager;

import com.velbetra.agent.DataItem.ColumnInfo;

public interface OnGridGetImageCellColumnInfo {
	public ColumnInfo onGridGetImageCellColumnInfo(ColumnInfo columnInfo, int rowIndex);
}
