/*
 * Drives the KPI home-screen widget: it draws up to four KPI blocks from values kept in the
 * widget_settings shared preferences, wires a settings button and per-block taps, and clears a
 * widget's keys when that widget is removed. Stored keys are the widget id prefixed to a slot or
 * count name, so every method reads and writes the same preferences file. A tap comes back here as
 * an ACTION_KPI_UPDATE_LOCAL broadcast, which may recompute the KPI from the local database before
 * opening KPIDetailsInfo. The RemoteViews in widgetView is held per provider instance and reused
 * by whichever method builds the view next.
 */
package com.velbetra.agent.forms.KpiWidget;

import SyncClient.MnGlobals;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velbetra.agent.forms.R;

public class BaseKPIWidget extends AppWidgetProvider {

    /**
     * Actions and extra key for the broadcasts this provider sends to itself; onReceive compares
     * actions case-insensitively.
     */
    final static public String ACTION_KPI_UPDATE = "Agent.Form.KpiWidget.BaseKPIWidget.kpi_update";
    final static public String ACTION_KPI_UPDATE_LOCAL = "Agent.Form.KpiWidget.BaseKPIWidget.kpi_update_local";
    final static public String ACTION_KPI_UPDATE_ALL = "Agent.Form.KpiWidget.BaseKPIWidget.kpi_update_all";
    final static public String STR_CLICK_KPI_NUMBER = "Agent.Form.KpiWidget.BaseKPIWidget.click_kpi_number";

    /**
     * Created by updateWidget when absent, or replaced by setCorrectlyLayout. setDefaultVisible
     * and setIntentForClickOnKPI write into it without a null check, so it must exist before they
     * run.
     */
    public RemoteViews widgetView;
    /**
     * Preferences handle, loaded on demand by onDeleted and updateWidget; onReceive loads it only
     * when it is still null.
     */
    public SharedPreferences sp;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // When the updater's in-memory list is empty, the per-widget redraw is skipped. The
        // updater's static refresh runs instead, and only if the stored preferences still hold
        // parameters. Otherwise each id in appWidgetIds is redrawn in turn with the shared
        // widgetView.
        if (KpiWidgetUpdater.isEmptyParametersList()) {
            SharedPreferences sp = context.getSharedPreferences("com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.widget_settings", context.MODE_PRIVATE);
            boolean isAllParametersNull = KpiWidgetUpdater.isEmptyParametersListAndSP(sp);
            if (!isAllParametersNull) {
                KpiWidgetUpdater.updateKPIView(context);
			}
		} else {
            for (int widgetID : appWidgetIds) {
                updateWidget(context, appWidgetManager, widgetID);
			}
		}
		
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

        super.onDeleted(context, appWidgetIds);

        sp = context.getSharedPreferences("com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.widget_settings",
                Context.MODE_PRIVATE);
        // Per-widget keys are cleared only when exactly one widget is deleted; a call with several
        // ids clears nothing. The keys are slots 1 to 4, plus CountKPI and RealCountKPI with the
        // widget id as prefix, e.g.
        // "17com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI".
        if (appWidgetIds.length == 1) {
            // Slots 1 to 4 match the most blocks any layout offers; each removal uses its own
            // editor and is committed synchronously.
            for (int i = 1; i <= 4; i++) {
                sp.edit()
                        .remove(KpiWidgetUpdater
                                .CreateIdentityForNumberKPI(appWidgetIds[0], i))
                        .commit();
            }
            sp.edit()
                    .remove(appWidgetIds[0]
                            + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI").commit();
            sp.edit()
                    .remove(appWidgetIds[0]
                            + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.RealCountKPI")
                    .commit();
        }
    }

    /**
     * Fills the KPI blocks from preferences, attaches the settings-button intent, then pushes the
     * view to AppWidgetManager.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
							int widgetID) {

        sp = context.getSharedPreferences("com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.widget_settings",
                Context.MODE_PRIVATE);

        // Created at most once per instance, with the four-block layout. A widgetView already
        // replaced by setCorrectlyLayout keeps its layout and its earlier settings.
        if (widgetView == null) {
            widgetView = new RemoteViews(context.getPackageName(),
                    R.layout.kpi_widget_x4);
        }

        updateKpiBlocks(sp, widgetID);

        Intent configIntent = new Intent(context, KPIWidgetConfig.class);
        configIntent
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // Request code widgetID keeps each widget's configure PendingIntent separate. Extras alone
        // do not make PendingIntents differ, so without it several widgets' settings buttons could
        // share one widget id.
        PendingIntent pIntentConfig = PendingIntent.getActivity(context, widgetID,
                configIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.btn_settings_kpi_widget_layout, pIntentConfig);

        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

    private void setDefaultVisible(int countKPI) {
        // A count of 0 is treated as 1, so block 1 is always hidden; counts above 4 match no case
        // and do nothing. Example: countKPI 2 hides blocks 1 and 2 with their delimiters and
        // progress-bar layouts, and leaves blocks 3 and 4 as they are.
        if (countKPI==0) countKPI=1;
        for (int i = 1; i <= countKPI; i++) {
            switch (i) {
                case 1:
                    widgetView.setViewVisibility(R.id.rl_kpi_1, View.INVISIBLE);
                    widgetView.setViewVisibility(R.id.delimiter_vertical,
                            View.INVISIBLE);
                    widgetView.setViewVisibility(R.id.pb_kpi_1_top_layout,
                            View.INVISIBLE);
                    break;
                case 2:
                    widgetView.setViewVisibility(R.id.rl_kpi_2, View.INVISIBLE);
                    widgetView.setViewVisibility(R.id.delimiter_1,
                            View.INVISIBLE);
                    widgetView.setViewVisibility(R.id.pb_kpi_2_top_layout,
                            View.INVISIBLE);
                    break;
                case 3:
                    widgetView.setViewVisibility(R.id.rl_kpi_3, View.INVISIBLE);
                    widgetView.setViewVisibility(R.id.delimiter_2,
                            View.INVISIBLE);
                    widgetView.setViewVisibility(R.id.pb_kpi_3_top_layout,
                            View.INVISIBLE);
                    break;
                case 4:
                    widgetView.setViewVisibility(R.id.rl_kpi_4, View.INVISIBLE);
                    widgetView.setViewVisibility(R.id.delimiter_3,
                            View.INVISIBLE);
                    widgetView.setViewVisibility(R.id.pb_kpi_4_top_layout,
                            View.INVISIBLE);
                    break;
            }
        }
    }

    private void setKPI(KPIParameters parameters, RemoteViews widgetView,
						int KpiId, int delimiterId, int titleId, int infoId,
						int progressbarId, int progressbarLayoutId) {

        // Nothing is drawn when widgetView is null. A null parameters object still fills the
        // block, through a fresh KPIParameters with the empty flag set to true, and its progress
        // bars are left untouched.
        if (widgetView != null) {
            if (parameters != null) {
                parameters.SetParametersForKPIBlock(widgetView, KpiId, delimiterId,
                        titleId, infoId, false);
                parameters.SetProgressBars(widgetView, progressbarId,
                        progressbarLayoutId);
            } else {
                KPIParameters parametersEmptyKPI = new KPIParameters();
                parametersEmptyKPI.SetParametersForKPIBlock(widgetView, KpiId,
                        delimiterId, titleId, infoId, true);
            }
        }

    }

    private void updateKpiBlocks(SharedPreferences sp, int widgetID) {
        // Number of configured slots for this widget, 0 when never stored; the loop then draws
        // nothing.
        int realCountKPI = sp.getInt(widgetID
                + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.RealCountKPI", 0);
        setDefaultVisible(realCountKPI);
        boolean isEmpty = KpiWidgetUpdater.isEmptyParametersListAndSP(sp);
        for (int i = 1; i <= realCountKPI; i++) {
            String identity = KpiWidgetUpdater.CreateIdentityForNumberKPI(widgetID,
                    i);
            String identity_kpi = sp.getString(identity, null);
            // The loop stops at the first slot with no stored identity. Example: count 3 with
            // slots 1 and 3 stored and slot 2 missing hides blocks 1 to 3 in setDefaultVisible,
            // then fills only block 1.
            if (identity_kpi != null) {
                KPIParameters parameters = KpiWidgetUpdater
                        .GetKPIOnIdentityCode(identity_kpi);
                switch (i) {
                    case 1:
                        setKPI(parameters, widgetView, R.id.rl_kpi_1,
                                R.id.delimiter_vertical, R.id.title_kpi_1,
                                R.id.info_kpi_1, R.id.pb_kpi_1_top,
                                R.id.pb_kpi_1_top_layout);
                        break;
                    case 2:
                        setKPI(parameters, widgetView, R.id.rl_kpi_2,
                                R.id.delimiter_1, R.id.title_kpi_2,
                                R.id.info_kpi_2, R.id.pb_kpi_2_top,
                                R.id.pb_kpi_2_top_layout);
                        break;
                    case 3:
                        setKPI(parameters, widgetView, R.id.rl_kpi_3,
                                R.id.delimiter_2, R.id.title_kpi_3,
                                R.id.info_kpi_3, R.id.pb_kpi_3_top,
                                R.id.pb_kpi_3_top_layout);
                        break;
                    case 4:
                        setKPI(parameters, widgetView, R.id.rl_kpi_4,
                                R.id.delimiter_3, R.id.title_kpi_4,
                                R.id.info_kpi_4, R.id.pb_kpi_4_top,
                                R.id.pb_kpi_4_top_layout);
                        break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Replaces widgetView with a new view sized to the count, dropping every setting made on the
     * previous one. A count of 0, a negative count or one above 4 falls back to the single-block
     * layout.
     */
    protected void setCorrectlyLayout(Context context, int realCountKPIOnWidget) {
        switch (realCountKPIOnWidget) {
            case 1:
                widgetView = new RemoteViews(context.getPackageName(),
                        R.layout.kpi_widget_x1);
                break;
            case 2:
                widgetView = new RemoteViews(context.getPackageName(),
                        R.layout.kpi_widget_x2);
                break;
            case 3:
                widgetView = new RemoteViews(context.getPackageName(),
                        R.layout.kpi_widget_x3);
                break;
            case 4:
                widgetView = new RemoteViews(context.getPackageName(),
                        R.layout.kpi_widget_x4);
                break;
            default:
                widgetView = new RemoteViews(context.getPackageName(),
                        R.layout.kpi_widget_x1);
                break;
        }
    }

    private void setIntentForClickOnKPI(Context context, int widgetID, int numberKPI, int kpiIdInLayout, Class currentClass)
	{
        Intent intentDetails = new Intent(context, currentClass);
        intentDetails.setAction(ACTION_KPI_UPDATE_LOCAL);
        intentDetails.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        intentDetails.putExtra(STR_CLICK_KPI_NUMBER, numberKPI);
        // All blocks of one widget share request code widgetID, so this data URI, the widget id
        // followed by the block's layout id, keeps their PendingIntents distinct. Without it the
        // blocks would resolve to one PendingIntent carrying a single slot number.
        Uri uri = Uri.parse("identity:" + String.valueOf(widgetID) +String.valueOf(kpiIdInLayout));
        intentDetails.setData(uri);
        PendingIntent detailsPendingIntent = PendingIntent.getBroadcast(context,widgetID, intentDetails, 0);
        widgetView.setOnClickPendingIntent(kpiIdInLayout, detailsPendingIntent);
    }

    protected void setClicksOnKPI(Context context, int widgetID,
								int realCountKPI, Class currentClass) {
        // Register an onClickListener
        switch (realCountKPI) {
            // A count of 1 to 4 wires blocks 1 up to that count; any other count wires no taps.
            case 1:
                setIntentForClickOnKPI(context, widgetID, 1, R.id.rl_kpi_1, currentClass);
                break;
            case 2:
                setIntentForClickOnKPI(context, widgetID, 1, R.id.rl_kpi_1, currentClass);
                setIntentForClickOnKPI(context, widgetID, 2, R.id.rl_kpi_2, currentClass);
                break;
            case 3:
                setIntentForClickOnKPI(context, widgetID, 1, R.id.rl_kpi_1, currentClass);
                setIntentForClickOnKPI(context, widgetID, 2, R.id.rl_kpi_2, currentClass);
                setIntentForClickOnKPI(context, widgetID, 3, R.id.rl_kpi_3, currentClass);
                break;
            case 4:
                setIntentForClickOnKPI(context, widgetID, 1, R.id.rl_kpi_1, currentClass);
                setIntentForClickOnKPI(context, widgetID, 2, R.id.rl_kpi_2, currentClass);
                setIntentForClickOnKPI(context, widgetID, 3, R.id.rl_kpi_3, currentClass);
                setIntentForClickOnKPI(context, widgetID, 4, R.id.rl_kpi_4, currentClass);
                break;
        }
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
		// others before the custom actions below are checked.
		super.onReceive(context, intent);
        Log.d("kpiWidgetLog", intent.getAction());
        if (intent.getAction().equalsIgnoreCase(
                ACTION_KPI_UPDATE)) {
            // The widget id is 0 when the intent has no extras and INVALID_APPWIDGET_ID when the
            // extras lack the id; the sync update runs in either case.
            int mAppWidgetId = 0;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            KpiWidgetUpdater updater = new KpiWidgetUpdater(context, mAppWidgetId);
            updater.updateKPIOnSync(true, null);
        } else if (intent.getAction().equalsIgnoreCase(
                ACTION_KPI_UPDATE_LOCAL)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                int numberKPI = extras.getInt(STR_CLICK_KPI_NUMBER, 0);

                // A receiver instance can be new for each broadcast, so sp is loaded here unless
                // an earlier call on this instance already set it.
                if (sp == null) {
                    sp = context.getSharedPreferences(
                            "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.widget_settings",
                            Context.MODE_PRIVATE);
                }

                String identity = sp.getString(
                        KpiWidgetUpdater
                                .CreateIdentityForNumberKPI(mAppWidgetId,
                                        numberKPI), null);
                // With no stored identity for the tapped slot nothing happens: no recalculation
                // and no details screen. The details activity gets FLAG_ACTIVITY_NEW_TASK because
                // it is started from a receiver context, not an activity.
                if (identity != null) {
                    boolean isAllNull = KpiWidgetUpdater.isEmptyParametersListAndSP(sp);
                    KpiWidgetUpdater updater = new KpiWidgetUpdater(context, mAppWidgetId);
                    KPIParameters parameters = KpiWidgetUpdater.GetKPIOnIdentityCode(identity);
                    int numberOnList = KpiWidgetUpdater.GetNumberKPIInListOnIdentity(identity);
                    // Only KPIs with a local method are recalculated. Fact, plan and the widget
                    // view are refreshed only when the local database update returns true, and the
                    // details screen opens either way.
                    if (parameters != null && parameters.isLocalMethodKPIExists()) {
                        Toast.makeText(context, MnGlobals.str("kpi_calculation_start"), Toast.LENGTH_SHORT).show();
                        String methodName = parameters.getMethodName();
                        if (updater.updateKPIFromLocalDB(methodName)) {
                            updater.updateFactAndPlanProgressValue(parameters, numberOnList);
                            updater.updateKPIView();
                        }
                    }
                    // Then the tapped KPI's details.
                    context.startActivity(new Intent(context, KPIDetailsInfo.class).putExtras(extras)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }

	}

	/**
	 * Only delegates to the base provider; no setup runs when the first widget is added.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * Only delegates to the base provider; no cleanup runs when the last widget is removed.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
}
