package com.velbetra.agent.forms.KpiWidget.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velbetra.agent.forms.KpiWidget.BaseKPIWidget;
import com.velbetra.agent.forms.R;

/**
 * Three-slot KPI widget. The stored RealCountKPI for a widget id replaces INT_COUNT_KPI when
 * present; otherwise 3 is used.
 */
public class KPIWidgetX3 extends BaseKPIWidget {
	
	public final int INT_COUNT_KPI = 3;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// The key is the id joined to a fixed suffix, e.g. id 15 reads
		// "15com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.RealCountKPI". The first id is
		// read before the base update, so appWidgetIds must hold at least one element; each id
		// is then drawn with its own count.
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
		

		// Writes this class's fixed slot count, 3, under the widget's CountKPI key. commit() is
		// synchronous.
		sp.edit().putInt(widgetID + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI", INT_COUNT_KPI).commit();
		
		Intent intent = new Intent(context, KPIWidgetX3.class);
		intent.setAction("Agent.Form.KpiWidget.BaseKPIWidget.kpi_update");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// The widget id is the request code, so each widget keeps a separate PendingIntent.
		// Intents that differ only in extras would share one.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);
		
		widgetView.setOnClickPendingIntent(R.id.btn_update_kpi_widget_layout, pIntent);
		setClicksOnKPI(context, widgetID, realCountKPI, KPIWidgetX3.class);
		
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
        	  // Updating one id at a time lets each widget use its own stored count, not the count
        	  // of the first id.
        	  for (int widgetId : ids) {
		          onUpdate(context,  AppWidgetManager.getInstance(context),  
		                  new int[] { widgetId }); 
        	  }
         } // if 
         
    } // onReceive
	
}
