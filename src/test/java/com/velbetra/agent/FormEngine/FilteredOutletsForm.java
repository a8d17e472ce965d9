/*
 * Test activity for a form with filters: a caption sits above a grid of fixed height, and a
 * FormManager on the form's own context builds the FilteredOutletsForm element rows. The tests
 * expect the filter.txtName text box to appear in the caption's filter drawer. They also expect
 * the btnFilterApply button to refresh the grid, which lists it as its dependency.
 */
package com.velbetra.agent.FormEngine;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.LinearLayout;

import com.velbetra.agent.Controls.ActivityCaption;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.R;

/** A form with a caption whose drawer holds the filters of its settings rows ("filter.*"). */
public class FilteredOutletsForm extends ActionBarActivity {
    ActivityCaption formCaption;
    Grid outletGrid;
    FormManager formManager;
    final MADataContext formContext = new MADataContext();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        formCaption = new ActivityCaption(this);
        outletGrid = new Grid(this);
        root.addView(formCaption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The grid gets a fixed height of 600 pixels rather than wrapping its content.
        root.addView(outletGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));
        setContentView(root);
        try {
            // Built after setContentView, so the caption and grid already exist and are attached
            // when the manager runs.
            formManager = new FormManager(this, formContext);
            formManager.buildHierarchy();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
