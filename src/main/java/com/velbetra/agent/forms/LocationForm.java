/*
 * Shows a location held in the form context (Latitude, Longitude, Accuracy, ReceiveDate,
 * DataSource and an optional Comment) as text lines and, when the ShowLocationMap setting allows,
 * as a marker on a map. Starting values can come from a data method named by GetLocationMethod.
 * New values come from a GeoManager location task in GPS mode, or from a long press on the map in
 * manual mode. Both routes go through onGeoTaskDataChanged, which writes the context, marks the
 * data as changed and redraws the text and the marker. workMode holds the one active mode, and
 * every way of leaving the form cancels the GPS task. The task listener is detached on pause and
 * attached again on resume by group name.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import Lib.QuickActions.ActionItem;
import Lib.QuickActions.QuickActionDropDown;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.GeoService.GeoInfo;
import com.velbetra.agent.forms.GeoService.GeoManager;
import com.velbetra.agent.forms.GeoService.GeoTaskBase;
import com.velbetra.agent.forms.GeoService.GeoTaskGetLocation;
import com.velbetra.agent.forms.GeoService.IGeoMessageListener;

import java.util.Calendar;
import java.util.Date;

import overlaymanager.ManagedOverlay;
import overlaymanager.ManagedOverlayAccuracyItem;
import overlaymanager.ManagedOverlayItem;
import overlaymanager.OverlayManager;

/**
 * форма отрпавки геоданных с комментарием.
 * входные параметры:
 * read_only - флаг, форма только для чтения, (отображение местоположения на карте). по умолчанию false
 * Latitude        - широта местоположения
 * Longitude       - долгота местоположения
 * ReceiveDate     - дата/время получения местоположения
 * ReceiveDateFormat - формат отображения даты/времени получения местоположения, по умолчанию dd.MM.yyyy kk:mm:ss
 * GetLocationMethod - метод, вызываемый для получения координат
 * AccuracyCALocation - точноть определения местоположения в метрах, по умолчанию 100м
 * DataSource - источник получения данных по координатам
 * читает настройки
 *  <add key="ShowLocationMap" value="true" />
 */

public class LocationForm extends MnBaseMapForm implements IGeoMessageListener {
    /**
     * Work modes kept in workMode; at most one of GPS and manual is active, and switching one on
     * first switches the other off.
     */
    private static final int WORKMODE_NONE = 0;
    private static final int WORKMODE_GPS_LOCATION = 1;
    private static final int WORKMODE_MANUAL_LOCATION = 2;
    /**
     * Every add, cancel, register and unregister call on the GeoManager finds this form's task by
     * this group name.
     */
    private final String geoTaskGroupName = "LocationForm";    // имя группы для связанной с ней ГеоЗадачи
    /**
     * Used as the task's target accuracy unless the context holds an Integer under
     * AccuracyCALocation.
     */
    private final int geoTaskTargetAccuracy = 100;            // точность определения местоположения по умолчанию, в метрах

    private GeoManager geoManager;
    private MapView mapView;                    // карта
    private MapController mc;                    // контроллер
    private OverlayManager overlayManager;    // оверлей менеджер
    /**
     * Holds both the current-location marker and the temporary manual marker; it is created only
     * in initMap when the map is shown, so map code checks bUseMap first.
     */
    ManagedOverlay managedOverlay;
    /**
     * Replaced on every updateMapMarker call: the old item is removed before a new one is created.
     */
    private ManagedOverlayAccuracyItem currentLocationMarker;    // маркер местоположения
    private Drawable manualMarker;        // картинка маркера

    private ImageView btnGetLocation;
    private ImageView btnManualSetLocation;
    private TextView tvLatitude;
    private TextView tvLongitude;
    private TextView tvAccuracy;
    private TextView tvTime;
    private TextView tvDataSource;        // источник данных
    private TextView tvComment;            // строка с комментарием

    /**
     * Set only when CommentTemplate is given, and tvComment is made visible at the same time, so
     * updateViewData formats it only in that case.
     */
    private String commentTemplate = null;    // строка шаблона для комментария
    /**
     * Set by any new location; it makes canReturn false and decides whether onSaveData returns
     * success or cancel.
     */
    private boolean isDataChanged = false;

    private boolean bUseMap = true;        // показывать карту
    /**
     * True after the user opens the settings from this form; it is kept in the instance state and
     * loosens the provider check on the next resume.
     */
    private boolean go2Preferences = false;
    /**
     * Once the provider dialog has been shown, it is not shown again until onGo2Preferences clears
     * this flag.
     */
    private boolean providersChecked = false;
    private Button btnGo2Preferences;

    /**
     * Last point picked by a long press, read later when the popup menu item is clicked.
     */
    private GeoPoint manualGeoPoint = null;
    /**
     * Temporary marker for a picked but not yet accepted manual point; it is null when there is
     * none.
     */
    private ManagedOverlayItem newManualPositionMarker = null;
    private int workMode = WORKMODE_NONE;

    public LocationForm() {
        super();
        layoutId = R.layout.location_form;
        useDefaultMenuBuilder = false;
    }

    @Override
    public void onResolveView() {        // компоненты формы

        // Must be read before initMap, which hides or sets up the map from this flag.
        bUseMap = MnGlobals.getInstance().Pars.ShowLocationMap;
        btnGo2Preferences = new Button(this);    // Dummy Button

        tvLatitude = (TextView) findViewById(R.id.tv_latitude);
        tvLongitude = (TextView) findViewById(R.id.tv_longitude);
        tvAccuracy = (TextView) findViewById(R.id.tv_accuracy);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvDataSource = (TextView) findViewById(R.id.tv_data_source);
        tvComment = (TextView) findViewById(R.id.tv_comment);

        btnGetLocation = (ImageView) findViewById(R.id.btn_get_location);
        btnManualSetLocation = (ImageView) findViewById(R.id.btn_manual_location);
        mapView = (MapView) findViewById(R.id.map);
        // Runs last because it needs mapView to be resolved already.
        initMap();
    }

    /**
     * Hides the map layout when the map is off; otherwise it enables zoom controls and creates the
     * overlay, its default marker and the manual marker drawable.
     */
    private void initMap() {
        if (!bUseMap) {
            findViewById(R.id.map_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
            mapView.setBuiltInZoomControls(true);
            mapView.displayZoomControls(true);

            mc = mapView.getController();
            Drawable marker = getResources().getDrawable(R.drawable.map_marker);
            marker.setBounds(0, marker.getIntrinsicHeight(), marker.getIntrinsicWidth(), 0);

            manualMarker = getResources().getDrawable(R.drawable.map_marker_grey);
            manualMarker.setBounds(0, manualMarker.getIntrinsicHeight(), manualMarker.getIntrinsicWidth(), 0);

            overlayManager = new OverlayManager(this, mapView);
            managedOverlay = overlayManager.createOverlay("CurrentLocation", marker);
            // The gesture listener is what makes a long press in manual mode pick a point.
            managedOverlay.setOnGestureListener(onMapGestureListener);
            overlayManager.populate();
        }
    }

    @Override
    public void onCreated() {
        try {
            // Sets the default display format before updateViewData formats ReceiveDate with it;
            // LocationDataChanged stays 0 unless a save with changes sets it to 1.
            geoManager = VelbetraApplication.Current().getGeoManager();
            if (CmnUtil.IsNullOrEmpty(formContext.get("ReceiveDateFormat")))
                formContext.set("ReceiveDateFormat", "dd.MM.yyyy kk:mm:ss");
            formContext.set("LocationDataChanged", 0);    // установим флаг

            // Runs before the first display so that preset values from the data method are shown
            // at once.
            getLocation();

            if (!CmnUtil.IsNullOrEmpty(formContext.get("CommentTemplate"))) {
                // The template value is resolved through formManager.str, like the other resource
                // keys here.
                commentTemplate = formManager.str(formContext.get("CommentTemplate").toString());
                tvComment.setVisibility(View.VISIBLE);
            }

            updateViewData();
            updateMapMarker();

        } catch (Exception ex) {
            // Any setup failure only shows its message; the form stays open with whatever was set.
            CmnUtil.showAlertMessage(this, ex.getMessage());
        }
    }

    @Override
    public void onCreatingView(Bundle savedInstanceState) {
        // Restored this early so the first onResume already sees the flag.
        restoreGo2Preferences(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Only GPS mode has a running task with this form as listener.
        if (workMode == WORKMODE_GPS_LOCATION) {
            geoManager.unregisterListenerForTaskByGroup(geoTaskGroupName);    // переключение на паузу - отсоединеняем листенера
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // geoManager is set in onCreated, so the null check covers a resume before it has run.
        if ((geoManager != null) && geoManager.isExistTasksForGroup(geoTaskGroupName, false)) {
            geoManager.registerListenerForTaskByGroup(geoTaskGroupName, this);    // повторный показ - подключаем листенера
        }
        // This runs on every resume, but it does nothing once providersChecked is set.
        checkLocationProviders();
        // Cleared after the check, so the looser rule applies only to the first resume after
        // returning from the settings.
        go2Preferences = false;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the flag if the activity is recreated while the settings screen is open.
        outState.putBoolean("go2Preferences", go2Preferences);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreGo2Preferences(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // отменяем запросы на определение местоположения
        onReturn();
        // onReturn runs first so the GPS task is cancelled before the form is torn down.
        super.onDestroy();
    }

    @Override
    public boolean canReturn() {
        // Blocks leaving once a new location has been received and not saved.
        return !isDataChanged;
    }

    @Override
    protected void doReturnCancel() {
        // Stops any GPS task before cancelling back.
        onReturn();
        super.doReturnCancel();
    }

    @Override
    protected void returnSuccess() throws MAException {
        // Stops any GPS task before handing the result back.
        onReturn();
        super.returnSuccess();
    }

    private void restoreGo2Preferences(Bundle savedInstanceState) {
        // A bundle without the key keeps the current value.
        if (savedInstanceState != null)
            go2Preferences = savedInstanceState.getBoolean("go2Preferences", go2Preferences);
    }

    /**
     * Copies every column of the method's current row into the form context under its field name,
     * so it can preset Latitude, Longitude, Accuracy, ReceiveDate or DataSource. An empty result
     * leaves the context as it was; a failure is logged and may leave it partly updated.
     */
    private void getLocation() {
        if (!CmnUtil.IsNullOrEmpty(formContext.get("GetLocationMethod"))) {            // сначала вызовем метод
            String getLocationMethod = formContext.get("GetLocationMethod").toString();
            // A name that is not a known method is skipped silently.
            if (CmnUtil.isMethodExists(getLocationMethod)) {
                try {
                    DataItem di = formContext.getDataItem(getLocationMethod);
                    di.refresh();
                    if (di.getRowsCount() != 0) {
                        for (int i = 0; i < di.getColumnCount(); i++) {
                            formContext.set(di.getFieldName(i), di.getField(i));
                        }
                    }
                } catch (Exception e) {
                    LogHelper.ExceptionWrite(e);
                }
            }
        }
    }

    /**
     * Reads the provider states, shows or hides the GPS button, and at most once shows a dialog
     * with each provider's state. The dialog offers to open the settings.
     */
    private void checkLocationProviders() {         // проверяем какие провайдеры определения местоположения включены
        if (!providersChecked) {
            boolean isGpsProviderEnabled = geoManager.isGpsProviderEnabled();
            boolean isNetworkProviderEnabled = geoManager.isNetworkProviderEnabled();
            boolean isWifiEnabled = geoManager.isWifiEnabled();
            boolean isMockLocationEnabled = geoManager.isMockLocationEnabled();
            // The button is shown only when mock locations are off and GPS or network is on; on a
            // read-only form its visibility is left as it was.
            if (!CmnUtil.isFormReadOnly(formContext))
                btnGetLocation.setVisibility(!isMockLocationEnabled && (isGpsProviderEnabled || isNetworkProviderEnabled) ? View.VISIBLE : View.GONE);
            // No dialog when mock locations are off and GPS, network and Wi-Fi are all on, or when
            // back from the settings with GPS or network on. In these cases providersChecked stays
            // false, so the check runs again next time. For example, GPS on, network off, Wi-Fi on
            // and no settings visit gives a dialog.
            if (!isMockLocationEnabled && isGpsProviderEnabled && isNetworkProviderEnabled && isWifiEnabled || !isMockLocationEnabled && go2Preferences && (isGpsProviderEnabled || isNetworkProviderEnabled)) {
                return;
            }
            // Set before the dialog so that later resumes do not show it again.
            providersChecked = true;
            String gpsStatus = isGpsProviderEnabled ? formManager.str("dbr_enable") : formManager.str("dbr_disable");
            String networkStatus = isNetworkProviderEnabled ? formManager.str("dbr_enable") : formManager.str("dbr_disable");
            String wifiStatus = isWifiEnabled ? formManager.str("dbr_enable") : formManager.str("dbr_disable");
            String msg = CmnUtil.EmptyString;
            if (isMockLocationEnabled) {
                msg += "Включена возможность эмуляции координат. Определение местоположения запрещено.\n\n";
            }
            // The status words fill the template in the order GPS, network, Wi-Fi.
            msg += String.format(formManager.str("dbr_location_providerstatusmsg"), gpsStatus, networkStatus, wifiStatus);
            // The requirement text is added only when neither GPS nor network is on.
            if (!isGpsProviderEnabled && !isNetworkProviderEnabled) {
                msg += formManager.str("dbr_location_providersrequirementsmsg");
            }
            msg += formManager.str("dbr_location_providersdesiremsg");
            // The left button just closes the dialog; the right one leads to onGo2Preferences
            // through providerQuestionCallback.
            CmnUtil.showQuestionDialog(this, msg, formManager.str("dbr_dialog_close"), formManager.str("dbr_Preferences"), providerQuestionCallback);
        }
    }

    public void onGetGPSLocation(FormElement sender) throws Exception {
        // Toggle: pressing while GPS mode is active turns all modes off.
        onWorkModeSwitching(workMode == WORKMODE_GPS_LOCATION ? WORKMODE_NONE : WORKMODE_GPS_LOCATION);
    }

    public void onManualSetLocation(FormElement sender) throws Exception {
        // Toggle: pressing while manual mode is active turns all modes off.
        onWorkModeSwitching(workMode == WORKMODE_MANUAL_LOCATION ? WORKMODE_NONE : WORKMODE_MANUAL_LOCATION);
    }

    public void onGo2Preferences(FormElement sender) throws Exception {
        // Opening the settings relies on the link action of a form element named
        // btnGo2Preferences; if that element is missing, an alert is shown instead.
        FormElement cmd = formManager.getElementByName("btnGo2Preferences");
        if (cmd == null) {
            CmnUtil.showAlertMessage(this, formManager.str("dbr_LinkElementNotFound"));
        } else {
            // Clearing providersChecked lets the provider check run again on return, with
            // go2Preferences loosening it.
            providersChecked = false;
            go2Preferences = true;
            cmd.executeLinkAction();
        }
    }

    private CmnUtil.DialogCallback providerQuestionCallback = new CmnUtil.DialogCallback() {
        @Override
        public void onDialogSelect(boolean leftBtnSelected) {
            // The right button opens the settings; a failure there is only logged.
            if (!leftBtnSelected) {
                try {
                    onGo2Preferences(null);
                } catch (Exception e) {
                    LogHelper.ExceptionWrite(e);
                }
            }
        }
    };

    /**
     * Called by the GPS task and by the manual menu item, which passes a null sender. The time in
     * milliseconds becomes a Date, and the accuracy is cut to an int.
     */
    @Override
    public void onGeoTaskDataChanged(GeoTaskBase sender, GeoInfo geoInfo)   // пришли новые данные по геолокации
    {
        formContext.set("Latitude", geoInfo.Latitude);
        formContext.set("Longitude", geoInfo.Longitude);
        formContext.set("Accuracy", (int) geoInfo.Accuracy);
        Calendar dCal = Calendar.getInstance();
        dCal.setTimeInMillis(geoInfo.Time);
        formContext.set("ReceiveDate", dCal.getTime());
        formContext.set("DataSource", geoInfo.dataSource);
        // This flag is what later lets onSaveData report success and set LocationDataChanged to 1.
        isDataChanged = true;
        updateViewData();
        updateMapMarker();
    }

    @Override
    public void onGeoTaskCompleted(GeoTaskBase sender)   // ГеоЗадача успешно закончена
    {
        // The mode and button states are reset when the task ends, so the GPS button no longer
        // shows as selected.
        workMode = WORKMODE_NONE;
        updateWorkModeControls();
    }

    /**
     * Redraws the marker from the context. It expects Latitude and Longitude as Double and
     * Accuracy and DataSource as Integer, with missing values read as null or 0. With no
     * coordinates, the old marker is only removed.
     */
    private void updateMapMarker() {
        if (bUseMap) {
            managedOverlay.remove(currentLocationMarker);

            Double latitude = null, longitude = null;
            int accuracy = 0;
            int dataSource = 0;

            if (formContext.get("Latitude") == null)
                latitude = null;
            else
                latitude = (Double) formContext.get("Latitude");

            if (formContext.get("Longitude") == null)
                longitude = null;
            else
                longitude = (Double) formContext.get("Longitude");

            if (formContext.get("Accuracy") == null)
                accuracy = 0;
            else
                accuracy = (Integer) formContext.get("Accuracy");

            if (formContext.get("DataSource") == null)
                dataSource = 0;
            else
                dataSource = (Integer) formContext.get("DataSource");

            if ((latitude == null) || (longitude == null)) {
                mapView.invalidate();
            } else {
                // Converts degrees to microdegrees, e.g. 55.7558 becomes 55755800.
                GeoPoint gp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
                currentLocationMarker = managedOverlay.createItem(gp, accuracy);
                mapView.invalidate();
                mc.animateTo(gp);
                // Data source 1 is what the manual pick sets, so a manually set point only
                // recentres the map and keeps the zoom.
                if (dataSource != 1)
                    zoomToFit(latitude, longitude, accuracy);
            }
        }
    }

    /**
     * Measures how many metres one degree of longitude and one of latitude span at the point, then
     * turns a span in metres into microdegrees. The span is max(2 × accuracy × 1.3, 200) m.
     * Accuracy 100 gives 260 m, about 260 / 111000 × 1E6 ≈ 2342 microdegrees of latitude; accuracy
     * 50 gives 130 m, raised to 200 m.
     */
    private void zoomToFit(double latitude, double longitude, float accuracy) {      // 1 градус = примерно 110км, делаем привязку к размеру окошка карты
        float[] res1 = new float[1];
        Location.distanceBetween(latitude, longitude, latitude, longitude + 1.0, res1);
        float lonDeg = res1[0];
        Location.distanceBetween(latitude, longitude, latitude + 1.0, longitude, res1);
        float latDeg = res1[0];

        float absError = (float) Math.max(2 * accuracy * 1.3, 200.0);
        int LatitudeSpan = (int) (absError / latDeg * 1E6);
        int LongitudeSpan = (int) (absError / lonDeg * 1E6);
        mc.zoomToSpan(LatitudeSpan, LongitudeSpan);
    }

    private void onWorkModeSwitching(int newWorkMode) {
        // Each switch acts only when its state really changes, so calling both in turn leaves only
        // the requested mode on.
        onSwitchGPSLocationMode(newWorkMode == WORKMODE_GPS_LOCATION);
        onSwitchManualMode(newWorkMode == WORKMODE_MANUAL_LOCATION);
    }

    private void onSwitchGPSLocationMode(boolean switchOn) {
        if ((workMode == WORKMODE_GPS_LOCATION) != switchOn) {
            // Leaving manual mode first keeps at most one mode active.
            if (workMode == WORKMODE_MANUAL_LOCATION) {
                onSwitchManualMode(false);
            }
            if (switchOn) {
                int targetAccuracy = geoTaskTargetAccuracy;
                try {
                    // A value that is not an Integer throws here; an alert is shown and the
                    // default of 100 m is kept.
                    Integer targetAccuracyFromContext = (Integer) formContext.get("AccuracyCALocation");
                    if (targetAccuracyFromContext != null)
                        targetAccuracy = targetAccuracyFromContext;
                } catch (Exception e) {
                    CmnUtil.showAlertMessage(LocationForm.this, e.toString());
                    LogHelper.ExceptionWrite(e);
                }
                GeoTaskGetLocation geoTask = new GeoTaskGetLocation(geoTaskGroupName, targetAccuracy);
                // The form listens to the task itself, so results arrive in onGeoTaskDataChanged
                // and onGeoTaskCompleted.
                geoTask.registerLocationUpdateListener(this);
                geoManager.addTask(geoTask);
            } else
                geoManager.cancelTaskForGroup(geoTaskGroupName);
            workMode = !switchOn ? WORKMODE_NONE : WORKMODE_GPS_LOCATION;
            updateWorkModeControls();
        }
    }

    private void updateWorkModeControls() {
        btnGetLocation.setSelected(workMode == WORKMODE_GPS_LOCATION);
        btnManualSetLocation.setSelected(workMode == WORKMODE_MANUAL_LOCATION);
    }

    /**
     * Manual mode has no task: it only sets workMode, which the long-press handler checks, and the
     * button states.
     */
    private void onSwitchManualMode(boolean switchOn) {
        if ((workMode == WORKMODE_MANUAL_LOCATION) != switchOn) {
            if (workMode == WORKMODE_GPS_LOCATION) {
                onSwitchGPSLocationMode(false);
            }
            workMode = !switchOn ? WORKMODE_NONE : WORKMODE_MANUAL_LOCATION;
            updateWorkModeControls();
        }
    }

    /**
     * Writes each text line as a label plus a value, using the dbr_not_set text when a value is
     * missing. Latitude and longitude get 4 decimals, and ReceiveDate must be a Date. Accuracy is
     * formatted with %d, so it must be an integer type.
     */
    private void updateViewData() {
        String text;

        if (formContext.get("Latitude") == null)
            text = formManager.str("dbr_not_set");
        else
            text = String.format("%.4f", formContext.get("Latitude"));
        tvLatitude.setText(String.format("%s: %s", formManager.str("dbr_location_Latitude"), text));

        if (formContext.get("Longitude") == null)
            text = formManager.str("dbr_not_set");
        else
            text = String.format("%.4f", formContext.get("Longitude"));
        tvLongitude.setText(String.format("%s: %s", formManager.str("dbr_location_Longitude"), text));

        if (formContext.get("Accuracy") == null)
            text = formManager.str("dbr_not_set");
        else
            text = String.format("%d", formContext.get("Accuracy"));
        tvAccuracy.setText(String.format("%s: %s", formManager.str("dbr_location_Accuracy"), text));

        if ((formContext.get("ReceiveDate") == null) || !(formContext.get("ReceiveDate") instanceof Date))
            text = formManager.str("dbr_not_set");
        else
            text = DateFormat.format(formContext.get("ReceiveDateFormat").toString(), (Date) formContext.get("ReceiveDate")).toString();
        tvTime.setText(String.format("%s: %s", formManager.str("dbr_location_Time"), text));

        if ((formContext.get("DataSource") == null) || !(formContext.get("DataSource") instanceof Integer))
            text = formManager.str("dbr_not_set");
        else {
            // The source name is looked up by key, e.g. DataSource 1 gives
            // dbr_calocation_datasource1; an empty lookup falls back to the raw number.
            text = formManager.str("dbr_calocation_datasource" + formContext.get("DataSource").toString());
            if (CmnUtil.IsNullOrEmpty(text))
                text = formContext.get("DataSource").toString();
        }
        tvDataSource.setText(String.format("%s: %s", formManager.str("dbr_location_DataSource"), text));

        if (tvComment.getVisibility() == View.VISIBLE)
            tvComment.setText(CmnUtil.convertNewLinesFromSQL(String.format(commentTemplate, formContext.get("Comment"))));
    }

    public void onSaveData(FormElement sender)
            throws Exception {
        // Without a new location the form leaves through cancel, and LocationDataChanged stays 0.
        if (!isDataChanged) {
            returnCancel();
        } else {
            formContext.set("LocationDataChanged", 1);    // установим флаг
            returnSuccess();
        }
    }

    private void onReturn() {
        // Switching GPS mode off cancels the group's task; when GPS mode is not active this does
        // nothing.
        onSwitchGPSLocationMode(false);
    }

    /**
     * Only a long press does anything; the other gestures return false and pass the event on.
     */
    private GestureDetector.OnGestureListener onMapGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press picks a point only in manual mode.
            if (workMode == WORKMODE_MANUAL_LOCATION) {
                Projection p = mapView.getProjection();
                // Turns the touch position on screen into map coordinates through the current
                // projection.
                manualGeoPoint = p.fromPixels((int) e.getX(), (int) e.getY());

                // Only one pending manual marker is kept; a new long press replaces the old one.
                removeNewManualPositionMarker();

                newManualPositionMarker = managedOverlay.createItem(manualGeoPoint);
                newManualPositionMarker.setMarker(ManagedOverlay.boundToCenterBottom(manualMarker));
                mapView.invalidate();

                // A one-item popup menu; choosing the item feeds the point to onGeoTaskDataChanged
                // as data source 1 with accuracy 0 and the current time, like a GPS result.
                final QuickActionDropDown menu = new QuickActionDropDown(mapView);

                ActionItem actionItem = new ActionItem();
                actionItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoInfo gi = new GeoInfo();
                        gi.Latitude = manualGeoPoint.getLatitudeE6() / 1E6;
                        gi.Longitude = manualGeoPoint.getLongitudeE6() / 1E6;
                        gi.dataSource = 1;
                        gi.Accuracy = 0.0f;
                        gi.Time = Calendar.getInstance().getTimeInMillis();
                        gi.infoType = 1;

                        onGeoTaskDataChanged(null, gi);
                    }
                });
                actionItem.setTitle(formManager.str("dbr_location_setlocationmenuitem"));
                menu.addActionItem(actionItem);
                // Closing the popup removes the temporary marker; an accepted point is shown by
                // the current-location marker instead.
                menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        removeNewManualPositionMarker();
                    }
                });
                // The popup opens at the touch point, offset by the marker's width and height.
                menu.show((int) e.getX(), (int) e.getY(), manualMarker.getIntrinsicWidth(), -manualMarker.getIntrinsicHeight(), false);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    };

    private void removeNewManualPositionMarker() {
        // The null check makes repeated calls, such as a new long press followed by the popup
        // closing, do no harm.
        if (newManualPositionMarker != null) {
            managedOverlay.remove(newManualPositionMarker);
            mapView.invalidate();
            newManualPositionMarker = null;
        }
    }
}
