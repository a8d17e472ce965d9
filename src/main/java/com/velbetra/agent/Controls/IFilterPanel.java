/*
 * Contract for a filter panel that holds named filter rows and tracks how many of them are
 * visible. It exposes apply and reset buttons with their click listeners and lets a before-apply
 * listener approve filtering.
 */
package com.velbetra.agent.Controls;

import android.view.View;
import android.widget.Button;

import com.velbetra.agent.Controls.GridControls.Common.OnBeforeApplyFilterListener;

public interface IFilterPanel
{
    void setOnBeforeApplyFilterListener(OnBeforeApplyFilterListener onBeforeApplyFilterListener);

    void toggleFilterPanel();

    void showFilterPanel();

    void hideFilterPanel();

    int getFiltersCount();

    int getVisibleFiltersCount();

    Button getApplyButton(View.OnClickListener onClickListener, boolean recreateButton);

    Button getResetButton(View.OnClickListener onClickListener, boolean recreateButton);

    void setFilterVisibility(String mappingName, boolean bVisible);

    void addFilter(String mappingName, String label, View filterView);
}
