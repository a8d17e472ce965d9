/*
 * Shows the details of one tapped widget KPI. The widget id and slot number from the launching
 * intent select an identity string in the widget_settings preferences. KpiWidgetUpdater resolves
 * that string to the KPI parameters, whose names and plan and fact values are written into one
 * text view.
 */
package com.velbetra.agent.forms.KpiWidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.velbetra.agent.forms.R;

public class KPIDetailsInfo extends Activity {

	int widgetID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		int numberKPI = 0;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			numberKPI = extras.getInt(BaseKPIWidget.STR_CLICK_KPI_NUMBER, 0);
		}
		// finish() only schedules the close, so onCreate keeps running and SetInfo still looks up
		// widget 0. INVALID_APPWIDGET_ID, the default that BaseKPIWidget reads, is also 0.
		if (widgetID == 0) {
			finish();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kpi_details);
		SetInfo(widgetID, numberKPI);
	}

	private void SetInfo(int widgetID, int numberKPI) {

		SharedPreferences sp = getSharedPreferences(
				"com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.widget_settings", MODE_PRIVATE);

		String identity = sp.getString(
				KpiWidgetUpdater.CreateIdentityForNumberKPI(widgetID,
						numberKPI), null);
		// When no identity is stored or the kpi_details_info view is missing, the layout's own
		// text stays; an identity that resolves to no parameters shows "No data".
		if (identity != null) {
			TextView tv = (TextView) findViewById(R.id.kpi_details_info);
			if (tv != null) {
				KPIParameters parameters = KpiWidgetUpdater
						.GetKPIOnIdentityCode(identity);
				if (parameters != null) {
					// Four labelled lines: full name, short name on the widget, plan value and
					// fact value.
					tv.setText(" Название: " + parameters.getFullParameterName()
							+ "\n Имя на виджете:"
							+ parameters.getShortParameterName()
							+ "\n Планируемый прогресс:"
							+ parameters.getKPIPlanValue()
							+ "\n Фактический прогресс:"
							+ parameters.getKPIFactValue());
				} else {
					tv.setText("No data");
				}
			}
		}
	}
}
