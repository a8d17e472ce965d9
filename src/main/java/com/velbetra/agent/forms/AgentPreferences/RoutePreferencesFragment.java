/*
 * Presents route-calculation settings as a preference screen and copies the chosen values into the
 * shared Parameters object. onCreateView looks up the comment, calculate and save-point views and
 * starts in preferences mode. onActivityCreated then fills titles, entry lists and current values
 * from Parameters. savePreferences writes them back, so it must run after onActivityCreated has
 * assigned the preference fields. Choosing the map-and-save option for the last route point opens
 * an embedded map where a tap places a single marker; the save-point button stores that marker as
 * "latitude/longitude", saves the configuration and then calls an optional outside listener.
 */
package com.velbetra.agent.forms.AgentPreferences;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbetra.agent.Controls.MnListPreference;
import com.velbetra.agent.forms.AuditWorksite.MapAuditFragment;
import com.velbetra.agent.forms.R;

public class RoutePreferencesFragment extends PreferenceFragment {
    /**
     * Values accepted by setMode: preferences mode hides the comment and button bars, and
     * calc-route mode shows them.
     */
    public static final int ROUTE_FRAGMENT_PREFERENCES_MODE = 0;
    public static final int ROUTE_FRAGMENT_CALC_ROUTE_MODE = 1;

    private TextView comment;
    private Button btnCalculate;
    private View commentBar;
    private View buttonBar;

    private LinearLayout routeSettingsLayout;
    private MapAuditFragment mapAuditFragment;
    private Button btnSaveGeoPoint;
    /**
     * Point picked on the map; initMarker keeps at most one, and the save-point handler refuses to
     * save while it is null.
     */
    private Marker _marker;
    private GoogleMap _map;
    /**
     * Supplied by the host through setSaveGeoPointOnClickListener and called only after a point
     * has been saved and the settings layout shown again.
     */
    private View.OnClickListener onSaveGeoPointClickListener;

    /**
     * Read once when the class is initialised, so every instance reads and writes the same
     * Parameters object.
     */
    private static Parameters pars = MnGlobals.getInstance().Pars;
    private CheckBoxPreference isCalcAdditionalRoutesPref;
    private ListPreference useAvoidsPref;
    private CheckBoxPreference isOptimalRoutesPref;
    private ListPreference routeCalcModePref;
    private ListPreference lastRoutePointPref;

    public RoutePreferencesFragment() {
        // Layout resource for this fragment; onCreateView expects the view returned by the
        // superclass to contain the route ids it looks up.
        _layoutId = R.layout.agent_preferences_route;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.agent_route_preferences);
    }

    /**
     * Each found view that shows text gets its localised caption. The layout must contain
     * comment_bar and button_bar, because setMode, called last, uses them without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        comment = (TextView)view.findViewById(R.id.calc_route_comment);
        if (comment != null) {
            comment.setText(MnGlobals.str("preferences_create_route_text"));
        }

        btnCalculate = (Button)view.findViewById(R.id.calc_route_button);
        if (btnCalculate != null) {
            btnCalculate.setText(MnGlobals.str("preferences_create_route_text"));
        }
        commentBar = view.findViewById(R.id.comment_bar);
        buttonBar = view.findViewById(R.id.button_bar);
        routeSettingsLayout = (LinearLayout)view.findViewById(R.id.route_settings_layout);
        btnSaveGeoPoint = (Button)view.findViewById(R.id.save_marker_button);
        if (btnSaveGeoPoint != null) {
            btnSaveGeoPoint.setText(MnGlobals.str("preferences_btn_save_point_text"));
        }
        setMode(ROUTE_FRAGMENT_PREFERENCES_MODE);
        return view;
    }

    /**
     * Every key looked up here must exist in agent_route_preferences, loaded in onCreate, or the
     * following calls throw NullPointerException.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PreferenceCategory routeCategory = (PreferenceCategory) findPreference("calc_route_category");
        routeCategory.setTitle(MnGlobals.str("preferences_route_group_title"));

        initCalcModePref();
        initLastRoutePointPref();
        initUseAvoidsPref();

        // Both check boxes start from the values held in Parameters, so the screen opens showing
        // whatever was last copied there.
        isCalcAdditionalRoutesPref = (CheckBoxPreference) findPreference("calc_additional_routes");
        isCalcAdditionalRoutesPref.setTitle(MnGlobals.str("preferences_route_additional_routes_title"));
        isCalcAdditionalRoutesPref.setSummary(MnGlobals.str("preferences_route_additional_routes_summary"));
        isCalcAdditionalRoutesPref.setChecked(pars.CalcAdditionalRoutes);

        isOptimalRoutesPref = (CheckBoxPreference) findPreference("is_optimal_routes");
        isOptimalRoutesPref.setTitle(MnGlobals.str("preferences_route_optimal_routes_title"));
        isOptimalRoutesPref.setSummary(MnGlobals.str("preferences_route_optimal_routes_summary"));
        isOptimalRoutesPref.setChecked(pars.IsOptimalRoute);
    }

    /**
     * Stored values are the fixed keys "driving" and "walking", while the visible entries are
     * localised strings. setValue selects the entry whose key equals pars.RouteCalcMode, so
     * Parameters must hold one of these keys for an item to appear selected.
     */
    private void initCalcModePref()
    {
        CharSequence[] rmValues = new CharSequence[] {"driving", "walking"};
        CharSequence[] rmTexts = new CharSequence[] {MnGlobals.str("preferences_route_calc_mode_driving"), MnGlobals.str("preferences_route_calc_mode_walking")};

        // The cast requires the XML to declare route_calc_mode as MnListPreference, and the
        // summary is cleared rather than localised.
        routeCalcModePref = (MnListPreference) findPreference("route_calc_mode");
        routeCalcModePref.setTitle(MnGlobals.str("preferences_route_calc_mode_title"));
        routeCalcModePref.setSummary("");
        routeCalcModePref.setEntryValues(rmValues);
        routeCalcModePref.setEntries(rmTexts);
        routeCalcModePref.setValue(pars.RouteCalcMode);
    }

    private void initLastRoutePointPref()
    {
        // The keys pair by position with the localised texts below, so both arrays must keep the
        // same order and length.
        CharSequence[] rmValues = new CharSequence[] {"route", "mapSave", "mapAlwaysAsk"};
        CharSequence[] rmTexts = new CharSequence[] {MnGlobals.str("preferences_route_last_point_from_route"), MnGlobals.str("preferences_route_last_point_from_map_and_save"), MnGlobals.str("preferences_route_last_point_from_map")};

        lastRoutePointPref = (MnListPreference) findPreference("last_route_point");
        lastRoutePointPref.setTitle(MnGlobals.str("preferences_route_last_point_title"));
        lastRoutePointPref.setSummary("");
        lastRoutePointPref.setEntryValues(rmValues);
        lastRoutePointPref.setEntries(rmTexts);
        lastRoutePointPref.setValue(pars.LastRoutePoint);
        // Only a change to "mapSave" opens the map at once. The listener runs before the new value
        // is stored, and returning true lets the preference accept it, so the other two keys just
        // change the selection.
        lastRoutePointPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("mapSave"))
                    initMap();
                return true;
            }
        });
    }

    private void initUseAvoidsPref()
    {
        // Three keys, paired by position with the texts, stored in pars.AvoidInRoute through the
        // preference keyed use_toll_roads.
        CharSequence[] rmValues = new CharSequence[] {"none", "tools", "highways"};
        CharSequence[] rmTexts = new CharSequence[] {MnGlobals.str("preferences_route_road_type_no_limits"), MnGlobals.str("preferences_route_road_type_not_tolls"), MnGlobals.str("preferences_route_road_type_not_highway")};

        useAvoidsPref = (MnListPreference) findPreference("use_toll_roads");
        useAvoidsPref.setTitle(MnGlobals.str("preferences_route_road_type_title"));
        useAvoidsPref.setSummary(MnGlobals.str("preferences_route_road_type_summary"));
        useAvoidsPref.setEntryValues(rmValues);
        useAvoidsPref.setEntries(rmTexts);
        useAvoidsPref.setValue(pars.AvoidInRoute);
    }

    public TextView getCommentView() {
        return comment;
    }

    public Button getCalculateButton() {
        return btnCalculate;
    }

    /**
     * The listener is only stored here; initMap binds its own handler to the save button and calls
     * this one after a successful pick.
     */
    public void setSaveGeoPointOnClickListener(View.OnClickListener aOnClickListener){
        onSaveGeoPointClickListener = aOnClickListener;
    }

    /**
     * Copies the values into pars without calling saveConfig; writing the configuration happens
     * only through savePreferences(true).
     */
    @Override
    public void savePreferences()
    {
        savePreferences(false);
    }

    /**
     * Always copies the five values into pars first. With bSaveInXML it also calls saveConfig and
     * reapplies the locale from pars.Language. A failure there is logged and returned rather than
     * thrown, so null means either success or that no save was requested.
     */
    public Exception savePreferences(boolean bSaveInXML)
    {
        Exception result = null;
        pars.CalcAdditionalRoutes = isCalcAdditionalRoutesPref.isChecked();
        pars.AvoidInRoute = useAvoidsPref.getValue();
        pars.IsOptimalRoute = isOptimalRoutesPref.isChecked();
        pars.RouteCalcMode = routeCalcModePref.getValue();
        pars.LastRoutePoint = lastRoutePointPref.getValue();
        if (bSaveInXML) {
            try {
                pars.saveConfig();
                MnGlobals.getInstance().RM.setCurentLocale(pars.Language);
                Parameters.fixLanguageCode();
            } catch (Exception ex) {
                result = ex;
                LogHelper.ExceptionWrite(ex);
            }
        }
        return result;
    }

    /**
     * Any other mode value leaves both bars as they are.
     */
    public void setMode(int fragmentMode)
    {
        if (fragmentMode == ROUTE_FRAGMENT_PREFERENCES_MODE)
        {
            commentBar.setVisibility(View.GONE);
            buttonBar.setVisibility(View.GONE);
        }
        else if (fragmentMode == ROUTE_FRAGMENT_CALC_ROUTE_MODE)
        {
            commentBar.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the previous marker first so only one is on the map; _map must already have been set
     * by initMap.
     */
    private void initMarker(LatLng aPosition) {
        if (_marker != null)
            _marker.remove();
        MarkerOptions options = new MarkerOptions().position(aPosition);
        BitmapDescriptor marketIcon = BitmapDescriptorFactory.fromResource(R.drawable.outlet_marker_in_route);
        options.icon(marketIcon);
        _marker = _map.addMarker(options);
    }

    /**
     * Finds the map fragment on first use and keeps it. If the fragment or its GoogleMap is
     * unavailable, nothing changes and the settings layout stays visible.
     */
    public void initMap(){
        if (mapAuditFragment == null)
            mapAuditFragment = (MapAuditFragment)getFragmentManager().findFragmentById(R.id.route_settings_map_fragment);
        if (mapAuditFragment != null) {
            _map = mapAuditFragment.getMap();
            if (_map != null) {
                _map.setMyLocationEnabled(true);

                // Coordinates use the "latitude/longitude" form written by the save handler, so
                // "55.75/37.61" splits into two parts and becomes LatLng(55.75, 37.61). Any other
                // part count is skipped, and a parse failure is only logged, leaving no marker.
                if (pars.LastRoutePointCoordinates != null) {
                    String userCoords[] = pars.LastRoutePointCoordinates.split("/");
                    if (userCoords.length == 2) {
                        try {
                            LatLng mapsLatLng = new LatLng(Double.parseDouble(userCoords[0]), Double.parseDouble(userCoords[1]));
                            initMarker(mapsLatLng);
                        } catch (Exception ex) {
                            LogHelper.ExceptionWrite(ex);
                        }
                    }
                }

                // Swaps the settings layout for the map and hides the map's outlet filter panel.
                routeSettingsLayout.setVisibility(View.GONE);
                mapAuditFragment.getView().setVisibility(View.VISIBLE);
                mapAuditFragment.getOutletFilterPanel().setVisibility(false);

                // A new click listener replaces the earlier one each time initMap runs.
                btnSaveGeoPoint.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (_marker == null) {
                            CmnUtil.showAlertMessage(getActivity(), MnGlobals.str("preferences_route_last_point_need_point_error"));
                        } else {
                            // Coordinates are written before savePreferences(true) so they are
                            // part of the saved configuration. A save failure is only logged, and
                            // the map is still closed afterwards.
                            pars.LastRoutePointCoordinates = _marker.getPosition().latitude + "/" + _marker.getPosition().longitude;
                            try {
                                Exception saveRet = savePreferences(true);
                                if (saveRet != null) throw saveRet;
                            } catch (Exception ex) {
                                LogHelper.ExceptionWrite(ex);
                            }
                            routeSettingsLayout.setVisibility(View.VISIBLE);
                            mapAuditFragment.getView().setVisibility(View.INVISIBLE);
                            if (onSaveGeoPointClickListener != null)
                                onSaveGeoPointClickListener.onClick(view);
                        }
                    }
                });

                // Each tap moves the single marker to the tapped point; with no stored
                // coordinates, this is the only way _marker gets set.
                _map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        initMarker(latLng);
                    }
                });
            }
        }
    }
}
