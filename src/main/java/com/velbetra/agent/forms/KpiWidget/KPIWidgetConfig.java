/*
 * Configures one KPI widget instance: it reads the widget id from the launching intent and makes
 * sure the KPI list is loaded, showing a progress dialog and starting a sync when it is not. It
 * then lists KPI full names for multiple choice, with earlier choices pre-checked. Saving writes
 * the checked identity codes and their count to the widget_settings preferences, then schedules an
 * immediate update broadcast to a widget provider chosen by the widget's slot count. The sync
 * reports back through successSettingsLoad or errorSettingsLoad, which rebuild the list or close
 * the activity.
 */
package com.velbetra.agent.forms.KpiWidget;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.velbetra.agent.forms.KpiWidget.Widgets.KPIWidgetX1;
import com.velbetra.agent.forms.KpiWidget.Widgets.KPIWidgetX2;
import com.velbetra.agent.forms.KpiWidget.Widgets.KPIWidgetX3;
import com.velbetra.agent.forms.KpiWidget.Widgets.KPIWidgetX4;
import com.velbetra.agent.forms.R;

import java.io.IOException;

public class KPIWidgetConfig extends Activity implements IOnLoadKPIWidgetSettings {

    /**
     * Labels for the list rows; replaced by an empty array when the updater returns null.
     */
    private String[] dataArray = new String[] {};
    private ListView lvCheckBox;
    public int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
    public Intent resultValue;
    private ListViewAdapterForKPIConfig lvCheckBoxAdapter;
    private ProgressDialog progressDialog;
    private Button btnSaveSettings;
    /**
     * Number of KPI slots stored for this widget; 0 makes saving just confirm the widget and
     * close.
     */
    private int maxCountKPI = 0;

    /**
     * Static and assigned in onCreate, then read by CreateListView, ReturnOnSelectCheckBoxItems
     * and onClickSaveConfig.
     */
    public static SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            widgetID = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // A cancelled result is set up front, so the widget host discards the widget if the user
        // leaves without saving.
        setResult(RESULT_CANCELED, resultValue);

        CheckKPISettings();
        super.onCreate(savedInstanceState);

        // Must be set before CreateListView, which reads the slot count and the saved choices from
        // it.
        sharedPreferences = getSharedPreferences("com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.widget_settings", 0);
        setContentView(R.layout.kpi_widget_config);
        CreateListView();
    }

    private void CreateListView() {
        dataArray = KpiWidgetUpdater.GetAllFullNamesKPI();

        // The key is the widget id prefixed to a fixed name; widget 42 gives
        // "42com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI".
        maxCountKPI = sharedPreferences.getInt(
                widgetID + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI", 0);
        if (dataArray == null)
            dataArray = new String[] {};

        btnSaveSettings = (Button) findViewById(R.id.btn_save_widget_config);
        btnSaveSettings.setText(MnGlobals.str("kpi_save_settings_button"));

        lvCheckBoxAdapter = new ListViewAdapterForKPIConfig(this, dataArray, maxCountKPI);
        lvCheckBox = (ListView) findViewById(R.id.lvCheckBox);
        // Saved choices are written into the adapter's own check state before it is attached; the
        // list then switches to multiple choice.
        lvCheckBox.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        ReturnOnSelectCheckBoxItems(widgetID);
        lvCheckBox.setAdapter(lvCheckBoxAdapter);
        lvCheckBox.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * Returns true when the KPI list or stored settings are not empty. Otherwise it starts a sync
     * with this activity as the listener, and the dialog stays up until a callback dismisses it.
     */
    private boolean CheckKPISettings() {
        SharedPreferences sharedPref = getSharedPreferences("com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.widget_settings", 0);
        boolean isSettingsExists = false;

        if (!KpiWidgetUpdater.isEmptyParametersListAndSP(sharedPref))
            isSettingsExists = true;
        else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(MnGlobals.str("sync_preferences_wait"));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Update on sync system
            KpiWidgetUpdater kpiWidgetUpdater = new KpiWidgetUpdater(this, widgetID);
            kpiWidgetUpdater.updateKPIOnSync(false, this);
        }
        return isSettingsExists;
    }

    /**
     * For slots 1 to maxCountKPI, it looks up each stored identity and checks its row. Identities
     * missing from the current list are skipped.
     */
    private void ReturnOnSelectCheckBoxItems(int WidgetID) {
        String keyItem = CmnUtil.EmptyString;
        String idKPI = CmnUtil.EmptyString;
        if (!KpiWidgetUpdater.isEmptyParametersList()) {
            for (int i = 0; i < maxCountKPI; i++) {
                keyItem = KpiWidgetUpdater.CreateIdentityForNumberKPI(WidgetID, i + 1);
                idKPI = sharedPreferences.getString(keyItem, CmnUtil.EmptyString);
                if (!idKPI.equals(CmnUtil.EmptyString)
                        && KpiWidgetUpdater.ContainsElement(idKPI)) {
                    int idItemInList = KpiWidgetUpdater
                            .GetNumberKPIInListOnIdentity(idKPI);
                    lvCheckBoxAdapter.setCheckedItemInCheckBoxState(idItemInList,
                            true);
                }
            }
        }
    }

    /**
     * Old entries are deleted first so unchecked KPIs do not linger. Checked rows are renumbered
     * from 1 in list order, so rows 0 and 3 become slots 1 and 2.
     */
    private void putCheckedKPIInSharedPreferences() {
        KpiWidgetUpdater kpiWidgetUpdater = new KpiWidgetUpdater(this, widgetID);
        KpiWidgetUpdater.DeleteNamesKPIFromSharedPreferences(widgetID, this);
        int i = 0;
        int numberKPI = 0;
        for (i = 0; i < lvCheckBoxAdapter.getCount(); i++) {
            if (lvCheckBoxAdapter.isChecked(i)) {
                numberKPI++;
                kpiWidgetUpdater.putIdentityCodeKPIInSharedPreferences(widgetID,
                        KpiWidgetUpdater.GetKPIIdentityOnId(i), numberKPI);

            }

        }

    }

    public void onClickSaveConfig(View v) {
        // Set before the branch, so the widget is kept even when it has no slots.
        setResult(RESULT_OK, resultValue);
        if (maxCountKPI == 0)
            finish();
        else {
            putCheckedKPIInSharedPreferences();
            // Checked count, which can differ from the slot count.
            sharedPreferences.edit().putInt(widgetID + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.RealCountKPI", lvCheckBoxAdapter.getCountCheckedItems()).commit();
            Intent updateIntent = null;
            // Slot counts 1 to 4 pick their provider class; any other count falls back to
            // BaseKPIWidget.
            switch (maxCountKPI){
                case 1: updateIntent  = new Intent(KPIWidgetConfig.this, KPIWidgetX1.class); break;
                case 2: updateIntent  = new Intent(KPIWidgetConfig.this, KPIWidgetX2.class); break;
                case 3: updateIntent  = new Intent(KPIWidgetConfig.this, KPIWidgetX3.class); break;
                case 4: updateIntent  = new Intent(KPIWidgetConfig.this, KPIWidgetX4.class); break;
                default: updateIntent  = new Intent(KPIWidgetConfig.this, BaseKPIWidget.class);
            }

            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    new int[] { widgetID });
            // Using the widget id as the request code keeps each widget's PendingIntent separate,
            // because intents that differ only in extras count as the same.
            PendingIntent pIntent = PendingIntent.getBroadcast(this, widgetID, updateIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC at the current time fires at once if the device is awake, without waking it
            // otherwise.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(),
                    pIntent);

            finish();
        }
    }

    @Override
    public void successSettingsLoad() {
        try {
            CreateListView();
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception ex) {
            CmnUtil.showAlertMessage(KPIWidgetConfig.this, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }

    @Override
    public void errorSettingsLoad(String errorMessage) {
        if (progressDialog != null)
            progressDialog.dismiss();
        try {
            CmnUtil.showAlertMessage(KPIWidgetConfig.this, errorMessage, new CmnUtil.DialogCallback(){
                @Override
                public void onDialogSelect(boolean ok) {
                    KPIWidgetConfig.this.finish();
                }
            });
            LogHelper.ErrorWrite(errorMessage);
        } catch (IOException ex) {
            LogHelper.ExceptionWrite(ex);
        }
    }

}
