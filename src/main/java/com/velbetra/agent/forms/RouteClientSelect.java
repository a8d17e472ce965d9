/*
 * Picker form listing client addresses in a grid. Choosing one copies that row's key into the form
 * context and closes with success.
 */
package com.velbetra.agent.forms;

import android.widget.TextView;

import com.velbetra.agent.Controls.ActivityCaption;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MAException;

public class RouteClientSelect extends MnBaseForm{

    private ActivityCaption formCaption;
    private TextView comment;
    private Grid dataGrid;

    public RouteClientSelect() {

    }

    @Override
    public void onResolveView() {
        super.onResolveView();

        formCaption = (ActivityCaption) findViewById(R.id.formCaption);
        dataGrid = (Grid) findViewById(R.id.grid);
        comment = (TextView) findViewById(R.id.comment);
    }

    /**
     * Reads the current row through the form element named dataGrid rather than through the
     * dataGrid field, and sets its key fields on formContext.
     */
    public void onAddressSelect(FormElement formElement) throws MAException {
        FormElement dataGridElement = formManager.getElementByName("dataGrid");
        DataItem gridItem = dataGridElement.getDataItem();
        DataKey key = gridItem.getRowAsKey();
        formContext.setKey(key);
        returnSuccess();
    }
}
