package com.velbetra.agent.forms.KpiWidget.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velbetra.agent.forms.KpiWidget.BaseKPIWidget;
import com.velbetra.agent.forms.R;

/**
 * Four-slot KPI widget. INT_COUNT_KPI is only a fallback; a RealCountKPI stored for the widget id
 * is used in its place.
 */
public class KPIWidgetX4 extends BaseKPIWidget {

	public final int INT_COUNT_KPI = 4;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Example key: id 3 reads
		// "3com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.RealCountKPI", and 4 is returned if
		// nothing is stored. appWidgetIds[0] must exist; several ids are handled one at a time, so
		// each widget uses the count stored under its own id.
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

		// Stores 4 under CountKPI for this widget, separate from the real count. commit() writes
		// before the view is sent.
		sp.edit().putInt(widgetID + "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI", INT_COUNT_KPI).commit();
		
		Intent intent = new Intent(context, KPIWidgetX4.class);
		intent.setAction("Agent.Form.KpiWidget.BaseKPIWidget.kpi_update");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// The widget id as request code gives every widget a distinct PendingIntent, since extras
		// do not take part in matching.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);

		widgetView.setOnClickPendingIntent(R.id.btn_update_kpi_widget_layout, pIntent);
		setClicksOnKPI(context, widgetID, realCountKPI, KPIWidgetX4.class);
		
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
        	  // A one-element array per id makes each widget read the count stored under its own
        	  // id.
        	  for (int widgetId : ids) {
		          onUpdate(context,  AppWidgetManager.getInstance(context),  
		                  new int[] { widgetId }); 
        	  }
         } // if 
         
    } // onReceive
	
} // class KPIWidgetX4
