/*
 * Builds a caption bar whose handle opens a sliding drawer holding a table of labelled filter
 * rows. Rows added through addFilter are kept in a map by mapping name and counted as visible. The
 * drawer may open only while filters are allowed and at least one row is visible, and
 * updateFilterPanelState re-locks or unlocks the drawer and shows or hides the marker after either
 * input changes. Apply and Reset buttons are created lazily on the bottom bar. Their internal
 * listeners close the drawer and then forward the click to the caller's listener, and Apply first
 * asks the before-apply listener, which can veto it.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.OnBeforeApplyFilterListener;
import com.velbetra.agent.forms.R;

import java.util.HashMap;

public class ActivityCaption extends LinearLayout implements IFilterPanel {

    private Button applyButton, resetButton;
    TextView handleButton;
    MultiDirectionSlidingDrawer mDrawer;
    private OnClickListener onApplyFilterClickListener, onResetFilterClickListener;
    private OnClickListener onApplyFilterListener, onResetFilterListener;
    private OnBeforeApplyFilterListener onBeforeApplyFilterListener;
    private HashMap<String, TableRow> _mapFilterRows;
    private TableLayout filterTableLayout;
    private android.widget.ImageView filterMarker;
    private boolean bAllowFilters = true;
    private TopBar controlButtonsBar;

    public ActivityCaption(Context context) {
        this(context, null);
    }

    public ActivityCaption(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyButton = resetButton = null;

        // In the layout editor the constructor stops here, so the row map and all child view
        // references stay unset.
        if (this.isInEditMode())
            return;

        _mapFilterRows = new HashMap<String, TableRow>();


        // Only instances created from code, which have no XML attributes, get fill-parent params
        // and top gravity; XML-inflated ones keep the params from their layout.
        if (attrs == null) {
            final LayoutParams mainLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            setLayoutParams(mainLayout);
            setGravity(Gravity.TOP);
        }

        // Inflating without attaching returns the panel root, which is then added by hand; the
        // findViewById lookups below rely on it being attached.
        final View v = LayoutInflater.from(context).inflate(R.layout.filter_panel, this, false);
        addView(v);

        filterMarker = (ImageView) this.findViewById(R.id.filter_marker);
        mDrawer = ((MultiDirectionSlidingDrawer) this.findViewById(R.id.drawer));
        handleButton = (TextView) mDrawer.getHandle().findViewById(R.id.handle_button);

        // The visible count is still 0 here, so the drawer always starts locked until the first
        // addFilter.
        if (isAllowFilters())
            mDrawer.unlock();
        else
            mDrawer.lock();

        filterTableLayout = (TableLayout) this.findViewById(R.id.filterTableLayout);

        //bottom buttons
        controlButtonsBar = ((TopBar) this.findViewById(R.id.filter_apply_buttons));
        // Collapse only closes an open drawer and calls neither the apply nor the reset listener.
        controlButtonsBar.addButton(MnGlobals.str("dbr_Collapse"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowFilters()) {
                    //Если закрываем фильтр без применения
                    if (mDrawer.isOpened())
                        mDrawer.animateClose();
                }
            }
        });

        // handlers for apply filter
        onApplyFilterListener = new OnClickListener() {
            // This listener is the one attached to the Apply button; the caller's listener is
            // reached only through onApplyFilterClickListener.
            @Override
            public void onClick(View v) {
                if (isAllowFilters())
                    if (mDrawer.isOpened()) //Если закрываем фильтр
                    {
                        // A missing before-apply listener counts as approval; a false return
                        // leaves the drawer open and skips the caller's listener.
                        if (onBeforeApplyFilterListener == null
                                || onBeforeApplyFilterListener.onBeforeApplyFilter()) {
                            mDrawer.animateClose();
                            if (onApplyFilterClickListener != null)
                                onApplyFilterClickListener.onClick(v);
                        }
                    }
            }
        };

        // handlers for reset filter
        onResetFilterListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowFilters())
                    if (mDrawer.isOpened()) //Если закрываем фильтр
                    {
                        // Reset has no veto step: it always closes the drawer first and then
                        // forwards the click.
                        mDrawer.animateClose();
                        if (onResetFilterClickListener != null)
                            onResetFilterClickListener.onClick(v);
                    }
            }
        };
    }

    @Override
    public void setOnBeforeApplyFilterListener(OnBeforeApplyFilterListener listener) {
        onBeforeApplyFilterListener = listener;
    }

    @Override
    public Button getApplyButton(OnClickListener onClickListener, boolean recreateButton) {
        // The button is added to the bar only once, and recreateButton never rebuilds it; the flag
        // only lets a new caller listener replace the stored one. For example, a first call with
        // L1 creates the button for L1, a later (L2, false) keeps L1, and (L2, true) switches to
        // L2.
        if (applyButton == null || recreateButton) {
            if (applyButton == null) {
                applyButton = (Button) controlButtonsBar.addButton(0, MnGlobals.str("dbr_Apply"),
                        onApplyFilterListener);
            }
            onApplyFilterClickListener = onClickListener;
        }

        return applyButton;
    }

    @Override
    public Button getResetButton(OnClickListener onClickListener, boolean recreateButton) {
        if (resetButton == null || recreateButton) {
            if (resetButton == null) {
                // Reset is inserted at index 1 when Apply already exists, otherwise at index 0.
                resetButton = (Button) controlButtonsBar.addButton(
                        applyButton == null ? 0 : 1, MnGlobals.str("dbr_Reset"), onResetFilterListener);
            }
            onResetFilterClickListener = onClickListener;
        }

        return resetButton;
    }

    @Override
    public void addFilter(String mappingName, String label, View filterView) {
        // A null or empty mapping name or a null view is ignored, and nothing is counted.
        if (CmnUtil.IsNullOrEmpty(mappingName) || (filterView == null))
            return;

        TableRow filterRow = new TableRow(getContext());
        filterRow.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        int vertPadding = CmnUtil.convertDPtoPX(3, getResources());
        filterRow.setPadding(0, vertPadding, 0, vertPadding);
        filterRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        TableRow.LayoutParams filterViewPars = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        // For a check box the label column carries the text, so the box's own text is cleared and
        // the row loses its vertical padding.
        if (filterView instanceof CheckBox) {
            ((CheckBox) filterView).setText(CmnUtil.EmptyString);
            filterRow.setPadding(0, 0, 0, 0);
        }

        TextView labelView = new TextView(getContext());
        labelView.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        // TextView.setMinWidth takes pixels, so this minimum does not scale with density, unlike
        // the dp-converted paddings.
        labelView.setMinWidth(100);
        labelView.setTextColor(Color.argb(255, 0, 0, 0));
        labelView.setText(CmnUtil.convertNewLinesFromSQL(label));
        labelView.setPadding(0,0,CmnUtil.convertDPtoPX(5, getResources()),0);
        filterRow.addView(labelView);

        filterView.setLayoutParams(filterViewPars);
        filterRow.addView(filterView);
        filterTableLayout.addView(filterRow);

        // Each new row counts as visible, so the first filter unlocks the drawer when filters are
        // allowed. Reusing a mapping name replaces the map entry, but the earlier row stays in the
        // table and in this count.
        visibleFiltersCount++;
        updateFilterPanelState();

        _mapFilterRows.put(mappingName, filterRow);
    }

    @Override
    public void setFilterVisibility(String mappingName, boolean bVisible) {
        if (CmnUtil.IsNullOrEmpty(mappingName) || !_mapFilterRows.containsKey(mappingName))
            return;

        int visibility = bVisible ? View.VISIBLE : View.GONE;

        TableRow row = _mapFilterRows.get(mappingName);
        // The count moves only on a real change, so repeating the same visibility for a row never
        // shifts it. The row's children are hidden along with it.
        if (row.getVisibility() != visibility) {
            row.setVisibility(visibility);
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).setVisibility(visibility);
            }

            visibleFiltersCount += bVisible ? 1 : -1;
            updateFilterPanelState();
        }
    }

    public void setAllowFilters(boolean bAllow) {
        bAllowFilters = bAllow;
        // An open drawer is closed before updateFilterPanelState locks it.
        if (!bAllowFilters && isFilterPanelOpened())
            hideFilterPanel();

        updateFilterPanelState();
    }

    private void updateFilterPanelState() {
        if (isAllowFilters()) {
            mDrawer.unlock();
            if (filterMarker != null && filterMarker.getVisibility() == View.GONE)
                filterMarker.setVisibility(View.VISIBLE);
        } else {
            mDrawer.lock();
            if (filterMarker != null && filterMarker.getVisibility() == View.VISIBLE)
                filterMarker.setVisibility(View.GONE);
        }
    }

    /**
     * Example: filters are allowed, but both rows are hidden through setFilterVisibility, so the
     * count is 0, the drawer is locked, and toggle and show do nothing.
     */
    private boolean isAllowFilters() {
        return bAllowFilters && visibleFiltersCount > 0;
    }

    public void setActivityCaption(String caption) {
        handleButton.setText(caption);
    }

    public TextView getCaptionLabel() {
        return handleButton;
    }

    @Override
    public void toggleFilterPanel() {
        if (isAllowFilters())
            mDrawer.animateToggle();
    }

    @Override
    public void showFilterPanel() {
        if (isAllowFilters())
            if (!isFilterPanelOpened())
                mDrawer.animateOpen();
    }

    private int visibleFiltersCount = 0;
    @Override
    public int getFiltersCount(){
        // This counts every mapped row, hidden ones included, unlike getVisibleFiltersCount.
        return _mapFilterRows.size();
    }
    @Override
    public int getVisibleFiltersCount(){
        return visibleFiltersCount;
    }

    @Override
    public void hideFilterPanel() {
        // Unlike toggle and show, hiding ignores the allow state, so an open drawer can always be
        // closed.
        if (isFilterPanelOpened())
            mDrawer.animateClose();
    }

    public boolean isFilterPanelOpened() {
        return mDrawer.isOpened();
    }

}
