package com.velbetra.agent.Controls.GridControls.Grid;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataRow;

import java.util.Map;

/**
 * Grid item layout with a caption cell and a value cell for a column
 */
public class XGridItem extends GridItem
{
    // **************************************************************************************
    // constructors
    // **************************************************************************************
    public XGridItem(Context context, Grid parent)
    {
        super(context, parent);
    }

    // **************************************************************************************
    // public methods
    // **************************************************************************************

    /**
     * @see com.velbetra.agent.Controls.GridControls.Grid.GridItem#getCaptionItem(GridItemView, boolean)
     */
    @Override
    public GridItemView getCaptionItem(GridItemView convertView, boolean isReusable)
    {
        // convertView and isReusable are ignored, and a new empty view is built on every call.
        return new XGridItemView(context);
    }

    /**
     * @see GridItem#getView(DataRow, ColumnInfo, boolean)
     */
    @Override
    protected GridItemView getView(DataRow dataRow, ColumnInfo dataColumn, boolean isItemPosition)
    {
        XGridItemView itemLayout = null;

        // obligatory checks
        if (context == null)
        {
            return null;
        }

        //manually constructs the XGridItemView (without a cache)
        itemLayout = new XGridItemView(context);

        //manually add items to GridItem View
        itemLayout.setLayoutParams(new AbsListView.LayoutParams(itemLayoutParams));
        // Each item is one table row holding the column caption and that column's value for the
        // row.
        TableRow itemRow = new TableRow(context);
        itemRow.setLayoutParams(new TableLayout.LayoutParams(rowLayoutParams));
        itemLayout.addRow(itemRow);
        if (dataColumn != null)
        {
            // Columns without a cell description produce an item with an empty row.
            CellDescription cellDesc = cellDescs.get(dataColumn.Name);
            if (cellDesc != null)
            {
                // add cell with the column name (used as caption in the cross layout)
                LabelCell cell = CreateCell(cellDesc, null);
                cell.setMargins(0, 1, 0, 0);
                cell.setPositionType(true);
                cell.setEditable(false);
                // This only changes isHeaderCell() and the cache key; which child views the cell
                // has was fixed when CreateCell constructed it.
                cell.setRowIndex(-1);// header row index
                // By layout weight, the caption takes 30 and the value 70 parts of the row width.
                cell.setPercentWidth(30);
                // The key is taken after setRowIndex, so the caption lands under the caption key
                // and the value cell under the value key.
                itemLayout.addCell(itemRow, cell, getCellViewKey(cell.getRowIndex(), dataColumn.Name));

                // add cell for value
                cell = CreateCell(cellDesc, dataRow);
                cell.setMargins(1, 1, 0, 0);
                cell.setPositionType(true);
                cell.setPercentWidth(70);
                if (dataRow == null)
                {
                    // Set default to an empty data
                    cell.setVisibility(View.INVISIBLE);
                    // -2 keeps the placeholder out of selection and away from the header key, and
                    // INVISIBLE still reserves its space in the row.
                    cell.setRowIndex(-2);
                }

                itemLayout.addCell(itemRow, cell, getCellViewKey(cell.getRowIndex(), dataColumn.Name));
            }
        }

        return itemLayout;
    }

    /**
     * @see GridItem#fillView(GridItemView, DataRow, ColumnInfo, boolean)
     */
    @Override
    protected GridItemView fillView(GridItemView item, DataRow row, ColumnInfo column, boolean isItemPosition)
    {
        // obligatory checks
        if (column == null)
        {
            return item;
        }

        // fill item with data
        LabelCell cell;
        for(Map.Entry<String, LabelCell> entry : item.getCells().entrySet())
        {
            cell = entry.getValue();
            boolean isHeaderCell = cell.isHeaderCell();
            if(isHeaderCell)
            {
                // Header cells are retagged on each fill so the caption keeps its header state.
                cell.setRowIndex(-1);// identification of header
            }
            else
            {
                if (row == null)
                {
                    // Without a row the value cell is skipped entirely and keeps its previous
                    // value and visibility.
                    cell.setRowIndex(-2);// no data row
                    continue;
                }
                cell.setVisibility(View.VISIBLE);
                cell.setRowIndex(row.getRowIndex());
            }
            cell.setColumnInfo(column);
            // setColumnInfo runs first because setValue formats according to the style it sets.
            // cellDescs must hold an entry for the column whenever a header cell is filled.
            cell.setValue(isHeaderCell ? cellDescs.get(column.Name).getCaption() : (row == null) ? null : row.getByName(column.Name)); // column header else data cell
            cell.setPositionType(true);
            setCellColors(cell, row);
            if ((row != null) && (parent.getSelectedRowIndex() == row.getRowIndex()))
            {
                // Only the cell in both the selected row and the selected column is selected, and
                // the selected column name must be non-null whenever the row matches.
                if(parent.getSelectedColumnName().equals(column.Name))
                    cell.select(true); // its own selection cell is defined by the row and column index
                else
                    cell.select(false);
            }
            else
            {
                cell.select(false);
            }
        }

        return item;
    }

    /**
     * @see GridItem#getCellViewKey(int, String)
     */
    @Override
    public String getCellViewKey(int rowIndex, String name)
    {
        // Only two keys exist, so an item's map holds at most one caption cell and one value cell.
        return (rowIndex == -1) ? CELL_VIEW_CAPTION_KEY : CELL_VIEW_VALUE_KEY;
    }

    // **************************************************************************************
    // constants
    // **************************************************************************************
    // cached view item identification keys
    private static final String CELL_VIEW_CAPTION_KEY = "CH";
    private static final String CELL_VIEW_VALUE_KEY = "Value";

    private final int INT_NoDataRowIndex = -2;
}
