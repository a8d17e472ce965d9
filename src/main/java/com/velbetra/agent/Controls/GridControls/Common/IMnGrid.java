/*
 * Contract a grid offers to helpers such as GridSortController, which reads its data item and
 * calls refreshView after sorting. It also exposes selection, row counts, cell lookup, filter
 * columns, resources, and refresh methods that may throw.
 */
package com.velbetra.agent.Controls.GridControls.Common;

import android.content.Context;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormResourceProvider;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.ArrayList;

public interface IMnGrid {

    Context  getContext();
    String   getSelectedColumnName();
    int      getSelectedRowIndex();
    DataItem getDataItem();
    int      getRowsCount();
    int      getVisibleRowsCount();
    ArrayList<String>   getColumnsForTextFilter();
    IGridCell           getCell(int rowIndex, String mappingName);
    FormResourceProvider    getResourceProvider();
    boolean isReadOnly();

    boolean checkCondition(String title, int rowIndex);
    void notifyOnDataChanged();

    void refresh(MADataContext executeContext) throws Exception;
    void refresh() throws Exception;
    void refreshView();
    void refreshView(boolean bRaiseViewRefreshedEvent);
}
