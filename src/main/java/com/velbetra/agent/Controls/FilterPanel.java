/*
 * A side panel that stacks labelled filter input rows, each keyed by a mapping name, above apply
 * and reset buttons. addFilter builds and registers a row and setFilterVisibility shows or hides
 * one. Both keep visibleFiltersCount up to date, so updateFilterPanelState can hide the whole
 * panel when no filter is visible. Button taps go through internal listeners, which forward to the
 * listeners passed to getApplyButton or getResetButton; apply first asks the before-apply listener
 * for permission.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.OnBeforeApplyFilterListener;
import com.velbetra.agent.forms.R;

import java.util.HashMap;

public class FilterPanel extends FrameLayout implements IFilterPanel
{
    private View.OnClickListener onApplyFilterClickListener;
    private HashMap<String, ViewGroup> _mapFilterRows;
    private OnBeforeApplyFilterListener onBeforeApplyFilterListener;
    private LinearLayout filterTableLayout;
    private int visibleFiltersCount = 0;
    private Button applyButton = null;
    private Button resetButton = null;
    private View.OnClickListener onResetFilterClickListener;

    public FilterPanel(Context context)
    {
        this(context, null);
    }

    public FilterPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater;
        inflater = LayoutInflater.from(context);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.filter_side_panel, this, false);
        // With focus taken before descendants and the container made focusable, the container
        // rather than a filter field holds the initial focus.
        view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        addView(view);

        // In the layout editor preview only the inflated layout is shown; the map, buttons and
        // button texts stay unset, so the methods that use them need a running app.
        if (!isInEditMode())
        {
            _mapFilterRows = new HashMap<String, ViewGroup>();
            filterTableLayout = (LinearLayout) findViewById(R.id.filterTableLayout);
            applyButton = (Button) findViewById(R.id.apply_button);
            resetButton = (Button) findViewById(R.id.reset_button);

            applyButton.setText(MnGlobals.str("dbr_Apply"));
            resetButton.setText(MnGlobals.str("dbr_Reset"));
            applyButton.setOnClickListener(onApplyFilterListener);
            resetButton.setOnClickListener(onResetFilterListener);
        }
    }

    @Override
    public void setOnBeforeApplyFilterListener(OnBeforeApplyFilterListener listener)
    {
        onBeforeApplyFilterListener = listener;
    }

    @Override
    public void toggleFilterPanel()
    {
    }

    @Override
    public void showFilterPanel()
    {
    }

    @Override
    public void hideFilterPanel()
    {
    }

    @Override
    public int getFiltersCount()
    {
        return _mapFilterRows.size();
    }

    @Override
    public int getVisibleFiltersCount()
    {
        return visibleFiltersCount;
    }

    @Override
    public Button getApplyButton(View.OnClickListener onClickListener, boolean recreateButton)
    {
        // The listener is replaced only when recreateButton is true; otherwise the call just
        // returns the existing button. The button itself is never recreated.
        if (recreateButton)
        {
            onApplyFilterClickListener = onClickListener;
        }

        return applyButton;
    }

    @Override
    public Button getResetButton(View.OnClickListener onClickListener, boolean recreateButton)
    {
        if (recreateButton)
        {
            onResetFilterClickListener = onClickListener;
        }

        return resetButton;
    }

    private View.OnClickListener onApplyFilterListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Apply goes ahead when no before-apply listener is set or when it returns true;
            // returning false keeps the apply listener from being called.
            if (onBeforeApplyFilterListener == null || onBeforeApplyFilterListener.onBeforeApplyFilter())

                if (onApplyFilterClickListener != null)
                {
                    onApplyFilterClickListener.onClick(view);
                }
        }
    };

    private OnClickListener onResetFilterListener = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            if (onResetFilterClickListener != null)
                onResetFilterClickListener.onClick(arg0);
        }
    };

    @Override
    public void setFilterVisibility(String mappingName, boolean bVisible)
    {
        // Null or empty names and names never added are ignored.
        if (CmnUtil.IsNullOrEmpty(mappingName) || !_mapFilterRows.containsKey(mappingName))
        {
            return;
        }

        int visibility = bVisible ? View.VISIBLE : View.GONE;

        ViewGroup row = _mapFilterRows.get(mappingName);
        // Returning on an unchanged state keeps the counter exact: hiding the same row twice
        // lowers visibleFiltersCount only once.
        if (row.getVisibility() == visibility)
        {
            return;
        }

        row.setVisibility(visibility);

        // Each child is switched as well, not only the row.
        for (int i = 0; i < row.getChildCount(); i++)
        {
            View view = row.getChildAt(i);

            view.setVisibility(visibility);
        }

        // Example: with three visible filters, hiding one leaves 2, and hiding the other two
        // leaves 0, so the whole panel goes GONE.
        visibleFiltersCount += bVisible ? +1 : -1;
        updateFilterPanelState();
    }

    @Override
    public void addFilter(String mappingName, String label, View filterView)
    {
        // Null or empty names and missing views are dropped silently.
        if (CmnUtil.IsNullOrEmpty(mappingName) || filterView == null)
            return;

        ViewGroup tableRow = null;
        FrameLayout layout;

        // A checkbox shows its label as its own text, so its row has no separate caption.
        if (filterView instanceof CheckBox)
        {
            tableRow = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.filter_side_panel_line_checkbox, this, false);

            layout = (FrameLayout) tableRow.findViewById(R.id.filter_view_layout);
            layout.addView(filterView);
            ((CheckBox) filterView).setText(label);
            ((CheckBox) filterView).setTextColor(Color.rgb(85, 85, 85));
        }
        else
        {
            tableRow = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.filter_side_panel_line_common, this, false);

            layout = (FrameLayout) tableRow.findViewById(R.id.filter_view_layout);
            layout.addView(filterView);
            ((TextView) tableRow.findViewById(R.id.filter_caption)).setText(label);

            if (filterView instanceof EditText)
            {
                ((EditText) filterView).setSingleLine(true);
            }
        }

        filterTableLayout.addView(tableRow);
        // Every new row counts as visible. A repeated mapping name adds another row and raises
        // this count, while the map keeps only the newest row for that name.
        visibleFiltersCount++;

        _mapFilterRows.put(mappingName, tableRow);
        updateFilterPanelState();
    }

    private void updateFilterPanelState()
    {
        int _newVisibilityState = visibleFiltersCount > 0 ? View.VISIBLE : View.GONE;
        if (getVisibility() != _newVisibilityState)
        {
            setVisibility(_newVisibilityState);
        }
    }
}
