/*
 * Form with an equipment grid: saving sends the current grid row through PersonEquip.Update,
 * commits the grid data and returns success.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.FormEngine.FormElement;

public class ManagerEquipment extends MnBaseForm {          // форма для добавления данных об используемом оборудовании

    Grid dataGrid;

    @Override
    public void onResolveView() {
        dataGrid = (Grid) findViewById(R.id.grid);
    }

    public void onSaveData(FormElement sender) throws Exception {
        // An empty grid makes saving do nothing, and the form stays open.
        if (dataGrid.getRowsCount() != 0) {
            formContext.setKey(dataGrid.dataItem.getRowAsKey());
            formContext.getDataItem("PersonEquip.Update").refreshNonQuery();
            dataGrid.dataItem.commit();
            returnSuccess();
        }
    }
}
