/*
 * Shows orders in a grid and hands its print actions to the inherited report context menu, with
 * "Invoice" or "Nakl" as the report name, and its delete action to an order remover built around
 * the same grid.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.FormEngine.FormElement;

public class FullOrderList extends MnBaseForm {

    private Grid dataGrid;

    @Override
    public void onResolveView() {
        this.dataGrid = (Grid) findViewById(R.id.grid);
        // WareHouseId is reset to null in the shared form context on every view resolution.
        this.formContext.set("WareHouseId", null);
    }

    public void onPrintInvoice(FormElement element) throws Exception {
        createContextMenuReport("Invoice", element);
    }

    public void onPrintNakl(FormElement element) throws Exception {
        createContextMenuReport("Nakl", element);
    }

    public void onDeleteOrder(FormElement element) throws Exception {
        OrderRemover.createRemover(this, formManager, dataGrid).removeOrder();
    }
}
