/*
 * Wraps the Google Maps support fragment in a custom layout that also carries a two-button outlet
 * filter panel. onCreateView saves its arguments and builds the view: it inflates
 * map_audit_fragment, puts the superclass's map view into the mapLayout container, creates an
 * OutletFilterPanel over the root and sets isInit. onCreate and onResume both call
 * setUpMapIfNeeded, which repeats that build while isInit is false and configures the map's UI
 * once, the first time getMap returns a map. Callers reach the panel through getOutletFilterPanel
 * to read which button is selected and to attach click listeners.
 */
package com.velbetra.agent.forms.AuditWorksite;

import SyncClient.LogHelper;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.velbetra.agent.Controls.MapHoldingRelativeLayout;
import com.velbetra.agent.DataItem.DataColumn;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.forms.R;

public class MapAuditFragment extends SupportMapFragment {

    /**
     * Cached map; it stays null until getMap returns one, and that null check is what keeps
     * setUpMap to a single run.
     */
    private GoogleMap googleMap;

    /**
     * Set to true only after the whole view build succeeds; setUpMapIfNeeded reads it to decide
     * whether to rebuild.
     */
    public boolean isInit = false;

    /**
     * The inflater, container and bundle are kept from onCreateView so setUpMapIfNeeded can repeat
     * the build; they are null before onCreateView runs.
     */
    private LayoutInflater inflater;

    private ViewGroup container;

    private Bundle savedInstanceState;
    /**
     * Created inside getMapView, so it stays null (and getOutletFilterPanel returns null) until a
     * build succeeds.
     */
    private OutletFilterPanel _outletFilterPanel;

    public MapAuditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;

        this.savedInstanceState = savedInstanceState;

        return getMapView(inflater, container, savedInstanceState);
    }


    /**
     * Returns null without doing anything when the inflater is null, which is the case when
     * onCreate calls this before onCreateView has run. On any failure the error is logged, null is
     * returned and isInit stays false, so the next setUpMapIfNeeded tries again.
     */
    private View getMapView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        if (inflater == null)
            return rootView;
        try {
            rootView = inflater.inflate(R.layout.map_audit_fragment, container, false);
            // The superclass creates the real map view; it is added as a child of the layout's map
            // container rather than returned directly.
            View mapView = super.onCreateView(inflater, container, savedInstanceState);

            // If the view with this id is not a MapHoldingRelativeLayout, the cast throws and the
            // generic catch below handles it.
            MapHoldingRelativeLayout layout = (MapHoldingRelativeLayout) rootView.findViewById(R.id.mapLayout);
            layout.addView(mapView);


            _outletFilterPanel = new OutletFilterPanel(rootView);


            isInit = true;
        } catch (NoClassDefFoundError e) {
            LogHelper.ExceptionWrite(e);
            rootView = null;
        } catch (Exception e) {
            LogHelper.ExceptionWrite(e);
            rootView = null;
        }
        return rootView;
    }

    public OutletFilterPanel getOutletFilterPanel() {
        return _outletFilterPanel;
    }

    /**
     * Inner, non-static class, so its click handlers can call the fragment's getResources(). It
     * keeps a two-way toggle that starts with the left button selected; _isLeftClicked is the only
     * state callers read.
     */
    public class OutletFilterPanel{

        private LinearLayout _buttonsPanel;

        private TextView _leftBtnText;
        private TextView _rightBtnText;
        private RelativeLayout _leftButton;
        private RelativeLayout _rightButton;

        private boolean _isLeftClicked = true;

        private View.OnClickListener _onLeftButtonClickListener = null;
        private View.OnClickListener _onRightButtonClickListener = null;

        private View _rootView;


        public OutletFilterPanel(View rootView) {
            this._rootView = rootView;
            initButtons();
        }

        public boolean isAllOutletFilterSelected(){
            // True only while the right button is the selected one.
            return !_isLeftClicked;
        }

        public void setVisibility(boolean value){
            setVisibility(value ? View.VISIBLE : View.GONE);
        }

        /**
         * Values other than VISIBLE, INVISIBLE and GONE are ignored, as is any call made when the
         * buttons layout was not found.
         */
        public void setVisibility(int value){
            if (_buttonsPanel == null || !( (value == View.VISIBLE) || (value == View.INVISIBLE) || (value == View.GONE) ) )
                return;

            _buttonsPanel.setVisibility(value);
        }

        public boolean getVisibility(){
            // Returns true only when the panel exists and is currently GONE.
            return (_buttonsPanel != null) && (_buttonsPanel.getVisibility() == View.GONE);
        }

        /**
         * If buttons_layout is missing, every other field stays null and the panel has no effect.
         */
        private void initButtons(){
            _buttonsPanel = (LinearLayout) _rootView.findViewById(R.id.buttons_layout);
            if (_buttonsPanel != null){
                ViewGroup.LayoutParams lp = _buttonsPanel.getLayoutParams();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Width is two thirds of the screen width, capped at 320 pixels, using integer
                // math: 720 px gives 480, capped to 320; 400 px gives 800 / 3 = 266.
                int preferWidth = ((metrics.widthPixels * 2 / 3 > 320)?320:metrics.widthPixels * 2 / 3);
                lp.width = preferWidth;
                _buttonsPanel.setLayoutParams(lp);
                _leftBtnText = (TextView) _rootView.findViewById(R.id.leftButtonText);
                _rightBtnText = (TextView) _rootView.findViewById(R.id.rightButtonText);
                _leftButton = (RelativeLayout) _rootView.findViewById(R.id.leftButton);
                if (_leftButton != null){
                    // Swaps the backgrounds and text colours so the left button looks selected,
                    // sets the flag, and only then calls the external listener, so that listener
                    // already sees the new state.
                    _leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable bg = getResources().getDrawable(R.drawable.background_map_outlet_filter_selected_button_left);
                            _leftButton.setBackgroundDrawable(bg);
                            bg = getResources().getDrawable(R.drawable.background_map_outlet_filter_button_right);
                            _rightButton.setBackgroundDrawable(bg);

                            if (_leftBtnText != null)
                                _leftBtnText.setTextColor(Color.WHITE);

                            if (_rightBtnText != null)
                                _rightBtnText.setTextColor(Color.BLACK);

                            _isLeftClicked = true;

                            if (_onLeftButtonClickListener != null) {
                                _onLeftButtonClickListener.onClick(v);
                            }
                        }
                    });
                }


                _rightButton = (RelativeLayout) _rootView.findViewById(R.id.rightButton);
                if (_rightButton != null){
                    // Mirror of the left handler: the right button becomes selected and
                    // isAllOutletFilterSelected turns true before the external listener runs.
                    _rightButton.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable bg = getResources().getDrawable(R.drawable.background_map_outlet_filter_selected_button_right);
                            _rightButton.setBackgroundDrawable(bg);
                            bg = getResources().getDrawable(R.drawable.background_map_outlet_filter_button_left);
                            _leftButton.setBackgroundDrawable(bg);

                            if (_rightBtnText != null)
                                _rightBtnText.setTextColor(Color.WHITE);

                            if (_leftBtnText != null)
                                _leftBtnText.setTextColor(Color.BLACK);


                            _isLeftClicked = false;

                            if (_onRightButtonClickListener != null) {
                                _onRightButtonClickListener.onClick(v);
                            }
                        }
                    });
                }

                // Initial state matches a left click but does not call any external listener.
                Drawable bg = getResources().getDrawable(R.drawable.background_map_outlet_filter_selected_button_left);
                _leftButton.setBackgroundDrawable(bg);
                bg = getResources().getDrawable(R.drawable.background_map_outlet_filter_button_right);
                _rightButton.setBackgroundDrawable(bg);

                if (_leftBtnText != null)
                    _leftBtnText.setTextColor(Color.WHITE);

                if (_rightBtnText != null)
                    _rightBtnText.setTextColor(Color.BLACK);

                _isLeftClicked = true;
            }
        }

        /**
         * Called after the panel updates its own state; passing null stops forwarding.
         */
        public void setLeftButtonOnClickListener(View.OnClickListener l){
            _onLeftButtonClickListener = l;
        }

        public void setRightButtonOnClickListener(View.OnClickListener l){
            _onRightButtonClickListener = l;
        }

        /**
         * Returns the label TextView, not the clickable RelativeLayout that carries the listener.
         */
        public TextView getLeftButton(){
            return _leftBtnText;
        }

        public TextView getRightButton(){
            return _rightBtnText;
        }

        /**
         * Builds an empty table with the same three columns as OutletFilterFragment.getFilterData.
         * It returns that table, with no rows, when the right button is selected, and null when
         * the left one is.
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

            if (!isAllOutletFilterSelected()) {
                dtd = null;
            }

            return dtd;

        }
    }


    /**
     * Factory that returns a new fragment with no arguments.
     */
    public static MapAuditFragment getInstance() {
        return new MapAuditFragment();
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onCreate runs before onCreateView, so the rebuild inside setUpMapIfNeeded returns at
        // once here; onResume calls it again once the view exists.
        setUpMapIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Retries the view build until isInit is set, then configures the map the first time one is
     * available.
     */
    private void setUpMapIfNeeded() {
        if (!isInit)
            getMapView(inflater, container, savedInstanceState);

        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            // getMap returns null while the map is not ready; in that case setup is retried on the
            // next onResume.
            googleMap = getMap();
            if (googleMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Uses normal map tiles and enables the my-location button, compass, scrolling, zoom controls
     * and zoom gestures; rotation and tilt gestures are turned off.
     */
    private void setUpMap() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
    }


}
