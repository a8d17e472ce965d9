/*
 * Sales volume grid for a chosen period. On resolve the default period comes from a query; if it
 * fails, the error is shown and the period falls back to the first of the current month through
 * today. The period is stored both as the default and as the current BeginDate and EndDate. Before
 * a filter is applied, a begin date later than the end date is rejected with a message.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.DateEditorText;
import com.velbetra.agent.Controls.GridControls.Common.OnBeforeApplyFilterListener;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementDateEditor;

import java.util.Calendar;
import java.util.Date;

/**
 * Объемы продаж за период.
 */
public class SalesVolumeList extends BaseGrid implements OnBeforeApplyFilterListener {

  FormElementDateEditor beginDateEditor;
  FormElementDateEditor endDateEditor;

  @Override
  public void onResolveView() {
    super.onResolveView();

    Date defaultBeginDate, defaultEndDate;

    try {
      DataItem di = formContext.getDataItem("CRMSalesQuantity.GetDefaultPeriod");
      di.refresh();
      defaultBeginDate = (Date) di.getField("BeginDate");
      defaultEndDate = (Date) di.getField("EndDate");
    } catch (Exception e) {
      CmnUtil.showAlertMessage(SalesVolumeList.this, e.toString());
      LogHelper.ExceptionWrite(e);

      Calendar defaultDate = Calendar.getInstance();

      // Only the day is reset, so the time of day from getInstance is kept; on the 17th this gives
      // the 1st of the same month.
      defaultDate.set(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH), 1);
      defaultBeginDate = defaultDate.getTime();
      defaultEndDate = CmnUtil.getToday();
    }

    formContext.set("DefaultBeginDate", defaultBeginDate);
    formContext.set("DefaultEndDate", defaultEndDate);
    formContext.set("BeginDate", defaultBeginDate);
    formContext.set("EndDate", defaultEndDate);
  }

  @Override
  public void onCreated() {

    beginDateEditor = (FormElementDateEditor) formManager.getElementByName("filter.beginDate");
    endDateEditor = (FormElementDateEditor) formManager.getElementByName("filter.endDate");
    formCaption.setOnBeforeApplyFilterListener(this);

  }

  @Override
  public boolean onBeforeApplyFilter() {
    boolean result = false;

    // If either editor is missing, the filter is always accepted.
    if (beginDateEditor != null && endDateEditor != null) {

      Date beginDate = ((DateEditorText) beginDateEditor.getView()).getValue();
      Date endDate = ((DateEditorText) endDateEditor.getView()).getValue();

      // Equal dates pass; only begin after end is rejected.
      if (beginDate.compareTo(endDate) > 0) {
        CmnUtil.showAlertMessage(this, formManager.str("dbr_SVSalesRP_BeginDateError"));
      } else
        result = true;

    } else {
      result = true;
    }

    return result;
  }
}
