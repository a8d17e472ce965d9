/*
 * Draws a home-screen KPI widget sized for two KPIs and refreshes it on system updates or on a
 * broadcast that refreshes every instance. onUpdate handles one widget id per call: it reads the
 * KPI count stored for that id, chooses the layout through the base class, then hands off to
 * updateWidget. updateWidget records the count, wires the refresh button and the KPI taps, and
 * pushes the shared widgetView to the widget. The sp field is assigned in onUpdate before
 * updateWidget reads it.
 */
package com.velbetra.agent.forms.KpiWidget.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velbetra.agent.forms.KpiWidget.BaseKPIWidget;
import com.velbetra.agent.forms.R;

public class KPIWidgetX2 extends BaseKPIWidget {
	
	/**
	 * Used as the fallback when no real count is stored for a widget, and as the value
	 * updateWidget records under the CountKPI key.
	 */
	public final int INT_COUNT_KPI = 2;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Key example: widget id 7 reads
		// "7com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.RealCountKPI". The lookup uses
		// appWidgetIds[0] first, so an empty array throws; several ids are handled one at a time,
		// so each id is drawn with its own count.
		if (appWidgetIds.length > 1) {
			for (int id : appWidgetIds) {
				onUpdate(context, appWidgetManager, new int[] { id });
			}
			return;
		}
		// The sp field must be set here, because updateWidget writes through it. Mode 0 is
		// MODE_PRIVATE.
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
		
		// For id 7 this stores 2 under
		// "7com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI", whatever realCountKPI
		// is. commit writes synchronously.
		sp.edit().putInt(widgetID + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI", INT_COUNT_KPI).commit();
		
		Intent intent = new Intent(context, KPIWidgetX2.class);
		intent.setAction("Agent.Form.KpiWidget.BaseKPIWidget.kpi_update");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// The request code is the widget id, so each widget gets its own PendingIntent. Intents
		// that differ only in extras would otherwise match and share one.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);
		
		widgetView.setOnClickPendingIntent(R.id.btn_update_kpi_widget_layout, pIntent);
		
		setClicksOnKPI(context, widgetID, realCountKPI, KPIWidgetX2.class);
		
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
        	  // getClass() names the class that actually received the broadcast, so only widgets
        	  // of that provider are listed.
        	  ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        	  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        	  int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
        	  for (int widgetId : ids) {
		          onUpdate(context,  AppWidgetManager.getInstance(context),  
		                  new int[] { widgetId }); 
        	  }
         }
    } // onReceive
	
}
