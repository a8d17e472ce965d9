/*
 * Route list variant with its own layout holding a person filter combo and caption. Before the
 * date combo refreshes, a pending TargetPlanDate and TargetRouteDate are moved into PlanDate and
 * RouteDate and then cleared; without them both dates are reset to null. Deleting runs two
 * queries, first on the route points and then on the route.
 */
package com.velbetra.agent.forms;

import SyncClient.LogHelper;

import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;

/**
 * Форма в Route под спец.версию.
 */
public class RouteListSV extends RouteList {

  private TextView lblPersonFilterCaption;
  private ComboBox personCombo;

  public RouteListSV(){
    layoutId = R.layout.route_list_sv;
  }

	/**
	 * Событие генерируемое при разрешении вью.
	 */
  @Override
  public void onResolveView() {
    personCombo = (ComboBox) findViewById(R.id.person_filter);
    lblPersonFilterCaption = (TextView) findViewById(R.id.person_filter_caption);
    super.onResolveView();
    formManager.setBeforeRefresh(new FormManager.RefreshHandle() {
      @Override
      public void onRefreshEvent(FormElement caller) throws Exception {

        // The pending target dates are used once: copied, then nulled, so the next refresh of
        // dateCombo resets both dates.
        if (caller.ElementId.equalsIgnoreCase("dateCombo")) {
          if (formContext.get("TargetPlanDate") != null) {
            formContext.set("PlanDate", formContext.get("TargetPlanDate"));
            formContext.set("RouteDate", formContext.get("TargetRouteDate"));
            formContext.set("TargetPlanDate", null);
            formContext.set("TargetRouteDate", null);
          } else {
            formContext.set("PlanDate", null);
            formContext.set("RouteDate", null);
          }
        }

      }
    });
  }

  @Override
  protected void performDelete() {

    DataItem deleteRoutePoints = formContext.getDataItem("CRMJobSchedule.Delete2");
    DataItem deleteRouteRefresh = formContext.getDataItem("CRMJobSchedule.DeleteRoute1");
    int deletedRow;
    try {
      // Points are deleted before the route; RouteDate is cleared only when the route query
      // affected rows. Any failure is logged and skips the form refresh.
      deleteRoutePoints.refreshNonQuery();
      deletedRow = deleteRouteRefresh.refreshNonQuery();
      if (deletedRow > 0) {
        formContext.set("RouteDate", null);
      }
      formManager.refresh();

    } catch (Exception e) {
      LogHelper.ExceptionWrite(e);
    }

  }

}
