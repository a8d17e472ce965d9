/*
 * Specializes the route-list map form so the outlets drawn on the map are filtered by a
 * multi-select employee list, and new schedule entries go to the main employee. The date combo and
 * the action bar navigation are kept in step through isIgnoreSelect: a pick in the combo moves the
 * action bar, whose callback then skips pushing the same index back into the combo. Loading
 * outlets builds a comma-wrapped list of employee ids from the filter, runs a search query with it
 * and the plan date, and passes the rows to the outlet controller. Adding or deleting an outlet
 * refreshes the person source combo afterwards.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.PopupWindow;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.MultiSelectCombo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.outletsmap.OutletController;

import java.util.ArrayList;

/**
 * Форма с маршрутными листами на карте, переделана под спец.версию.
 */
public class RouteListMapSV extends RouteListMap {
  /**
   * Фильтр по сотрудникам.
   */
  private MultiSelectCombo personsFilter;

  /**
   * Set just before the form moves the action bar to match the date combo, so the next navigation
   * callback does not re-select the combo; cleared at the end of every navigation callback.
   */
  private boolean isIgnoreSelect = false;

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // Only when the chosen index differs from the combo's current one: the open info window is
    // hidden and the controller is asked to add the old route's points to its cache.
    if (_outletController != null && dateComboBox != null && dateComboBox.getSelectedIndex() != itemPosition)
      _outletController.hideLastOpenedInfoWindow();

    if (dateComboBox != null && dateComboBox.getSelectedIndex() != itemPosition && _outletController != null) {
      _outletController.addPointsFromOldRouteInCache();
    }

    // When the change started in the action bar, the combo is driven as if the user picked that
    // row; skipped when the combo itself started the change.
    if (dateComboBox != null && !isIgnoreSelect) {
      dateComboBox.onSelectedItem(null,
          dateComboBox.getAdapter().getDropDownView(itemPosition, null, null),
          itemPosition, dateComboBox.getAdapter().getItemId(itemPosition));
    }

    isIgnoreSelect = false;
    isSkipMapUpdate = false;

    // The map is redrawn only while page index 1 is shown; the argument is true unless the
    // all-outlets filter is chosen.
    if (_outletController != null && viewPager.getCurrentItem() == 1) {
      if (_outletController.isAllOutletFilterSelected())
        _outletController.updateMap(false);
      else
        _outletController.updateMap(true);
    }
    return false;
  }

  /**
   * Событие генерируемое при разрешении вью.
   */
  @Override
  public void onResolveView() {
    super.onResolveView();
    // The employee filter is built in code rather than found in the layout; closing its popup
    // redraws the map with the same flag rule as onNavigationItemSelected.
    personsFilter = new MultiSelectCombo(this, null, null);
    personsFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        if (personsFilter != null)
          _outletController.updateMap(!_outletController.isAllOutletFilterSelected());
      }
    });
  }

  /**
   * Событие генерируемое после создания формы.
   */
  @Override
  public void onCreated() {
    super.onCreated();

    if (dateComboBox != null) {
      // Moves the action bar to the date picked in the combo; isIgnoreSelect makes the resulting
      // navigation callback leave the combo alone.
      dateComboBox.setOnAfterItemSelectedListener(new ComboBox.IOnAfterSelectedItem() {
        @Override
        public void onAfterSelected() {
          if (formActionBar.getSelectedNavigationIndex() != dateComboBox.getSelectedIndex()) {
            isIgnoreSelect = true;
            formActionBar.setSelectedNavigationItem(dateComboBox.getSelectedIndex());
          }
        }
      });

    }

    if (cbPersonSourceCombo != null) {
      // On a new person, the filter is cleared and the first filter row whose PersonId matches the
      // chosen one (compared as strings, ignoring case) is selected.
      cbPersonSourceCombo.setOnAfterItemSelectedListener(new ComboBox.IOnAfterSelectedItem() {
        @Override
        public void onAfterSelected() {
          if (personsFilter != null) {
            personsFilter.unselectAll(false);
            DataItem sourceDataItem = personsFilter.getDataItem();
            if (sourceDataItem != null && sourceDataItem.getRowsCount() != 0 && sourceDataItem.isColumnExist("PersonId")) {
              if (cbPersonSourceCombo.getSelectedRow().containsKey("PersonId")) {
                Object rowPersonId = cbPersonSourceCombo.getSelectedRow().getValue("PersonId");
                if (!CmnUtil.IsNullOrEmpty(rowPersonId)) {
                  for (int i = 0; i < sourceDataItem.getRowsCount(); i++) {
                    if (rowPersonId.toString().equalsIgnoreCase(sourceDataItem.getField("PersonId", i).toString())) {
                      personsFilter.setSelectedRow(i);
                      break;
                    }
                  }
                  // No match leaves nothing selected, so unselectAll is called again with true.
                  if (personsFilter.getSelectedDataRows().size() == 0)
                    personsFilter.unselectAll(true);
                }
              }
            }
          }
        }
      });

      //default select main person
      if (cbPersonSourceCombo.getDataItem() != null && cbPersonSourceCombo.getDataItem().isColumnExist("IsMainPerson")) {
        // The first row with IsMainPerson equal to "1" and a non-empty PersonId sets MainPersonId;
        // a flagged row with an empty id is skipped and the search goes on. If none is found,
        // MainPersonId stays unset.
        DataItem sourceDataItem = cbPersonSourceCombo.getDataItem();
        for (int i = 0; i < sourceDataItem.getRowsCount(); i++) {
          Object field = sourceDataItem.getField("IsMainPerson", i);
          if (!CmnUtil.IsNullOrEmpty(field) && field.toString().equals("1")) {
            field = sourceDataItem.getField("PersonId", i);
            if (!CmnUtil.IsNullOrEmpty(field)) {
              formContext.set("MainPersonId", field.toString());
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Событие генерируемое при нажатии на кнопку открестия меню с фильтром сотрудников.
   */
  public void onShowPersonFilter(FormElement fe) {
    if (personsFilter != null) {
      personsFilter.show();
    }
  }

  /**
   * Paging is blocked only when the linesGrid row at currentPageIndex has AllowDelete equal to
   * "0"; a missing grid, row, column or null value allows it. Example: AllowDelete "1" gives true,
   * "0" gives false.
   */
  @Override
  public boolean checkChangeViewCondition(int currentPageIndex) {
    boolean canChangePage = true;
    if (linesGrid != null && linesGrid.getDataItem() != null) {
      DataRow current = linesGrid.getDataItem().getDataRow(currentPageIndex);
      if (current != null) {
        if (current.isColumnExists("AllowDelete") && current.getByName("AllowDelete") != null) {
          if (current.getByName("AllowDelete").toString().equals("0") && canChangePage) {
            canChangePage = false;
          }
        }
      }
    }
    return canChangePage;
  }

  /**
   * Событие генерируемое при удалении точки.
   */
  @Override
  public void onDeleteOutlet(FormElement fe) {
    super.onDeleteOutlet(fe);
    // After the base deletion the controller's route is cleared and the person combo reloaded.
    _outletController.setRoute(null);
    refreshPageElement("cbPersonSourceCombo");
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Results carrying the outlet controller's request code go to the controller instead of the
    // base form.
    if (requestCode == OutletController.INT_OUTLET_CONTROLLER_REQUEST_CODE) {
      _outletController.onActionWithOutlet(requestCode, resultCode, data);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }

  }

  @Override
  public boolean addOutlet(String uniqueId, Bundle bundle) {
    // Always returns true; the controller does the actual scheduling.
    _outletController.addOutletInJobSchedule(getDataKeyFromBundle(bundle));
    return true;
  }

  @Override
  public boolean addOutletInJobSchedule(String uniqueId, DataKey dataKey) {
    dismissProgressDialog();
    // Every new entry is assigned to MainPersonId found in onCreated, or null if none was found.
    dataKey.set("PersonId", formContext.get("MainPersonId"));
    boolean isAdded = onAddOutletInJobSchedule(dataKey);
    refreshPageElement("cbPersonSourceCombo");
    return isAdded;
  }

  @Override
  public boolean deleteOutletFromJobSchedule(String uniqueId, Bundle bundle) {
    // Without a bundle nothing is deleted; the combo is refreshed only after a successful delete.
    if (bundle == null)
      return false;

    DataKey dataKey = getDataKeyFromBundle(bundle);
    boolean deleted = deleteOutletFromJobSchedule(dataKey);
    if (deleted)
      refreshPageElement("cbPersonSourceCombo");

    return deleted;
  }

  @Override
  public boolean loadOutletsFromLocalDataBase() {
    return loadPersonFilteredOutlets();
  }

  /**
   * Builds a string of PersonIds that starts and ends with a comma, e.g. ids 5 and 9 give ",5,9,".
   * With nothing selected every filter row is used, and the outlet cache is cleared first if
   * clearCache is true; otherwise only the selected rows. Returns null when the PersonId column is
   * absent; an empty filter gives ",".
   */
  public String getPersonRegions(boolean clearCache) {
    StringBuilder regionString = new StringBuilder(",");
    DataItem dataItem;
    if (!personsFilter.isLeastOneSelectedItem()) {
      if (clearCache)
        _outletController.clearOutletCache();
      dataItem = personsFilter.getDataItem();
      if (!dataItem.isColumnExist("PersonId"))
        return null;

      for (int i = 0; i < dataItem.getRowsCount(); i++) {
        regionString.append(dataItem.getDataRow(i).getByName("PersonId"));
        regionString.append(",");
      }
    } else {
      ArrayList<DataRow> dataRows = personsFilter.getSelectedDataRows();

      if (!dataRows.get(0).isColumnExists("PersonId"))
        return null;

      for (DataRow r : dataRows) {
        regionString.append(r.getByName("PersonId"));
        regionString.append(",");
      }
    }
    return regionString.toString();
  }

  /**
   * Returns true only when the search query returned rows; a failed refresh is logged and the row
   * count still decides.
   */
  private boolean loadPersonFilteredOutlets() {
    boolean loaded = false;

    String personRegion = getPersonRegions(true);
    if (personRegion == null)
      return loaded;


    MADataContext dataContext = new MADataContext();
    dataContext.set("PersonRegion", personRegion);
    dataContext.set("MainPersonId", formContext.get("MainPersonId"));
    dataContext.set("PlanDate", formContext.get("PlanDate"));
    // IsOnlyRoute is 0 with the all-outlets filter, 1 otherwise.
    dataContext.set("IsOnlyRoute", _outletController.isAllOutletFilterSelected() ? 0 : 1);

    DataItem dataItem = dataContext.getDataItem("CRMJobSchedule.SearchRouteByPersons");
    try {
      dataItem.refresh();
    } catch (Exception e) {
      LogHelper.ExceptionWrite(e);
    }

    // The cache is emptied before every load, even when the query returned no rows.
    _outletController.clearOutletCache();

    if (dataItem.getRowsCount() != 0) {
      try {
        _outletController.loadFilteredOutletsFromDataItem(dataItem);
      } catch (Exception e) {
        LogHelper.ExceptionWrite(e);
      }
      loaded = true;
    }

    return loaded;
  }

  /**
   * Returns one color per person source row, index-aligned with the combo rows. RouteMarkerColorId
   * is parsed as a double and truncated, e.g. "3.0" gives 3; a missing value defaults to "-1".
   * Rows with an empty PersonId leave a null entry. Empty array when the combo or the column is
   * absent.
   */
  public Integer[] getPersonColors() {
    Integer[] colors;
    if (cbPersonSourceCombo == null)
      colors = new Integer[0];
    else {
      DataItem cbPersonSourceCombodataItem = cbPersonSourceCombo.getDataItem();
      if (!cbPersonSourceCombodataItem.isColumnExist("RouteMarkerColorId"))
        colors = new Integer[0];
      else {
        colors = new Integer[cbPersonSourceCombodataItem.getRowsCount()];
        for (int i = 0; i < cbPersonSourceCombodataItem.getRowsCount(); i++) {
          Double dColor = Double.parseDouble(cbPersonSourceCombodataItem.getFieldString("RouteMarkerColorId", i, "-1"));
          Object personId = cbPersonSourceCombodataItem.getField("PersonId", i);
          if (!CmnUtil.IsNullOrEmpty(personId)) {
            colors[i] = dColor.intValue();
          }
        }
      }
    }
    return colors;
  }
}
