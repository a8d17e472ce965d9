/*
 * Shows a checkbox list of outlet filters loaded from the server and turns the user's choice into
 * a table of FilterGroupId, FilterItemId and Value rows. activate asks OutletOnMapDataService for
 * the filter configuration while showing a progress bar. The reply arrives through commandReceived
 * or commandError, and setData then builds the checkboxes. onCheckedChanged keeps the "all"
 * checkbox and the concrete filter checkboxes mutually exclusive. onActivityCreated must run
 * before activate or any reply, because it looks up the container and loader views they use.
 */
package com.velbetra.agent.forms.AuditWorksite;

import Common.CmnUtil;

import BradeRio.onSyncCommands.OnSyncCommand;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velbetra.agent.DataItem.DataColumn;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.OutletOnMapDataService;

import java.util.HashMap;
import java.util.Map;

public class OutletFilterFragment extends Fragment implements OnSyncDirectConnector.OnSyncClientDirect, CompoundButton.OnCheckedChangeListener {

    /**
     * Null until the first reply arrives; activate uses this to decide whether a request is still
     * needed.
     */
    private DataTable filterData;

    private LinearLayout filterContainer;
    private ProgressBar filterLoader;
    private CheckBox allCheckBox;
    private CheckBox routeCheckBox;

    /**
     * Holds only the concrete filter checkboxes, not "all" or route. HashMap iteration order
     * decides the order of rows in getFilterData, not the display order.
     */
    private HashMap<CheckBox, FilterItem> filterMap = new HashMap<>();

    /**
     * Re-entrancy guard: the setChecked calls made inside onCheckedChanged fire the same listener
     * again.
     */
    boolean inOnChecked = false;

    public OutletFilterFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.filter_layout_fragment, null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        filterContainer = (LinearLayout) getView().findViewById(R.id.filter_container);
        filterLoader = (ProgressBar) getView().findViewById(R.id.filter_loader);
        hideLoader();

    }

    private void showLoader() {
        filterLoader.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        filterLoader.setVisibility(View.GONE);
    }


    /**
     * Each call made before a reply sends another request, because filterData stays null until
     * commandReceived.
     */
    public void activate(OutletOnMapDataService outletOnMapDataService) {
        if (filterData == null) {
            showLoader();
            outletOnMapDataService.requestFilterConfig(this);
        }
    }


    public void setData(DataTable data) {
        this.filterData = data;
        initFilters();
    }

    /**
     * Always returns a table with the three columns. Rows are added only when data is loaded and
     * "all" is unchecked: one per checked concrete checkbox, holding its group id, item id and the
     * integer 1. For example, with two of five filters ticked, the table has two rows; an empty
     * table covers both "all" and "nothing chosen".
     */
    public DataTable getFilterData()
    {

        DataTable dtd = new DataTable();

        DataColumn dc1 = new DataColumn(0, "FilterGroupId");
        DataColumn dc2 = new DataColumn(1, "FilterItemId");
        DataColumn dc3 = new DataColumn(2, "Value");


        dc1.setType(1);
        dc2.setType(1);
        dc3.setType(1);


        dtd.Columns().addColumn(dc1);
        dtd.Columns().addColumn(dc2);
        dtd.Columns().addColumn(dc3);

        if (filterData != null && !allCheckBox.isChecked()) {

            Object[] sourData = null;

            for (Map.Entry<CheckBox, FilterItem> entry : filterMap.entrySet()) {
                if (entry.getKey().isChecked()){
                    sourData = new Object[]{entry.getValue().getFilterGroupId(), entry.getValue().getFilterItemId(), 1};
                    DataRow dr = dtd.Rows().newRow();
                    for (int i = 0; i < sourData.length; i++) {
                        dr.set(i, sourData[i]);
                    }
                    dtd.Rows().add(dr);
                }
            }

        }

        return dtd;

    }

    private void initFilters() {
        // Checkboxes are built only once; a later setData replaces filterData but leaves the
        // existing checkboxes as they are.
        if (allCheckBox == null || routeCheckBox == null) {
            appendAllItem();
            appendRouteItem();

            // Each filter row becomes a FilterItem and an unchecked checkbox labelled with its
            // ItemName.
            for (DataRow dr : filterData.Rows()) {
                FilterItem fi = new FilterItem(dr);
                filterMap.put(appendCheckBox(fi.getItemName()), fi);
            }
        }
    }

    private void appendAllItem() {

        // Checking "all" here fires onCheckedChanged, which clears concrete boxes; the map is
        // still empty at this point.
        allCheckBox = appendCheckBox("Все");
        allCheckBox.setChecked(true);
    }

    private void appendRouteItem() {

        routeCheckBox = appendCheckBox("Маршрут");
        // This fires onCheckedChanged for a box other than "all", which unchecks "all"; the
        // explicit uncheck below then leaves route checked and "all" unchecked.
        routeCheckBox.setChecked(true);
        // Route cannot be changed by the user, and since it is not in filterMap it never adds a
        // row to getFilterData.
        routeCheckBox.setEnabled(false);
        allCheckBox.setChecked(false);

    }


    /**
     * True if "all" is checked or any concrete box is; the route box is ignored. Before data
     * loads, both checks find nothing and the result is false.
     */
    public boolean isLeastOneChecked() {
        if (!checkAllCheckBoxChecked()){
            for (Map.Entry<CheckBox, FilterItem> entry : filterMap.entrySet()){
                if (entry.getKey().isChecked()){
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    public boolean checkAllCheckBoxChecked() {
        return allCheckBox == null ? false : allCheckBox.isChecked();
    }

    public boolean checkRouteCheckBoxChecked() {
        return routeCheckBox == null ? false : routeCheckBox.isChecked();
    }

    /**
     * Every checkbox is appended to the container in call order and uses this fragment as its
     * change listener.
     */
    private CheckBox appendCheckBox(String text) {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        checkBox.setText(text);
        filterContainer.addView(checkBox);
        checkBox.setOnCheckedChangeListener(this);
        return checkBox;
    }

    @Override
    public void commandReceived(OnSyncCommand onSyncCommand) {
        hideLoader();

        // Expects a "Filters" parameter holding a DataTable and passes it to setData.
        DataTable filterListData = (DataTable) onSyncCommand.getParamsDictionary().get("Filters").getObjectValue();
        setData(filterListData);
    }

    @Override
    public void commandError(Object sender, Exception ex) {
        hideLoader();

        // Shows the exception's message in an alert after hiding the loader.
        CmnUtil.showAlertMessage(getActivity(), ex.getMessage());
    }

    @Override
    public void progressMax(Long aLong) {
    }

    @Override
    public void progressCurrent(Long aLong) {

    }

    /**
     * Any change to "all" clears every concrete box; any change to another box unchecks "all". For
     * example, ticking a filter while "all" is checked unchecks "all", and the guard skips the
     * nested call, so the ticked filter stays ticked.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (!inOnChecked) {
            inOnChecked = true;
            if (compoundButton.equals(allCheckBox))
                resetConcreteBoxes();
            else
                resetAll();
            inOnChecked = false;
        }
    }

    private void resetAll() {
        allCheckBox.setChecked(false);
    }

    private void resetConcreteBoxes() {
        for (CheckBox cb : filterMap.keySet()) {
            cb.setChecked(false);
        }
    }

    /**
     * Reads columns of a DataRow by name with an unchecked cast, so a type mismatch surfaces as a
     * ClassCastException where the caller uses the value.
     */
    private class DataView {

        protected DataRow dataRow;

        public DataView(DataRow dataRow) {
            this.dataRow = dataRow;
        }

        protected <T> T getProperty(String propertyName) {
            return (T) dataRow.getByName(propertyName);
        }

        private <T> T getProperty(String propertyName, T defaultValue) {
            T val = (T) getProperty(propertyName);
            return val != null ? val : defaultValue;
        }

        public <T> T getViewProperty(String sourceProperty) {
            return getProperty(sourceProperty);
        }
    }


    /**
     * Reads the FilterGroupId, FilterItemId and ItemName columns of one filter row as strings.
     */
    private class FilterItem extends DataView {

        public FilterItem(DataRow dataRow) {
            super(dataRow);
        }

        public String getFilterGroupId() {
            return getProperty("FilterGroupId");
        }

        public String getFilterItemId() {
            return getProperty("FilterItemId");
        }

        public String getItemName() {
            return getProperty("ItemName");
        }

    }
}
