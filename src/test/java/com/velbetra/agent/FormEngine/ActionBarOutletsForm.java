/*
 * Test activity for a form with an action bar. A grid fills the content, and a FormManager built
 * on the form's own MADataContext reads this form's settings rows and binds them; outletGrid
 * matches the element of that name. Menu creation is handed to the manager so the
 * actionbar.cmbRegion combo can be placed in the bar.
 */
package com.velbetra.agent.FormEngine;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.R;

/** A form whose region combo sits in the action bar (rows "actionbar.*" of its settings). */
public class ActionBarOutletsForm extends ActionBarActivity {
    ActionBar formActionBar;
    Grid outletGrid;
    FormManager formManager;
    final MADataContext formContext = new MADataContext();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AppCompat theme is set before super.onCreate so that getSupportActionBar returns a
        // bar.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        outletGrid = new Grid(this);
        setContentView(outletGrid);
        formActionBar = getSupportActionBar();
        try {
            formManager = new FormManager(this, formContext);
            formManager.buildHierarchy();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // formManager is set in onCreate, which runs before the options menu is created.
        formManager.onCreateActionBarMenu(menu);
        return true;
    }
}
