/*
 * Connects a text-filter fragment to the grid element named by the "Grid" property and registers
 * it to hear that grid's refreshes. It can also place the fragment in a wrapping layout, anchor it
 * to another element and set its voice button and visibility. initialize applies these settings in
 * order, then calls refresh, which notifies the fragment of refreshed grid data only while the
 * element is visible.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Controls.MnTextFilterFragment;
import com.velbetra.agent.DataItem.DataKey;

public class FormElementGridFilter extends FormElement {

    private MnTextFilterFragment _textFilterFragment;

    public FormElementGridFilter(Fragment element, DataKey ruleOutKey, FormManager mgr) throws Exception {
        super(ruleOutKey, mgr);

        // Check that this is MnTextFilterFragment
        if (!(element instanceof MnTextFilterFragment)) {
            throw new IllegalArgumentException("Wrong element type. MnTextFilterFragment is required");
        }

        _textFilterFragment = (MnTextFilterFragment) element;
    }

    public void initialize() {
        setFilteredGrid();
        setWrapLayout();
        setAnchorView();
        setVoiceInputButtonVisible();
        setVisible();
        refresh();
    }

    private void setFilteredGrid() {
        // No "Grid" property means no grid is attached and no error is raised; a name that matches
        // no element, or an element whose view is not an IMnGrid, throws.
        if (extProperties.containsKey("Grid") && !CmnUtil.IsNullOrEmpty(extProperties.get("Grid"))) {
            FormElement el = _formManager.getElementByName(extProperties.get("Grid"));

            if (el == null || !(el.getView() instanceof IMnGrid)) {
                throw new IllegalArgumentException("Wrong element type. IMnGrid is required");
            }
            // Refresh notifications are registered only for CustomGrid and Grid views; another
            // IMnGrid type is filtered but does not notify the fragment.
            _textFilterFragment.setFilteredGrid(((IMnGrid) el.getView()));

            //register as textFilter listener for grid
            if (el.getView() instanceof CustomGrid) {
                ((CustomGrid) el.getView()).setOnGridRefreshedForTextFilterListener(_textFilterFragment);
            } else if (el.getView() instanceof Grid) {
                ((Grid) el.getView()).setOnGridRefreshedForTextFilterListener(_textFilterFragment);
            }

        }
    }

    private void setWrapLayout() {
        if (extProperties.containsKey("LayoutId") && !CmnUtil.IsNullOrEmpty(extProperties.get("LayoutId"))) {
            // A layout id that finds no view is skipped silently; a found view must be a
            // LinearLayout or RelativeLayout.
            View el = _formManager.getFormElementViewById(extProperties.get("LayoutId"));
            if (el != null) {
                if (!(el instanceof LinearLayout) && !(el instanceof RelativeLayout)) {
                    throw new IllegalArgumentException("Wrong element type. RelativeLayout or LinearLayout is required");
                }
                _textFilterFragment.setWrapLayout(((ViewGroup) el));
            }
        }
    }


    /**
     * Sets anchor view to the MnTextFilterFragment
     */
    private void setAnchorView() {
        if (extProperties.containsKey("Anchor") && !CmnUtil.IsNullOrEmpty(extProperties.get("Anchor"))) {
            FormElement el = _formManager.getElementByName(extProperties.get("Anchor"));

            // An anchor name that matches no element or view is skipped silently.
            if (el != null && el.getView() != null) {
                _textFilterFragment.setAnchorView(el.getView());
            }

        }
    }

    /**
     * Show or hide Voice input button.
     */
    private void setVoiceInputButtonVisible() {
        if (extProperties.containsKey("VoiceInput") && !CmnUtil.IsNullOrEmpty(extProperties.get("VoiceInput"))) {
            // The voice button shows unless the value is "false" in any case; an absent or empty
            // value shows it.
            _textFilterFragment.setVoiceButtonVisible(!extProperties.get("VoiceInput").equalsIgnoreCase("false"));
        } else {
            _textFilterFragment.setVoiceButtonVisible(true);
        }
    }

    private void setVisible() {
        // Without a "Visible" property the fragment stays hidden; with one, the element's
        // visibility condition decides.
        if (extProperties.containsKey("Visible")) {
            _textFilterFragment.setVisible(!isNotVisible());
        } else {
            _textFilterFragment.setVisible(false);
        }
    }

    public void refresh() {
        if (!isNotVisible()) {
            _textFilterFragment.onGridDataRefreshed();
        }
    }
}
