/*
 * Contract for one grid cell: its position and owning grid, its value and image, its Android view,
 * and whether it is a header or image cell.
 */
package com.velbetra.agent.Controls.GridControls.Common;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.velbetra.agent.DataItem.ColumnInfo;

public interface IGridCell {
    int     getCellViewType();
    String  getMappingName();
    int     getRowIndex();
    ColumnInfo  getColumnInfo();
    IMnGrid getParentGrid();

    Object  getValue();
    void    setValue(Object value);
    void    setImage(Drawable image);

    View    getCellView();
    boolean isHeaderCell();
    boolean isImageCell();
}
