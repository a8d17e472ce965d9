/*
 * A grid item view that holds at most one table row: addRow keeps only the first non-null row, and
 * addCell appends each cell to that stored row and records it under its layout key, so cells
 * offered before a row is set are dropped.
 */
package com.velbetra.agent.Controls.GridControls.Grid;

import Common.CmnUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TableRow;

@SuppressLint("ViewConstructor")
public class XGridItemView extends GridItemView
{
    /**
     * This element contains other elements
     *
     * @param context - a context
     */
    public XGridItemView(Context context)
    {
        super(context);
    }

    /**
     * @see GridItemView#addRow(TableRow)
     */
    @Override
    public void addRow(TableRow row)
    {
        // Once a row is stored, later rows are ignored, and addCell always uses the stored row
        // rather than its row argument.
        if (row != null && (itemRow == null))
        {
            itemRow = row;
            addView(row);
        }
    }

    // **************************************************************************************
    // protected and private fields
    // **************************************************************************************
    // the grid's row
    private TableRow itemRow = null;

    /**
     * @see GridItemView#addCell(TableRow, LabelCell, String)
     */
    @Override
    public void addCell(TableRow row, LabelCell cell, String layoutItemKey)
    {
        // Cells whose column mapping name is empty are skipped.
        if (itemRow == null || cell == null || CmnUtil.IsNullOrEmpty(cell.getMappingName()))
        {
            return;
        }

        itemCells.put(layoutItemKey, cell);
        itemRow.addView(cell.getView());
    }

}
