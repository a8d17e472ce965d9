/*
 * Shows outlet search results in a sliding drawer and reports the chosen result's coordinates and
 * point id to a handler the caller supplies. onActivityCreated must run before either public
 * search method, because it builds the data service, drawer, progress bar and list adapter that
 * those methods use. A search opens the drawer if it is closed, sizes the container, shows the
 * progress bar and empties the list. SearchListAdapter is then filled either from the remote
 * service callback searchResultClient or from a local data item refresh. Clicking or selecting a
 * row makes the adapter read that row's latitude, longitude and PointId and pass them to the
 * handler stored by the latest search call.
 */
package com.velbetra.agent.forms.outletsmap;

import Common.CmnUtil;

import BradeRio.onSyncCommands.OnSyncCommand;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.velbetra.agent.Controls.MultiDirectionSlidingDrawer;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.SearchDataService;

public class SearchResultFragment extends Fragment {
    private MultiDirectionSlidingDrawer resultDrawer;
    private ProgressBar searchProgress;
    private ListView searchResultList;
    private SearchListAdapter searchListAdapter;
    private SearchDataService searchDataService;
    /**
     * Each search call overwrites this, so only the caller of the latest search receives
     * selections; while it is null, selections are dropped.
     */
    private OnSearchResultSelected onRequestPositionChangeHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_result_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The connector and service are built once per activity creation, and the remote search
        // path depends on them.
        OnSyncDirectConnector connector = new OnSyncDirectConnector(getView().getContext());
        searchDataService = new SearchDataService(connector);

        resultDrawer = (MultiDirectionSlidingDrawer)getView().findViewById(R.id.search_result_drawer);
        searchProgress = (ProgressBar)getView().findViewById(R.id.search_progress);
        searchResultList = (ListView)getView().findViewById(R.id.search_result_list);

        searchListAdapter = new SearchListAdapter();
        searchResultList.setAdapter(searchListAdapter);
        // Clicks and key or trackball selection both go through itemSelected, so either input
        // reports the row in the same way.
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchListAdapter.itemSelected(position);
            }
        });
        searchResultList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                searchListAdapter.itemSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        TextView searchTitle = (TextView)getView().findViewById(R.id.search_title);
        if (searchTitle != null){
            searchTitle.setText(MnGlobals.str("dbr_searchResult_title"));
        }
    }

    /**
     * Remote search: the list is cleared and the service is asked for results near mapCenter,
     * which arrive later through searchResultClient.
     */
    public void doSearchForString(String searchString, LatLng mapCenter, OnSearchResultSelected onChangePositionHandler){
        onRequestPositionChangeHandler = onChangePositionHandler;
        if(!isDrawersVisible()){
            resultDrawer.open();
        }

        resetState();
        doSearch(searchString, mapCenter);
    }

    /**
     * Local search: it takes the same drawer and reset steps as the remote search, but results
     * come from the local data item query in doSearch(String).
     */
    public void doLocalSearchForString(String searchString, OnSearchResultSelected onChangePositionHandler){
        onRequestPositionChangeHandler = onChangePositionHandler;

        if(!isDrawersVisible()){
            resultDrawer.open();
        }

        resetState();
        doSearch(searchString);
    }

    /**
     * Sizes the result container to 40% of the screen height, e.g. a 1920 px screen gives
     * (int)(1920 * 0.4) = 768 px. It then shows the spinner and clears the list so old results are
     * not shown while waiting.
     */
    private void resetState(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.search_relative_container);
        // The cast expects the container's parent to be a LinearLayout, and the new height is
        // written into the existing params object.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout.getLayoutParams();

        int height = (int) (outMetrics.heightPixels * 0.4);
        lp.height = height;
        searchProgress.setVisibility(View.VISIBLE);
        // Passing null makes the adapter fall back to its empty table, which gives a count of
        // zero.
        searchListAdapter.setDataTable(null);
    }

    /**
     * Callback for the remote search. Progress updates are ignored, so only a result or an error
     * ends the spinner.
     */
    OnSyncDirectConnector.OnSyncClientDirect searchResultClient = new OnSyncDirectConnector.OnSyncClientDirect() {
        @Override
        public void commandReceived(OnSyncCommand command) {
            // The result table is expected under the "SearchResult" parameter; a missing key or a
            // value of another type throws here.
            DataTable outletData = (DataTable)command.getParamsDictionary().get("SearchResult").getObjectValue();
            searchProgress.setVisibility(View.GONE);
            searchListAdapter.setDataTable(outletData);
        }

        @Override
        public void progressMax(Long total) {

        }

        @Override
        public void progressCurrent(Long current) {

        }

        @Override
        public void commandError(Object args, Exception e) {
            CmnUtil.showAlertMessage(getView().getContext(), e.getMessage());
            searchProgress.setVisibility(View.GONE);
            // After the alert for a failed remote search, the drawer is closed rather than left
            // open and empty.
            hide();
        }
    };

    /**
     * Runs the "ClientAddress.FindByCA" data item with SearchPattern set to the search text. The
     * refresh happens inside this call, so the list is filled before the method returns.
     */
    private void doSearch(String searchString){
        MADataContext searchContext = new MADataContext();
        searchContext.set("SearchPattern", searchString);
        DataItem searchOutletDataItem = searchContext.getDataItem("ClientAddress.FindByCA");
        try {
            searchOutletDataItem.refresh(searchContext);
            searchProgress.setVisibility(View.GONE);
            searchListAdapter.setDataTable(searchOutletDataItem.getDataTable());
        }
        catch (Exception ex){
            searchProgress.setVisibility(View.GONE);
            CmnUtil.showAlertMessage(getView().getContext(), ex.getMessage());
            LogHelper.ExceptionWrite(ex);
            Log.e("OutletDetails", "Error online command", ex);
        }

    }

    /**
     * An exception thrown while starting the request is handled like a callback error: the alert
     * is shown, the spinner hidden, the drawer closed and the error logged.
     */
    private void doSearch(String searchString, LatLng mapCenter){
        try{
            searchDataService.getSearchResult(searchString, mapCenter, searchResultClient);
        }
        catch (Exception ex){
            CmnUtil.showAlertMessage(getView().getContext(), ex.getMessage());
            searchProgress.setVisibility(View.GONE);
            hide();
            LogHelper.ExceptionWrite(ex);
            Log.e("OutletDetails", "Error online command", ex);
        }

    }

    public void hide(){
        if(isDrawersVisible()){
            resultDrawer.close();
        }
    }

    /**
     * Reads the drawer state directly, so resultDrawer must already have been set by
     * onActivityCreated.
     */
    public boolean isDrawersVisible(){
        return resultDrawer.isOpened();
    }



    /**
     * Feeds the result rows to the list. srcData never holds null, because a shared empty table
     * stands in for missing data.
     */
    public class SearchListAdapter extends BaseAdapter{
        private final DataTable emptyTable = new DataTable();
        private DataTable srcData = emptyTable;
        public void setDataTable(DataTable dataTable){
            if(dataTable == null){
                srcData = emptyTable;
            }
            else {
                srcData = dataTable;
            }
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return srcData.Rows().size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the DataRow itself, while getItemId simply returns the position.
            return srcData.Rows().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataRow dataRow = srcData.Rows().get(position);
            String showName = (String)dataRow.getByName("PointName");
            String showAddress = (String)dataRow.getByName("PointAddressName");

            View resultView;
            if(convertView != null){
                resultView = convertView;
            }
            else{
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                resultView = inflater.inflate(R.layout.search_list_item, parent, false);
            }
            TextView titleLabel = (TextView)resultView.findViewById(R.id.search_outlet_title);
            titleLabel.setText(showName);
            TextView addressLabel = (TextView)resultView.findViewById(R.id.search_outlet_address);
            addressLabel.setText(showAddress);
            return resultView;
        }

        /**
         * Builds a LatLng from the row's Latitude and Longitude and passes it, with PointId, to
         * the handler. The casts expect Double and String values, and a null coordinate fails when
         * unboxed.
         */
        public void itemSelected(int position) {
            DataRow dataRow = srcData.Rows().get(position);
            Double latitude = (Double)dataRow.getByName("Latitude");
            Double longitude = (Double) dataRow.getByName("Longitude");
            String clientAddressId = (String) dataRow.getByName("PointId");
            LatLng destPosition = new LatLng(latitude, longitude);
            if(onRequestPositionChangeHandler != null){
                onRequestPositionChangeHandler.changePosition(destPosition, clientAddressId);
            }
        }
    }

    /**
     * Callback that a search caller supplies to receive the chosen result's position and its
     * PointId.
     */
    public interface OnSearchResultSelected {
        public void changePosition(LatLng destPosition, String clientAddressId);
    }

    public interface OnRequestPositionChange {
        public void changePosition(LatLng destPosition);
    }
}
