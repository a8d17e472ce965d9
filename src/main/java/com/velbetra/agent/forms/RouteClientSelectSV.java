/*
 * Grid form for picking route points that edits the SelectedPoints list from the form context
 * directly, without a private copy. After each data refresh, rows whose address id is in the list
 * are marked Selected. onSavePoints walks every row, adds or removes its id by its Selected value,
 * and stores the list size as SelectedPointsCount. Select all and select none set every row's flag
 * and redraw the grid, leaving the list alone until save.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;

import java.util.ArrayList;

/**
 * Выбор точек для маршрута (заплатка)
 */
public class RouteClientSelectSV extends BaseGrid implements OnGridRefreshedListener {

    /**
     * This empty list is replaced in onResolveView by the list from the context.
     */
    ArrayList<String> selectedPoints = new ArrayList<String>();

    @Override
    public void onResolveView() {
        super.onResolveView();

        selectedPoints = (ArrayList<String>) formContext.get("SelectedPoints");
        dataGrid.setOnGridRefreshedListener(this);
    }

    @Override
    public void onGridDataRefreshed() {
        DataItem gridItem = getGridItem();

        for (int i = 0; i < gridItem.getRowsCount(); i++) {
            gridItem.gotoRow(i);
            String clientAddressId = (String) gridItem.getField("ClientAddressId");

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
        DataItem gridItem = getGridItem();

        for (int i = 0; i < gridItem.getRowsCount(); i++) {
            gridItem.gotoRow(i);
            String clientAddressId = (String) gridItem.getField("ClientAddressId");

            // Remove then add leaves an id once when its row is checked and not at all when
            // unchecked. Ids with no row in the grid are kept.
            selectedPoints.remove(clientAddressId);
            if ((Integer) gridItem.getField("Selected") == 1) {
                selectedPoints.add(clientAddressId);
            }
        }

        formContext.set("SelectedPointsCount", selectedPoints.size());
        returnSuccess();
    }

    public void onSelectAll(FormElement formElement) throws Exception {
        setSelected(true);
    }

    public void onSelectNone(FormElement formElement) throws Exception {
        setSelected(false);
    }

    /**
     * @param select - выделение всех точек (true - все выделены)
     */
    private void setSelected(boolean select) {
        // Sets the flag in every row and calls refreshView, without the commit that the data
        // refresh handler makes.
        DataItem gridItem = getGridItem();

        for (int i = 0; i < gridItem.getRowsCount(); i++) {
            gridItem.gotoRow(i);
            gridItem.setField("Selected", select ? 1 : 0);
        }
        dataGrid.refreshView();
    }
}
