/*
 * Grid form for picking points. It works on a private copy of the SelectedPoints list from the
 * form context, marks matching rows as Selected after each data refresh, and tracks each cell edit
 * in the copy. onSavePoints writes the copy back into the context's list without the -1 id and
 * stores the count. onNewAddress replaces that list with the current address id alone. Until one
 * of these two handlers runs, the context's list is left untouched.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MAException;

import java.util.ArrayList;

/**
 * Выбор точек для маршрута (заплатка)
 */
public class RouteAddressSelectSV extends BaseGrid implements OnGridRefreshedListener, OnGridCellAfterApplyEditListener {

    /**
     * The list read from the context; only the two closing handlers change it.
     */
    private ArrayList<String> baseList;

    ArrayList<String> selectedPoints = new ArrayList<String>();

    @Override
    public void onResolveView() {
        super.onResolveView();

        // Unchecked cast: the entry must hold a list of strings, such as the one RouteAddSVBase
        // sets.
        baseList = (ArrayList<String>) formContext.get("SelectedPoints");
        copyList(selectedPoints, baseList);
        
        dataGrid.setOnGridRefreshedListener(this);
        dataGrid.setOnGridCellAfterApplyEditListener(this);
    }

    @Override
    public void onGridCellAfterApplyEdit(BaseCellEditor editor) {
        // Remove then add keeps at most one entry per id: unchecking drops the id, and checking
        // adds it once even if it was already present.
        DataItem gridItem = getGridItem();
        String clientAddressId = (String) gridItem.getField("ClientAddressId");
        
        selectedPoints.remove(clientAddressId);
        if ((Integer) gridItem.getField("Selected") == 1) {
            selectedPoints.add(clientAddressId);
        }
    }

    @Override
    public void onGridDataRefreshed() {
        DataItem gridItem = getGridItem();

        for (int i = 0; i < gridItem.getRowsCount(); i++) {
            gridItem.gotoRow(i);
            String clientAddressId = (String) gridItem.getField("ClientAddressId");
            
            // Rows are only ever set to 1 here; rows not in the list keep the Selected value the
            // query returned.
            if (selectedPoints.contains(clientAddressId)) {
                gridItem.setField("Selected", 1);                
            }

        }

        gridItem.commit();
    }

    @Override
    public void onGridViewRefreshed() {
    }

    @Override
    public void onGridRefreshed() {
    }

    public void onSavePoints(FormElement formElement) throws Exception {
        copyList(baseList, selectedPoints);
        // Removes the first -1 entry so the new-address marker is not counted as a chosen point.
        baseList.remove("-1");
        formContext.set("SelectedPointsCount", baseList.size());
        returnSuccess();
    }

    public void onNewAddress(FormElement formElement) throws MAException {
        baseList.clear();
        // With no current address the list ends up empty.
        if (formContext.get("ClientAddressId") != null) {
            baseList.add(formContext.get("ClientAddressId").toString());
        }
        returnSuccess();
    }
    
    private void copyList(ArrayList<String> dstList, ArrayList<String> srcList){
        dstList.clear();
        for (String item : srcList) {
                dstList.add(item);
        }
    }
}
