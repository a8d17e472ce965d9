/*
 * Test activity for the main form: a toolbar, a region combo and an outlet grid are stacked
 * vertically. A FormManager on the form's own context builds the RegionOutletsForm element rows.
 * The regionCombo and outletGrid fields match element ids, and the toolbar.lnkSouth link ends up
 * inside the toolbar. Tests read formContext to see the values that rules and selections write.
 */
package com.velbetra.agent.FormEngine;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.LinearLayout;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.TopBar;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.R;

/**
 * A form whose elements come from FormElementSettings.List rows: the FormManager binds each row
 * by name to one of these fields.
 */
public class RegionOutletsForm extends ActionBarActivity {
    TopBar toolbar;
    ComboBox regionCombo;
    Grid outletGrid;
    FormManager formManager;
    final MADataContext formContext = new MADataContext();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new TopBar(this, null);
        regionCombo = new ComboBox(this);
        outletGrid = new Grid(this);
        root.addView(toolbar);
        root.addView(regionCombo);
        root.addView(outletGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));
        setContentView(root);
        try {
            // Built after the views are in place, so the elements it binds have attached views.
            formManager = new FormManager(this, formContext);
            formManager.buildHierarchy();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
