package com.velbetra.agent.forms.KpiWidget.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velbetra.agent.forms.KpiWidget.BaseKPIWidget;
import com.velbetra.agent.forms.R;

/**
 * Single-slot KPI widget. INT_COUNT_KPI is the number of slots this class offers; a RealCountKPI
 * value stored for a widget id takes its place when present.
 */
public class KPIWidgetX1 extends BaseKPIWidget {
	
	
	public final int INT_COUNT_KPI = 1;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Keys are the widget id followed by a fixed name, e.g. id 42 reads
		// "42com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.RealCountKPI". appWidgetIds[0]
		// is looked up first, so the array must not be empty; with several ids, each one is
		// updated with the count stored under its own id.
		if (appWidgetIds.length > 1) {
			for (int id : appWidgetIds) {
				onUpdate(context, appWidgetManager, new int[] { id });
			}
			return;
		}
		sp = context.getSharedPreferences("com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.widget_settings", 0);
		
		// Определяем реальное количество kpi для данного виджета. Актуально для виджетов с более чем 1 kpi
		int realCountKPI = sp.getInt(appWidgetIds[0] + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.RealCountKPI", INT_COUNT_KPI);
		
		// Устанавливаем правильный экран для виджета, в зависимости от количества kpi
		setCorrectlyLayout(context, realCountKPI);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (appWidgetIds.length == 1) {
        	updateWidget(context, appWidgetManager, appWidgetIds[0], realCountKPI);
        } else {
            for (int i : appWidgetIds) {
            	updateWidget(context, appWidgetManager, i, realCountKPI);
            }
        }				
	} // onUpdate 
	
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID, int realCountKPI) {
		// Stores this class's slot count under the widget's own CountKPI key, apart from
		// RealCountKPI. commit() writes synchronously.
		sp.edit().putInt(widgetID + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI", INT_COUNT_KPI).commit();
		
		Intent intent = new Intent(context, KPIWidgetX1.class);
		intent.setAction("Agent.Form.KpiWidget.BaseKPIWidget.kpi_update");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Using the widget id as the request code gives each widget its own PendingIntent, because
		// differing extras alone do not make PendingIntents distinct.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);
		
		widgetView.setOnClickPendingIntent(R.id.btn_update_kpi_widget_layout, pIntent);
		setClicksOnKPI(context, widgetID, realCountKPI, KPIWidgetX1.class);
		
		appWidgetManager.updateAppWidget(widgetID, widgetView);
	}	
	
	@Override 
	public void onDeleted(Context context,
			int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	} // onDeleted 
	
	@Override 
	public void onEnabled(Context context) {
		super.onEnabled(context);
	} //onEnabled
	
	@Override 
	public void onDisabled(Context context) {
		super.onDisabled(context);
	} //onDisabled 
	
    @Override
    public void onReceive(Context context, Intent intent) {
         super.onReceive(context, intent);

         if (intent.getAction().equalsIgnoreCase("Agent.Form.KpiWidget.BaseKPIWidget.kpi_update_all")) {
        	  ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        	  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        	  int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
        	  // Each widget goes through onUpdate in its own one-element array, so each one reads
        	  // the count stored under its own id.
        	  for (int widgetId : ids) {
		          onUpdate(context,  AppWidgetManager.getInstance(context),  
		                  new int[] { widgetId }); 
        	  }
         }
    } // onReceive
	
} // class KPIWidgetX1
