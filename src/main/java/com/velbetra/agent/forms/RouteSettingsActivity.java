/*
 * Hosts the route preferences fragment in mode 1 and closes with a result saying whether to build
 * a route. The calculate button saves the preferences, disables itself and calls
 * onCloseFormAndCreateRoute. When LastRoutePoint is "mapAlwaysAsk", that first call shows the map
 * instead and waits for the save-geopoint click, which calls it again with true. The second pass
 * saves the preferences and returns RESULT_OK with OnCreateRoute 1; back returns RESULT_CANCELED
 * with OnCreateRoute 0.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velbetra.agent.forms.AgentPreferences.RoutePreferencesFragment;

/**
 * Форма настройки точек при расчете маршрута.
 */
public class RouteSettingsActivity extends MnBaseForm {
  private Button btnCreateRoute;
  private TextView tvTitle;
  private RoutePreferencesFragment routePreferencesFragment;

  public RouteSettingsActivity() {
    layoutId = R.layout.route_preferences_form;
  }

  @Override
  public void onResolveView() {

    routePreferencesFragment = (RoutePreferencesFragment) getSupportFragmentManager().findFragmentById(R.id.route_settings_fragment);
    if (routePreferencesFragment != null) {
      routePreferencesFragment.setMode(1);
      tvTitle = routePreferencesFragment.getCommentView();
      btnCreateRoute = routePreferencesFragment.getCalculateButton();
      if (btnCreateRoute != null) {
        btnCreateRoute.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            routePreferencesFragment.savePreferences();
            // Disabled so a second tap cannot start another route build.
            btnCreateRoute.setEnabled(false);
            onCloseFormAndCreateRoute(false);
          }
        });
      }
    }
  }

  @Override
  public void onBackPressed() {
    Intent intentResult = new Intent();
    intentResult.putExtra("OnCreateRoute", 0);
    setResult(RESULT_CANCELED, intentResult);
    super.onBackPressed();
  }

  public void onCloseFormAndCreateRoute(boolean isFromSaveGeopoint) {

    if (!isFromSaveGeopoint && MnGlobals.parameters().LastRoutePoint.equals("mapAlwaysAsk")) {
      routePreferencesFragment.setSaveGeoPointOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onCloseFormAndCreateRoute(true);
        }
      });
      routePreferencesFragment.initMap();
    } else {
      routePreferencesFragment.setSaveGeoPointOnClickListener(null);

      try {
        // savePreferences returns its failure rather than throwing, so it is rethrown to reach the
        // shared handler.
        Exception ex = routePreferencesFragment.savePreferences(true);
        if (ex != null)
          throw ex;
      } catch (Exception ee) {
        // Even after a failed save, closing the alert still returns RESULT_OK with OnCreateRoute
        // 1.
        CmnUtil.showAlertMessage(this, ee.toString(), new CmnUtil.DialogCallback() {
          @Override
          public void onDialogSelect(boolean isPositive) {
            Intent intentResult = new Intent();
            intentResult.putExtra("OnCreateRoute", 1);
            setResult(RESULT_OK, intentResult);
            finish();
          }
        });
        LogHelper.ExceptionWrite(ee);
        return;
      }

      Intent intentResult = new Intent();
      intentResult.putExtra("OnCreateRoute", 1);
      setResult(RESULT_OK, intentResult);
      finish();
    }
  }
}
