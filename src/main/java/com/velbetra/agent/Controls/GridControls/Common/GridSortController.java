/*
 * Tracks a grid's multi-column sort in two structures that are cleared together. A map holds each
 * column's sort type (0, 1 or 2, advanced along the cycle in addColumnForSort). A list holds the
 * order in which columns were first added, and that order sets their priority. setColumnSort
 * updates this state through addColumnForSort, then sortData hands both structures to the grid's
 * data item and refreshes the grid view.
 */
package com.velbetra.agent.Controls.GridControls.Common;

import Common.CmnUtil;

import com.velbetra.agent.DataItem.DataItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GridSortController{

    private LinkedHashMap<String, java.lang.Integer> _sortedColumns = new LinkedHashMap<String, java.lang.Integer>();
    private ArrayList<String> _arrSortedColumns = new ArrayList<String>();
    private IMnGrid _grid;

    public GridSortController(IMnGrid grid){
        _grid=grid;
    }

    /**
     * Returns the stored sort type, or 0 when the column has not been added since the last clear.
     */
    public int getColumnSortType(String columnName){
        return !_sortedColumns.containsKey(columnName)
                ? 0
                : _sortedColumns.get(columnName);
    }

    /**
     * Encodes direction and priority in one signed number: the rank is the column's position in
     * the order list plus one, negated unless the type is 1; e.g. a column second in line with
     * type 2 gives -2.
     */
    public int getColumnSort(String columnName){
        if(!_sortedColumns.containsKey(columnName))
            return 0;

        int sortOrder = _sortedColumns.get(columnName);
        return (sortOrder == 1 ?1 :-1) * (_arrSortedColumns.indexOf(columnName)+1);
    }

    /**
     * Repeated calls on the only sorted column advance its type in place. A call for any other
     * column drops the existing sort and restarts with that column alone, at type 1.
     */
    public void setColumnSort(String columnName) {
        // Если сортировка только по этому столбцу
        if (_sortedColumns != null && _sortedColumns.size() == 1 && _sortedColumns.containsKey(columnName)) {
            setColumnSort(columnName, null, false);
        }
        else {
            setColumnSort(columnName, null, true);
        }
    }

    /**
     * A null sortType means advance the column along the cycle instead of setting a fixed type.
     */
    public void setColumnSort(String columnName, Integer sortType, boolean clearCurrentSort) {
        if (clearCurrentSort)
            clearSort(false, false);

        // Re-sorts even when the add fails if the old sort was cleared and the grid has a data
        // item, so the view drops the previous order.
        if ((addColumnForSort(columnName, sortType) || clearCurrentSort) && _grid.getDataItem() != null)
            sortData(true);
    }

    /**
     * Returns false and changes nothing when there is no data item, it has no rows, the name is
     * empty or the column does not exist. A column stays in the priority list after its type
     * cycles back to 0, keeping its original rank.
     */
    public boolean addColumnForSort(String columnName, Integer sortType) {
        DataItem dataItem = _grid.getDataItem();
        if (dataItem == null || dataItem.getRowsCount() == 0 || CmnUtil.IsNullOrEmpty(columnName) ||
                !dataItem.isColumnExist(columnName))
            return false;

        if (sortType == null) {
            Integer currentSort = _sortedColumns.get(columnName);
            if (currentSort == null) currentSort = 0;

            // Cycle: none -> ascending -> descending -> none
            switch (currentSort) {
                case 0:
                    _sortedColumns.put(columnName, 1);
                    break;
                case 1:
                    _sortedColumns.put(columnName, 2);
                    break;
                case 2:
                    _sortedColumns.put(columnName, 0);
                    break;
            }
        } else {
            _sortedColumns.put(columnName, sortType);
        }
        if (_arrSortedColumns.indexOf(columnName) < 0)
            _arrSortedColumns.add(columnName);

        return true;
    }

    /**
     * Dereferences the grid's data item directly, so this must only run while the grid has one.
     */
    public void sortData(boolean bRaiseViewRefreshedEvent) {

        _grid.getDataItem().sortData(_sortedColumns, _arrSortedColumns);
        _grid.refreshView(bRaiseViewRefreshedEvent);
    }

    public void clearSort(boolean bRefreshGrid, boolean bRaiseViewRefreshedEvent) {
        _sortedColumns.clear();
        _arrSortedColumns.clear();
        if (bRefreshGrid)
            sortData(bRaiseViewRefreshedEvent);
    }

    /**
     * Counts every tracked column, including any whose type has cycled back to 0.
     */
    public int getColumnSortCount() {

        return _sortedColumns == null? 0 : _sortedColumns.size();
    }
}
