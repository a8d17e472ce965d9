/*
 * Drives a four-tab order editor: a header grid, an order lines grid filtered by ware group, an
 * options grid, and a tab that cannot be pressed and shows the order total. It clears and refills
 * temporary tables through named data items of formContext. This one object then takes every grid
 * callback: editability, editor type, checks before an editor closes, applying an edit and the
 * context menu. Each applied change is written back through update or insert data items, and the
 * total is recomputed. Refresh hooks fill each ware group's lines once and restore the lines grid
 * cursor. Save, cancel and online upload callbacks can end the form through returnSuccess.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import Lib.QuickActions.ActionItem;
import Lib.QuickActions.QuickActionDropDown;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.OnGridBeforeContextMenuShowListener;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.ComboEditor;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeforeCloseEditDialogListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeginCellEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrderManager;
import com.velbetra.agent.forms.dataServices.OnlineOrdersDataService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Форма заказа покупателю (возврата)
 */
public class PPCOrder extends MnBaseForm
    implements TabHost.OnTabChangeListener,
    OnGridGetCellEditableListener,
    OnGridBeginCellEditListener,
    OnGridGetCellEditorTypeListener,
    OnGridCellAfterApplyEditListener,
    OnGridBeforeCloseEditDialogListener,
    OnGridBeforeContextMenuShowListener,
    OnlineOrdersDataService.IOnOrderUploadListener {

	/**
	 * Holds four tabs with the tags order_doc_tab, order_lines_tab, order_options_tab and
	 * order_price_tab. updateOrder compares the current tag against "order_lines_tab".
	 */
	private TabHost _tabHost;
	/**
	 * documentGrid's current row is the order header, and its row key is pushed into formContext
	 * before header updates. linesGrid rows are order lines, and optionsGrid rows are order
	 * options.
	 */
	private Grid documentGrid, linesGrid, optionsGrid;
	private TextView lblLinesGroupFilterCaption;
	private ComboBox cbLinesGroupFilter;
	private TextView tvLinesGroupFilterCaption;
	private TextView tvOrderCost;
	/**
	 * Comes from CmnUtil.getPPCOrderType in onCreated. -1 makes onCreated skip all setup, and 3
	 * picks the PPCOrderWare.FillReturn data item instead of PPCOrderWare.Fill.
	 */
	private int orderType;
	/**
	 * Each column of its current row that also exists in the lines grid gives that column its
	 * header text.
	 */
	private DataItem diDateList;
	/**
	 * diUpdateOptions and diCheckOrderQuantity are fetched in onCreated. diWareHouseList is loaded
	 * on first use by getWareHouseList.
	 */
	private DataItem diUpdateOptions, diCheckOrderQuantity, diWareHouseList;
	/**
	 * Remembers the quantity editor while the over-limit question is open, so the dialog callback
	 * can apply it again.
	 */
	private BaseCellEditor activeQuantityEditor = null;
	/**
	 * Normally 0. When the user confirms the over-limit question it becomes 1, so the next
	 * checkQuantity call, started by onApplyClick, accepts the value without checking again and
	 * resets it to 0.
	 */
	private int checkQuantityStep = 0;
	/**
	 * Ware groups whose lines were already filled into the temporary table, so each group's fill
	 * runs once while the form is open.
	 */
	private ArrayList<Integer> _filledWareGroup = new ArrayList<Integer>();
	private TextView bottomBarRefreshHandle;
	/**
	 * Set only by a header edit or by opening a new editable order, and cleared by onSaveOrder.
	 * returnCancel asks the save question only while it is true.
	 */
	private boolean isModified = false;
	/**
	 * Read from CmnUtil.isFormReadOnly. When true, no edit listeners are attached, and updateOrder
	 * and onFillOrderRekQuantity do nothing.
	 */
	private boolean isReadOnly = false;
	/**
	 * Row key and column to select after the next lines grid refresh. They are set either from the
	 * current row before a refresh or from a newly inserted ware, and cleared once used.
	 */
	private DataKey keyForLinesSync = null;
	private String fieldForLinesSync = null;
	/**
	 * Warehouse id the lines grid was last loaded for. An empty string stands for no warehouse,
	 * matching how updateOrder turns a null id into a string before comparing.
	 */
	private String previousWarehouseId;

	/**
	 * Only picks the layout; the views are looked up in onResolveView.
	 */
	public PPCOrder() {
		layoutId = R.layout.ppcorder;
	}

	@Override
	public void onResolveView() {
		_tabHost = (TabHost) findViewById(R.id.ppcorder_tabhost);
		// A TabHost found in a layout needs setup() before addTab, or adding tabs throws.
		_tabHost.setup();

		/* Вкладка "Документ"*/
		View doc_tab = LayoutInflater.from(this)
				.inflate(R.layout.ppcorder_document_tab, null);
		// Grids are taken from the inflated tab views, because these views are not part of the
		// activity's view tree until the tab host shows them.
		documentGrid = (Grid)doc_tab.findViewById(R.id.ppcorder_document_grid);
		TabHost.TabSpec setContent = _tabHost.newTabSpec("order_doc_tab")
				.setIndicator(createTabView(
						this,
						formManager.str("dbr_Order_DocTab"))).setContent(
						new TabHost.TabContentFactory() {
							// Returns the view inflated above, so the grid fields point at the
							// same views that the tab shows.
							public View createTabContent(String tag) {
								return doc_tab;
							}
						});
		_tabHost.addTab(setContent);

		/* Вкладка "Позиции" */
		View lines_tab = LayoutInflater.from(this)
				.inflate(R.layout.ppcorder_lines_tab, null);

		linesGrid = (Grid)lines_tab.findViewById(R.id.ppcorder_lines_grid);
		cbLinesGroupFilter = (ComboBox)lines_tab.findViewById(R.id.ppcorder_lines_groupfilter);
		tvLinesGroupFilterCaption = (TextView)lines_tab.findViewById(R.id.ppcorder_lines_groupfilter_caption);
		setContent = _tabHost.newTabSpec("order_lines_tab")
				.setIndicator(createTabView(
						this,
						formManager.str("dbr_Order_LinesTab")))
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return lines_tab;
					}
				});
		_tabHost.addTab(setContent);

		/* Вкладка "Атрибуты" */
		View options_tab = LayoutInflater.from(this)
				.inflate(R.layout.ppcorder_options_tab, null);

		optionsGrid = (Grid)options_tab.findViewById(R.id.ppcorder_options_grid);

		setContent = _tabHost.newTabSpec("order_options_tab")
				.setIndicator(createTabView(
						this,
						formManager.str("dbr_Order_AttrTab")))
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return options_tab;
					}
				});
		_tabHost.addTab(setContent);

		/* Таб суммы заказа */
		TextView cost_tab = new TextView(this);
		// The total tab's content is an empty TextView. Its indicator text "0.0" is later
		// overwritten through tvOrderCost.
		setContent = _tabHost.newTabSpec("order_price_tab")
				.setIndicator(createTabView(
						this,
						"0.0"))
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return cost_tab;
					}
				});
		_tabHost.addTab(setContent);

		bottomBarRefreshHandle = new TextView(this);

		lblLinesGroupFilterCaption = (TextView)findViewById(R.id.ppcorder_lines_groupfilter_caption);

		// The same hook runs before the first initialize and before each refresh, so the ware
		// group fill and the cursor save also happen on first load.
		formManager.setBeforeInitialize(onBeforeRefreshElement);
		formManager.setBeforeRefresh(onBeforeRefreshElement);
		formManager.setAfterRefresh(onAfterRefreshElement);
		prepeareTempData();
		isReadOnly = CmnUtil.isFormReadOnly(formContext);
	}

    /**
     * True only when the context value's text equals "1" ignoring case; a missing value or any
     * other text gives false.
     */
    private boolean isShowOrderSKUQuant() {
        Object val = formContext.get("ShowOrderSKUQuant");
        return val != null && val.toString().equalsIgnoreCase("1");
    }

    /**
     * Same "1" test as isShowOrderSKUQuant, on IsNewOrder.
     */
    private boolean isNewOrder() {
        Object val = formContext.get("IsNewOrder");
        return val != null && val.toString().equalsIgnoreCase("1");
    }

    private boolean isWareHouseSelected() {
        // Reads the header's current row; updateOrder skips saving the header until a warehouse is
        // chosen.
        return !CmnUtil.IsNullOrEmpty(documentGrid.dataItem.getField("WareHouseId"));
    }

    private boolean isOwnOrder() {
        Object oIsOwnOrder = documentGrid.dataItem.getField("IsOwnOrder");
        // A missing IsOwnOrder field counts as the user's own order; otherwise only the text "1"
        // does.
        return  oIsOwnOrder == null || oIsOwnOrder.toString().equals("1");
    }

    /**
     * For the lines grid it first runs the ware group fill when needed, then saves the cursor. A
     * failed fill alerts and returns before the cursor is saved.
     */
    private FormManager.RefreshHandle onBeforeRefreshElement = new FormManager.RefreshHandle() {

		@Override
		public void onRefreshEvent(FormElement formElement) {
			if (formElement.ElementId.equalsIgnoreCase("linesGrid")) {
				if (formContext.get("WareGroup") != null) {
					Integer wareGroup = Integer.parseInt(formContext
									.get("WareGroup").toString());
					if (!_filledWareGroup.contains(wareGroup)) {
						// orderType 3 fills from PPCOrderWare.FillReturn, every other type from
						// PPCOrderWare.Fill.
						DataItem di = formContext.getDataItem((orderType == 3) ? "PPCOrderWare.FillReturn" : "PPCOrderWare.Fill");
						try {
							di.refreshNonQuery();
						} catch (Exception e) {
							CmnUtil.showAlertMessage(PPCOrder.this,e.toString());
							LogHelper.ExceptionWrite(e);
							return;
						}
						// The group is recorded only after a successful fill, so a failed fill is
						// tried again on the next refresh.
						_filledWareGroup.add(wareGroup);
					}
				}
			}

			if (formElement.ElementId.equalsIgnoreCase("linesGrid")) {
				// если в курсоре еще нет нужных данных,
				// то сохраняем текущее положение курсора
				// и применяем потом при рефреше
				if (keyForLinesSync == null) {
					// A key already pending, for example from onAddWare, is kept, so a newly added
					// line wins over the current position.
					if (linesGrid.dataItem != null) {
						keyForLinesSync = linesGrid.dataItem.getKey();
						fieldForLinesSync = linesGrid.getSelectedColumnName();
					}
				}
			}
		}
	};

	/**
	 * After a lines grid refresh it relabels the date columns, recomputes the total, then moves to
	 * the pending row.
	 */
	private FormManager.RefreshHandle onAfterRefreshElement = new FormManager.RefreshHandle() {
		@Override
		public void onRefreshEvent(FormElement formElement) {
			if (formElement.ElementId.equalsIgnoreCase("linesGrid")) {
				updateRouteSchedulesDateHeaders();
				updateOrderSumm();
				// With an empty grid the pending key is not cleared, so it is tried again after
				// the next refresh.
				if (linesGrid.getRowsCount() > 0) {
                    if (keyForLinesSync != null &&
                            fieldForLinesSync != null &&
                            keyForLinesSync.size() > 0) {
                        // gotoRow gives false when the key is not found; then nothing is selected,
                        // but the key is still cleared below.
                        if (linesGrid.dataItem.gotoRow(keyForLinesSync))
                            linesGrid.selectCell(
                                    linesGrid.dataItem.getCurrentIndex(),
                                    fieldForLinesSync);
                        // после перехода очищаем
                        keyForLinesSync = null;
                        fieldForLinesSync = null;
                    }
                }
			}
		}
	};

	/**
	 * Runs three steps in order: clear the order lines temp data, apply default options, load the
	 * date list. Any failure alerts and returns before the SKU quantity table is touched.
	 */
	private void prepeareTempData() {
		this.diDateList = formContext.getDataItem("PPCOrder.Dates.List");
		DataItem diOrderOptions = formContext.getDataItem("PPCOrder.Option.Default");
		DataItem diClear = formContext.getDataItem("PPCOrderWare.Delete");
		try {
			diClear.refreshNonQuery();
			diOrderOptions.refreshNonQuery();
			diDateList.refresh();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
			return;
		}

		// очищаем и заполняем временную таблицу под заказ с количествами по упаковкам
        if (isShowOrderSKUQuant()) {
            // This second try only alerts, so a failed SKU fill does not undo the steps above.
            try {
                formContext.getDataItem("PPCOrderSKUQuant.Delete").refreshNonQuery();
                formContext.getDataItem("PPCOrderSKUQuant.Fill").refreshNonQuery();
            } catch (Exception e) {
                CmnUtil.showAlertMessage(PPCOrder.this, e.toString());
                LogHelper.ExceptionWrite(e);
            }
        }
	}

	/**
	 * Inserts a line through a private context, then builds a pending key from the lines grid's
	 * row key template so the after-refresh hook selects the new line's WareName cell.
	 */
	private void onAddWare(String wareId, String unitId, int defaultQuantity) {
		DataItem diIns = formContext.getDataItem("PPCOrder.Line.Insert");
		MADataContext ctx = new MADataContext();
		ctx.set("WareId", wareId);
		ctx.set("UnitId", unitId);
		ctx.set("Quantity", defaultQuantity);
		try {
			// The grid is not refreshed here; the new line shows up on the next lines grid
			// refresh.
			int affected = diIns.refreshNonQuery(ctx);
			if (affected > 0) {
				if (linesGrid.dataItem != null) {
					keyForLinesSync = linesGrid.dataItem.getRowKeyTemplate();
					fieldForLinesSync = "WareName";
					// Each key item is taken from ctx when ctx has it (WareId, UnitId, Quantity)
					// and from formContext otherwise. With a template of WareId and one other
					// item, WareId comes from ctx and the other from formContext.
					for (DataKey.KeyItem item : keyForLinesSync.getKeyItems()) {
						if (ctx.IsProperty(item.key)) {
							keyForLinesSync.set(item.key, ctx.get(item.key));
						} else {
							keyForLinesSync.set(item.key,
									formContext.get(item.key));
						}
					}
				}
			}
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	/**
	 * An unknown order type only shows an alert: no listeners are attached and no grid is made
	 * read only. Otherwise it styles the tabs, binds the header key, loads data items and applies
	 * the read-only state.
	 */
	@Override
	public void onCreated() {
		// PPCOrder_Object must be present, since toString is called on it directly.
		orderType = CmnUtil.getPPCOrderType(formContext.get("PPCOrder_Object").toString());
		if (orderType == -1)
			CmnUtil.showAlertMessage(this,
					formManager.str("dbr_Order_TypeIsUnknown"));
		else {

			TabWidget tw = _tabHost.getTabWidget();

			tw.setBackgroundColor(Color.argb(255, 0, 0, 0));

			// Set tab strip invisible
			 tw.setStripEnabled(false);
			 
			 // Make total order cost tab pressing-impossible
			 tw.getChildAt(3).setBackgroundColor(Color.TRANSPARENT);
			 // Index 3 is the total tab, the last tab added in onResolveView.
			 tw.getChildTabViewAt(3).setEnabled(false);
	
			 tvOrderCost =  (TextView)tw.getChildAt(3).findViewById(R.id.tabsText);
			 tvOrderCost.setTextColor(getResources().getColorStateList(android.R.color.white));
			 tvOrderCost.setMinWidth(100);
			 
			// The header row's key becomes the formContext key, so later data items see the
			// order's fields.
			formContext.setKey(documentGrid.dataItem.getRowAsKey());

			this.diUpdateOptions = formContext.getDataItem("PPCOrder.Option.Update");
			this.diCheckOrderQuantity = formContext.getDataItem("PPCOrder.Line.CheckOrderQuantityLimit");
			// An empty string stands for no warehouse, the same form updateOrder uses when it
			// compares.
			this.previousWarehouseId = documentGrid.dataItem.getField("WareHouseId") == null ? CmnUtil.EmptyString :
					documentGrid.dataItem.getField("WareHouseId").toString();

			_tabHost.setOnTabChangedListener(this);
			_tabHost.setCurrentTab(0);
			// setCurrentTab gives no callback when the tab is already current, so the listener is
			// called by hand to style the tabs and run updateOrder.
			onTabChanged(CmnUtil.EmptyString);

			//Сразу обновляем контекст с остатками
			updateWHBalanceInContext();
			// false, because reloadPresentation follows on the next line.
			updateRouteSchedulesDateHeaders(false);
			linesGrid.reloadPresentation();
			updateOrderSumm();
			// StatusName must not be null. A status of "Draft" that is read only and not the
			// user's own becomes "Draft, <read-only text>, <not-own text>".
			String status = documentGrid.dataItem.getField("StatusName").toString();
			if (isReadOnly) {
				status = status + String.format(", %1$s", formManager.str("dbr_Order_ReadOnly"));
			}
			if (!isOwnOrder()) {
				status = status + String.format(", %1$s", formManager.str("dbr_Order_NotOwn"));
			}
			documentGrid.dataItem.setField("StatusName", status);
			documentGrid.setReadOnly(isReadOnly);
			linesGrid.setReadOnly(isReadOnly);
			optionsGrid.setReadOnly(isReadOnly);
			// Read-only grids get no callbacks, so edits never reach the apply or check methods.
			if (! isReadOnly) {
				documentGrid.setOnGridBeforeCloseEditDialogListener(this);
				documentGrid.setOnGridCellAfterApplyEditListener(this);

				optionsGrid.setOnGridGetCellEditableListener(this);
				optionsGrid.setOnGridGetCellEditorTypeListener(this);
				optionsGrid.setOnGridCellAfterApplyEditListener(this);
				optionsGrid.setOnGridGetCellEditorTypeListener(this);

				linesGrid.setOnGridBeginCellEditListener(this);
				linesGrid.setOnGridCellAfterApplyEditListener(this);
				linesGrid.setOnGridBeforeCloseEditDialogListener(this);
				linesGrid.setOnGridBeforeContextMenuShow(this);
				linesGrid.setOnGridGetCellEditorTypeListener(this);
				linesGrid.setOnGridGetCellEditableListener(this);
                // A new order starts as modified, so cancelling asks whether to save it or delete
                // it.
                if (isNewOrder())
                    isModified = true;
			}
		}
	}

	/**
	 * If getDataItem throws, the field stays null and the next call tries again. If only refresh
	 * throws, the unrefreshed item is kept and returned from then on.
	 */
	private DataItem getWareHouseList() {
		if (diWareHouseList == null) {
			try {
				this.diWareHouseList = formContext.getDataItem("WareHouse.List");
				diWareHouseList.refresh();
			} catch (Exception e) {
				CmnUtil.showAlertMessage(this, e.toString());
				LogHelper.ExceptionWrite(e);
			}
		}
		return diWareHouseList;
	}

	private static View createTabView(final Context context,
			final String text) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.ppcorder_tabindicator, null);
		// The same pixel value is used for all four paddings of the tab indicator.
		int dip15 = CmnUtil.convertDPtoPX(10,context.getResources());
		view.setPadding(dip15, dip15, dip15, dip15);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	/**
	 * Writes the total into the header's OrderSumm and shows it in the total tab.
	 */
	private void updateOrderSumm()
	{
		// Shown with two decimals.
		float orderSumm = linesSumm(formContext);
		
		//обновляем сумму заказа в документе....
		documentGrid.dataItem.setField("OrderSumm",orderSumm);
		documentGrid.refreshView();
		// Uses the default locale, so 1234.5 shows as "1234.50", or "1234,50" where a comma is the
		// decimal mark.
		tvOrderCost.setText(String.format("%1$.2f", orderSumm));
	}

	/**
	 * The lines grid shows the chosen ware group only, so the order's total is that of all its
	 * lines (PPCOrder.Line.Summ), shown or not; 0 when it can't be read. PPCOrderNew shares it.
	 */
	static float linesSumm(MADataContext formContext) {
		// A missing data item, a null OrderSumm (toString throws) or non-numeric text are all
		// caught and logged, so the tab shows 0.00 instead of an error.
		try {
			DataItem diSumm = formContext.getDataItem("PPCOrder.Line.Summ");
			diSumm.refresh();
			return Float.parseFloat(diSumm.getField("OrderSumm").toString());
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
			return 0;
		}
	}

	private void updateRouteSchedulesDateHeaders() {
		this.updateRouteSchedulesDateHeaders(true);
	}

	/**
	 * Uses only the date list's current row. Columns whose value is empty or cannot be parsed keep
	 * their header and hidden state.
	 */
	private void updateRouteSchedulesDateHeaders(boolean bReloadPresentation) {
		if (diDateList == null || diDateList.getRowsCount() == 0)
			return;
		if (linesGrid.dataItem == null)
			return;
		for (int i = 0; i < diDateList.getColumnCount(); i++) {
			String colName = diDateList.getFieldName(i);
			if (colName != null && linesGrid.dataItem.isColumnExist(colName)) {
				Object field = diDateList.getField(colName);
				if (CmnUtil.IsNullOrEmpty(field))
					continue;
				// строковое значение даты приводим к Date
				if (field instanceof String)
					field = DataRow.DateTimeParseFast((String) field);
				if (field != null && field instanceof Date) {
					ColumnInfo colInfo = linesGrid.dataItem
							.getColumnInfo(colName);
					// A date of 5 March becomes the header "05.03", and the column is made
					// visible.
					colInfo.setHdrText(DateFormat.format("dd.MM", (Date) field)
							.toString());
					colInfo.IsHidden = false;
				}
			}
		}
		if (bReloadPresentation)
			linesGrid.reloadPresentation();
	}

	/**
	 * Restyles the tabs, publishes the current tab tag, saves the header and refreshes from the
	 * element named bottomBarRefreshHandle. The string parameter is not read.
	 */
	@Override
	public void onTabChanged(String s) {

		TabWidget tw = _tabHost.getTabWidget();
		// Stopping one short skips the total tab, so it keeps the transparent background set in
		// onCreated.
		for (int i = 0; i < _tabHost.getTabWidget().getChildCount()-1; i++) {
			tw.getChildAt(i).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bottom_tab_page_indicator));
			TextView tv = (TextView) tw.getChildAt(i).findViewById(R.id.tabsText);
			tv.setTextColor(getResources().getColorStateList(android.R.color.black));
		}
		
		
		tw.getChildAt(_tabHost.getCurrentTab()).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bottom_tab_selected));
		
		TextView tv = (TextView) tw.getChildAt(_tabHost.getCurrentTab()).findViewById(R.id.tabsText);
		tv.setTextColor(getResources().getColorStateList(android.R.color.white));
		
		// Data items can read the tag of the shown tab, for example "order_lines_tab", as
		// CurrentPage.
		formContext.set("CurrentPage", _tabHost.getCurrentTabTag());
		FormElement fe = formManager.getElementByName("bottomBarRefreshHandle");
		try {
			// Saving the header on each tab switch also reloads the lines grid once the lines tab
			// is shown after a warehouse change.
			updateOrder();
			if (fe != null)
				formManager.refreshFrom(fe);
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	/**
	 * Toggles Quantity between empty and QuantityQ. With QuantityQ 12, a Quantity of 12 is
	 * cleared, and a Quantity of 5 or none becomes 12. The line is then written with a price
	 * recalculation.
	 */
	public void onFillOrderRekQuantity(FormElement formElement) throws Exception {
        if (isReadOnly)
            return;
		if (CmnUtil.IsNullOrEmpty(linesGrid.dataItem.getField("UnitId"))) {
			CmnUtil.showAlertMessage(this,
					formManager.str("dbr_Order_NeedSelectUnit"));
			return;
		}
		Object oQuantity = linesGrid.dataItem.getField("Quantity");
		Object oQuantityQ = linesGrid.dataItem.getField("QuantityQ");

		// Compared as text ignoring case, so 12 and "12" count as equal.
		if (!CmnUtil.IsNullOrEmpty(oQuantity) &&
				oQuantityQ != null &&
				oQuantity.toString().equalsIgnoreCase(oQuantityQ.toString())) {
			linesGrid.dataItem.setField("Quantity",null);
		} else {
			linesGrid.dataItem.setField("Quantity",oQuantityQ);
		}
		updateOrderLine(true);
	}

	/**
	 * For the group filter it adds a ware passed through context keys. Then, when the filter has
	 * at least two rows and the first key item is not yet in formContext, it makes row 1 (the
	 * second row) the default.
	 */
	public void onSetDefaultFilter(FormElement formElement) throws Exception {
		DataItem di = formElement.getDataItem();
		//Добавить позиции в заказ при помощи фильтра
		if (formElement.ElementId.equalsIgnoreCase("cbLinesGroupFilter")) {
			if (!CmnUtil.IsNullOrEmpty(formContext.get("WareIdForAdd"))) {
				String wareId = formContext.get("WareIdForAdd").toString();
				// UnitIdForAdd must be set whenever WareIdForAdd is, since toString is called on
				// it directly.
				String unitId = formContext.get("UnitIdForAdd").toString();
				int defaultQuantity = 1;
				if (!CmnUtil.IsNullOrEmpty(formContext.get("DefQuantityForAdd")))
				{
					defaultQuantity = Integer.parseInt(formContext.get("DefQuantityForAdd").toString());
				}
				// The keys are removed before the insert, so a failed insert is not repeated on
				// the next filter refresh.
				formContext.remove("WareIdForAdd");
				formContext.remove("UnitIdForAdd");
				formContext.remove("DefQuantityForAdd");
				onAddWare(wareId,unitId,defaultQuantity);
			}
		}
		if (di.getRowsCount() >= 2) {
			DataKey rowKey = di.getKey();
			if (rowKey.size() != 0) {
				if (!formContext.IsProperty(rowKey.getKeyItems().get(0).key)) {
					formElement.getUpdateRules().setRulesKey(di.getKey(1));
				}
			}
		}
	}

	/**
	 * Saves the header, completes the lines, and clears isModified. When an online order manager
	 * exists and uploadOrdersAfterCheck returns true, the form stays open for the upload
	 * callbacks; otherwise it returns at once. returnCancel passes null for the element.
	 */
	public void onSaveOrder(FormElement formElement) throws Exception {
		updateOrder();
		updateOrderLines();
		isModified = false;
        if (VelbetraApplication.getOnlineOrderManager() == null ||
                !VelbetraApplication.getOnlineOrderManager().uploadOrdersAfterCheck(this, formContext, this, isReadOnly, false, false))
            returnSuccess();
    }

    public void onRefreshLines(FormElement formElement) throws Exception {
        if (linesGrid.dataItem != null)
            linesGrid.refresh();
    }

	public void onUndoSaveOrder() throws Exception {
        // Only a new order is deleted; for an existing order nothing runs here.
        if (isNewOrder())
		    formContext.getDataItem("PPCOrder.Delete.D").refreshNonQuery();
	}

	/**
	 * Stamps EditId with the current time on a copy of the header row's key, makes it the
	 * formContext key, runs PPCOrder.Update1 and commits the header row.
	 */
	private void updateOrder() throws Exception {
		if (isReadOnly || !isWareHouseSelected())
			return;
		DataKey row = documentGrid.dataItem.getRowAsKey();
		row.set("EditId", CmnUtil.getNow());
		formContext.setKey(row);
		formContext.getDataItem("PPCOrder.Update1").refreshNonQuery();
		documentGrid.dataItem.commit();
		String s;
		if (row.getValue("WareHouseId") == null) {
			s = CmnUtil.EmptyString;
		} else {
			s = row.getValue("WareHouseId").toString();
		}
		// A warehouse change seen on another tab leaves previousWarehouseId unchanged, so the
		// reload happens when onTabChanged next calls this on the lines tab.
		if (!s.equalsIgnoreCase(previousWarehouseId) && _tabHost.getCurrentTabTag().equalsIgnoreCase("order_lines_tab")) {
			linesGrid.refreshWithPresentation();
			previousWarehouseId = s;
		}
	}

	private void updateOrderLines() throws Exception {
		DataItem diSaveComplete = formContext.getDataItem("PPCOrder.Line.SaveComplete");
		diSaveComplete.refreshNonQuery();
	}

	/**
	 * getGrossPrice first copies PPCOrder.Line.CalcLine's result columns into the row. A row with
	 * LineNumber is then updated, a row without one is inserted. Finally the line is reread, and
	 * the total and view are refreshed.
	 */
	private void updateOrderLine(boolean getGrossPrice) throws Exception
	{
		MADataContext curRowContext = new MADataContext();

		if (getGrossPrice) {
			DataItem di = formContext.getDataItem("PPCOrder.Line.CalcLine");
			curRowContext.setKey(linesGrid.dataItem.getRowAsKey());
			di.refresh(curRowContext);
			for (int i = 0; i < di.getColumnCount(); i++) {
				if (linesGrid.dataItem.isColumnExist(di.getFieldName(i)))
					linesGrid.dataItem.setField(di.getFieldName(i), di.getField(i));
			}
		}

		// A row with no LineNumber, Quantity or Demand is not written. A blank line whose unit
		// changed is only recalculated in the grid.
		if (linesGrid.dataItem.getField("LineNumber") != null ||
				linesGrid.dataItem.getField("Quantity") != null ||
				linesGrid.dataItem.getField("Demand") != null) {
			DataKey curRow = linesGrid.dataItem.getRowAsKey();
			// Empty values are passed as null rather than empty text.
			if (CmnUtil.IsNullOrEmpty(curRow.getValue("GrossPrice")))
				curRow.set("GrossPrice", null);

			if (CmnUtil.IsNullOrEmpty(curRow.getValue("Quantity")))
				curRow.set("Quantity", null);

			if (CmnUtil.IsNullOrEmpty(curRow.getValue("Demand")))
				curRow.set("Demand", null);

			curRowContext.setKey(curRow);

			if (linesGrid.dataItem.getField("LineNumber") != null) {
				DataItem di = formContext.getDataItem("PPCOrder.Line.Update");
				di.refresh(curRowContext); // Update

				linesGrid.dataItem.commit();
			} else {
				DataItem di = formContext.getDataItem("PPCOrder.Line.Insert"); // NonQuery
				int rowsAffected = di.refreshNonQuery(curRowContext); // Insert
				// When no row is inserted, nothing is committed and LineNumber stays null, so the
				// next edit tries the insert again.
				if (rowsAffected > 0) {
					di = formContext.getDataItem("PPCOrderLine.GetMaxLineNumber");
					di.refresh(curRowContext);
					// The highest line number is taken as the new row's number.
					if (di.getRowsCount() > 0 && di.getField("LineNumber") != null){
						linesGrid.dataItem.setField("LineNumber",di.getField("LineNumber"));
					}
					linesGrid.dataItem.commit();
				}
			}
		}
		refreshOrderLine();
		updateOrderSumm();
		linesGrid.refreshView();
	}
	
	/**
	 * Only saved lines (with a LineNumber) are reread through PPCOrder.Line.Describe1.
	 */
	private void refreshOrderLine() throws Exception {
		if (linesGrid.dataItem.getField("LineNumber") != null) {
			DataItem di = formContext.getDataItem("PPCOrder.Line.Describe1");
			MADataContext localContext = new MADataContext();
			localContext.setKey(linesGrid.dataItem.getRowAsKey()); 
			di.refresh(localContext);
			if (di.getRowsCount() > 0) {
                // With SKU quantities off, the result's QuantitySKU is overwritten by the grid's
                // value before the copy, so the grid keeps its own QuantitySKU.
                if (!isShowOrderSKUQuant())
                    di.setField("QuantitySKU", linesGrid.dataItem.getField("QuantitySKU"));
                for (int i = 0; i < di.getColumnCount(); i++) {
                    if (linesGrid.dataItem.isColumnExist(di.getFieldName(i)))
                        linesGrid.dataItem.setField(di.getFieldName(i),di.getField(i));
                }
            }
		}
	}

	@Override
	public boolean onGridGetCellEditable(IGridCell cell) {
        if (isReadOnly)
            return false;
		// Cells outside the lines grid are always editable while the form is not read only.
		boolean result = true;
		if (!cell.getParentGrid().equals(linesGrid))
			return true;

		result = isLinesGridCellEditable(cell);
		return result;
	}

	/**
	 * Only Quantity and Demand cells are restricted, and only when a Demand column exists.
	 * IsDemandEdit 1 allows Demand only, 2 allows both, and null or any other value allows
	 * Quantity only.
	 */
	private boolean isLinesGridCellEditable(IGridCell cell) {
		boolean isQuantity = cell.getMappingName().equalsIgnoreCase("Quantity");
		boolean isDemand =  cell.getMappingName().equalsIgnoreCase("Demand");
		if (!linesGrid.dataItem.isColumnExist("Demand") ||
				(!isQuantity && !isDemand))
			return true;
		Object oIsDemandEdit = linesGrid.dataItem.getField("IsDemandEdit",cell.getRowIndex());
		// IsDemandEdit must hold an Integer or null; other types fail the cast.
		switch (oIsDemandEdit == null ? 0 : (Integer)oIsDemandEdit) {
			case 1:
				return !isQuantity;
			case 2:
				return true;
			default:
				return isQuantity;
		}
	}

	/**
	 * Keeps Quantity and Demand exclusive on the current row. Quantity is refused when Demand is
	 * filled or no UnitId is set, and Demand is refused when Quantity is filled.
	 */
	@Override
	public boolean onGridBeginCellEdit(BaseCellEditor editor) {
		boolean result = true;
		if (!editor.getParentGrid().equals(linesGrid))
			return true;
		if (editor.getMappingName().equalsIgnoreCase("Quantity")) {
			if (linesGrid.dataItem.isColumnExist("Demand") &&
					!CmnUtil.IsNullOrEmpty(linesGrid.dataItem.getField("Demand"))) {
				CmnUtil.showAlertMessage(this,
						formManager.str("dbr_Order_DemandAlreadyFilled"));
				result = false;
			} else if (linesGrid.dataItem.getField("UnitId") == null) {
				CmnUtil.showAlertMessage(this,
						formManager.str("dbr_Order_NeedSelectUnit"));
				result = false;
			}
		} else if (editor.getMappingName().equalsIgnoreCase("Demand") &&
				!CmnUtil.IsNullOrEmpty(linesGrid.dataItem.getField("Quantity"))) {
			CmnUtil.showAlertMessage(this,
					formManager.str("dbr_Order_QuantityAlreadyFilled"));
			result = false;
		}
		return result;
	}

	@Override
	public int onGridGetCellEditor(IGridCell cell) {
		int editorType = -1;
		// Only the options grid's Name column gets a chosen type; every other cell, and options
		// with a Type_Object, get -1.
		if (cell.getParentGrid().equals(optionsGrid)) {
			// Если имя колонки - Name то редактируемая опция
			if (cell.getMappingName().equalsIgnoreCase("name")) {
				String fieldType = (String)optionsGrid.dataItem.getField(
						"VirtualField",cell.getRowIndex());
				String typeObject = (String)optionsGrid.dataItem.getField(
						"Type_Object", cell.getRowIndex());
				if (typeObject == null) {
					// The type comes from VirtualField: FLogical gives a check box, FInteger an
					// integer editor, FDecimal a decimal editor, and anything else or null a text
					// editor.
					editorType = (fieldType != null && fieldType.equalsIgnoreCase("FLogical")) ? GridFieldExFactory.EDITOR_TYPE_CheckBox :
							(fieldType != null && fieldType.equalsIgnoreCase("FInteger")) ? GridFieldExFactory.EDITOR_TYPE_IntEdit :
							(fieldType != null && fieldType.equalsIgnoreCase("FDecimal")) ? GridFieldExFactory.EDITOR_TYPE_DecEdit :
									GridFieldExFactory.EDITOR_TYPE_Text;
				}
			}
		}
		return editorType;
	}

	@Override
	public void onGridCellAfterApplyEdit(BaseCellEditor editor) {
		if (editor.getParentGrid().equals(optionsGrid))
			applyEditedOption(editor);
		else if (editor.getParentGrid().equals(linesGrid))
			applyEditedLine(editor);
		else if (editor.getParentGrid().equals(documentGrid))
			applyEditedDocument(editor);
	}

	/**
	 * Any header edit marks the order modified. The header itself is saved later by updateOrder on
	 * a tab switch or on save.
	 */
	private void applyEditedDocument(BaseCellEditor editor) {
		isModified = true;
		if (editor.getMappingName().equalsIgnoreCase("WareHouseName"))
			updateWHBalanceInContext();
	}

	private void updateWHBalanceInContext()
	{
		// Copied only when the header has rows and a WHBalance column; otherwise the old context
		// value stays.
		if (documentGrid.dataItem != null &&
				documentGrid.dataItem.getRowsCount() != 0 &&
				documentGrid.dataItem.isColumnExist("WHBalance"))
			formContext.set("WHBalance", documentGrid.dataItem.getField("WHBalance"));
	}

	/**
	 * Replaces the formContext key with the option row's key; updateOrder sets the header key
	 * again before its update.
	 */
	private void applyEditedOption(BaseCellEditor editor) {
		try {
			DataKey rowKey = optionsGrid.dataItem.getRowAsKey();
			if (!(editor instanceof ComboEditor)) {
				// For typed editors the edited text in Name becomes Value. Typing "5" gives Value
				// "5" and IsChecked 1; clearing it gives IsChecked 0.
				rowKey.set("Value", rowKey.getValue("Name"));
			}
			rowKey.set("IsChecked", CmnUtil.IsNullOrEmpty(rowKey.getValue("Value")) ? 0 : 1);
			formContext.setKey(rowKey);
			diUpdateOptions.refreshNonQuery();
			optionsGrid.dataItem.commit();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this,e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	private void applyEditedLine(BaseCellEditor editor) {
		try {
			// The price is recalculated only when the unit was changed.
			updateOrderLine(editor.getMappingName().equalsIgnoreCase("UnitName"));
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	@Override
	public boolean onGridBeforeCloseEditDialog(BaseCellEditor editor, int dialogResult) {
		if (editor.getParentGrid().equals(linesGrid))
			return checkBeforeCloseLinesEditDialog(editor, dialogResult);
		else if (editor.getParentGrid().equals(documentGrid))
			return checkBeforeCloseDocumentEditDialog(editor, dialogResult);
		// The options grid and any other grid always close without checks.
		return true;
	}

	private boolean checkBeforeCloseDocumentEditDialog(BaseCellEditor editor, int dialogResult) {
		// Only a dialogResult of 0 is checked; other results close without checks.
		if (dialogResult == 0 && editor.getMappingName().equalsIgnoreCase("ActionDate"))
			return checkActionDate((Date)editor.getValue());
		return true;
	}

	private boolean checkBeforeCloseLinesEditDialog(BaseCellEditor editor, int dialogResult) {
		boolean result = true;
		if (dialogResult == 0) {
			if (editor.getMappingName().equalsIgnoreCase("GrossPrice"))
				result = checkGrossPrice(editor.getValue());
			else if (editor.getMappingName().equalsIgnoreCase("Quantity"))
				result = checkQuantity(editor, editor.getValue());
		}
		return result;
	}

	private boolean checkGrossPrice(Object value) {
		boolean result = true;
		// An empty price is allowed. Otherwise it must be decimal text and not negative, so "12.5"
		// passes and "-1" is refused.
		if (!CmnUtil.IsNullOrEmpty(value)) {
			String strValue = value.toString();
			if (!CmnUtil.isDecimalString(strValue) ||
					Double.parseDouble(strValue) < 0) {
				CmnUtil.showAlertMessage(this, formManager.str("dbr_NotANumber"));
				result = false;
			}
		}
		return result;
	}

	private boolean checkQuantity(BaseCellEditor editor, Object value) {
		boolean result = true;
		// Step 1 means the user just confirmed the over-limit question; the value passes once and
		// the step goes back to 0.
		if (checkQuantityStep == 1) {
			checkQuantityStep = 0;
		} else {
			// An empty quantity passes, which clears the line's quantity.
			if (!CmnUtil.IsNullOrEmpty(value)) {
				String strValue = value.toString();
				if (!CmnUtil.isIntegerString(strValue) ||
						Integer.parseInt(strValue) < 0) {
					CmnUtil.showAlertMessage(this,
							formManager.str("dbr_NotAnInteger"));
					result = false;
				} else {
					try {
						result = checkOrderQuantityLimitForSKU(editor,value);
					} catch (Exception e) {
						CmnUtil.showAlertMessage(this,e.toString());
						LogHelper.ExceptionWrite(e);
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Asks PPCOrder.Line.CheckOrderQuantityLimit about ware, unit and quantity. No row, a null
	 * limit, or a limit of 0 accepts the value. A positive limit refuses it with an alert. A
	 * negative limit asks a question and refuses for now; confirming sets step 1 and applies the
	 * editor again.
	 */
	private boolean checkOrderQuantityLimitForSKU(BaseCellEditor editor,Object oQuantity) throws Exception {
		boolean result = false;
		// WareId and UnitId must be non-null; onGridBeginCellEdit already refuses Quantity edits
		// without a UnitId.
		String wareId = linesGrid.dataItem.getField("WareId").toString();
		String unitId = linesGrid.dataItem.getField("UnitId").toString();
		int quantity;
		if (CmnUtil.IsNullOrEmpty(oQuantity))
			quantity = 0;
		else
			quantity = Integer.parseInt(oQuantity.toString());
		MADataContext ctx = new MADataContext();
		ctx.set("WareId", wareId);
		ctx.set("UnitId", unitId);
		ctx.set("Quantity", quantity);
		diCheckOrderQuantity.refresh(ctx);
		int orderLimit;
		float limitInUnits = 0;
		if (diCheckOrderQuantity.getRowsCount() >= 1 &&
				(diCheckOrderQuantity.getField("OrderQuantityLimitForSKU") != null)) {
			orderLimit = Integer.parseInt(diCheckOrderQuantity
					.getField("OrderQuantityLimitForSKU").toString());
			if (diCheckOrderQuantity.getField("LimitInUnits") != null)
				limitInUnits = Float.valueOf(diCheckOrderQuantity.getField("LimitInUnits").toString());
			if (orderLimit == 0)
				result = true;
			else {
				String message;
				if (orderLimit > 0)
					message = formManager.str("dbr_Order_AboveQuantityLimitForSKU");
				else
					message = formManager.str("dbr_Order_AboveQuantityLimitForSKUQuestion");
				// The number shown is floor(|LimitInUnits|) when LimitInUnits is nonzero,
				// otherwise |limit|. A limit of -3 with LimitInUnits -2.7 shows 2.0; a limit of 5
				// with no LimitInUnits shows 5.
				message = String.format(message,
						(limitInUnits != 0) ? Math.floor(Math.abs(limitInUnits)) : Math.abs(orderLimit));
				if (orderLimit > 0) {
					CmnUtil.showAlertMessage(this, message);
				} else {
					checkQuantityStep = 0;
					activeQuantityEditor = editor;
					CmnUtil.showAlertDialog(this, message, new CmnUtil.DialogCallback() {
						@Override
						public void onDialogSelect(boolean isSuccess) {
							if (isSuccess) {
								checkQuantityStep = 1;
								activeQuantityEditor.onApplyClick();
							}
						}
					});
				}
			}
		}
		else
			result = true;
		return result;
	}

	/**
	 * Accepts dates from today minus LowOrderLimit days to today plus HighOrderLimit days, with
	 * defaults 0 and 7. With the defaults, today through today+7 pass; with LowOrderLimit 2, two
	 * days ago also passes.
	 */
	private boolean checkActionDate(Date date) {
		boolean result = false;
		if (date == null)
			CmnUtil.showAlertMessage(this, formManager.str("dbr_Order_NeedActionDate"));
		else {
			int lowLimit = 0, highLimit = 7;
			if (formContext.IsProperty("LowOrderLimit") && formContext.get("LowOrderLimit") != null)
				lowLimit = Integer.parseInt(formContext.get("LowOrderLimit").toString());
			if (formContext.IsProperty("HighOrderLimit") && formContext.get("HighOrderLimit") != null)
				highLimit = Integer.parseInt(formContext.get("HighOrderLimit").toString());

			Calendar checkingDate = Calendar.getInstance();
			checkingDate.setTime(date);
			Calendar lowDate = Calendar.getInstance();
			lowDate.setTime(CmnUtil.getToday());
			lowDate.add(Calendar.DATE, -lowLimit);
			Calendar highDate = Calendar.getInstance();
			highDate.setTime(CmnUtil.getToday());
			highDate.add(Calendar.DATE, highLimit);

			// before and after are strict, so both end dates are accepted.
			if (checkingDate.before(lowDate) || checkingDate.after(highDate)) {
				String strLowDate = CmnUtil.ValueToVisibleString(this, lowDate.getTime());
				String strHighDate = CmnUtil.ValueToVisibleString(this, highDate.getTime());
				CmnUtil.showAlertMessage(this, String.format(
						formManager.str("dbr_Order_ActionDateError"), strLowDate, strHighDate));
			} else
				result = true;
		}
		return result;
	}


	/**
	 * An unmodified form returns at once. Otherwise yes saves, which may keep the form open for
	 * the upload, and no deletes a new order and returns.
	 */
	@Override
	public void returnCancel() {
		if (!isModified) {
			try {
				returnSuccess();
			} catch (Exception e) {
				CmnUtil.showAlertMessage(this, e.toString());
				LogHelper.ExceptionWrite(e);
			}
		} else {
			CmnUtil.showQuestionDialog(this, formManager.str("dbr_Order_SaveQuestion"), new CmnUtil.DialogCallback() {
				@Override
				public void onDialogSelect(boolean result) {
					try {
						if (result) {
							onSaveOrder(null);
						} else {
							onUndoSaveOrder();
							returnSuccess();
						}
					} catch (Exception e) {
						CmnUtil.showAlertMessage(PPCOrder.this,e.toString());
						LogHelper.ExceptionWrite(e);
					}
				}
			});
		}
	}

    @Override
    public boolean canReturn() {
        // Always allows return; the save question is asked in returnCancel.
        return true;
    }

	@Override
	public void onOrderUploadSuccess() {
        // returnSuccess runs from the dialog callback; the widget update below runs right after
        // the dialog is requested, without waiting for it.
        CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_OnlineOrders_dispatchSuccessMessage"), new CmnUtil.DialogCallback() {
            @Override
            public void onDialogSelect(boolean isSuccess) {
                try {
                    returnSuccess();
                } catch (Exception ex) {
                    CmnUtil.showAlertMessage(PPCOrder.this, ex.getMessage());
                    LogHelper.ExceptionWrite(ex);
                }
            }
        });
		OnlineOrderManager.updateOnlineOrdersWidget(PPCOrder.this);
	}

	@Override
	public void onOrderUploadError(String error) {
        try {
            // Logging is wrapped so a logging failure cannot stop the question below.
            LogHelper.ErrorWrite(error);
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }

		CmnUtil.showQuestionDialog(this,
				String.format(MnGlobals.str("dbr_OnlineOrders_dispatchErrorMessage"), error),
				MnGlobals.str("send"), MnGlobals.str("cancel"),new CmnUtil.DialogCallback() {
			@Override
			public void onDialogSelect(boolean isSuccess) {
				// Cancel updates the widget and closes the form.
				if (!isSuccess) {
                    try {
                        OnlineOrderManager.updateOnlineOrdersWidget(PPCOrder.this);
                        returnSuccess();
                    } catch (Exception ex) {
                        CmnUtil.showAlertMessage(PPCOrder.this, ex.getMessage());
                        LogHelper.ExceptionWrite(ex);
                    }
                    return;
				}
                // Send tries the upload again by OrderNumber. Without an OrderNumber nothing
                // happens and the form stays open.
                if (!CmnUtil.IsNullOrEmpty(formContext.get("OrderNumber"))) {
                    VelbetraApplication.getOnlineOrderManager().startUploadOrderAfterCheck(
                            PPCOrder.this,
                            formContext.get("OrderNumber").toString(), PPCOrder.this, false);
                }
			}
		});
	}

	@Override
	public void onCancelUploadOrder() {
        // A cancelled upload closes the form.
        try {
            returnSuccess();
        } catch (Exception ex) {
            CmnUtil.showAlertMessage(PPCOrder.this, ex.getMessage());
            LogHelper.ExceptionWrite(ex);
        }
	}

	/**
	 * Lists each warehouse that has both a name and an id. The row's own warehouse is checked, or
	 * the header's warehouse when the row has none. Returns true whether or not items were added.
	 */
	@Override
	public boolean onGridBeforeContextMenuShow(IGridCell cell, QuickActionDropDown menu) {
		DataItem diWH = this.getWareHouseList();
		if (diWH != null && diWH.getRowsCount() != 0 && linesGrid.getRowsCount() != 0) {
			String rowWareHouseId = (linesGrid.dataItem.getField("WareHouseId") == null) ? null :
					linesGrid.dataItem.getField("WareHouseId").toString();
			for (int i = 0; i < diWH.getRowsCount(); i++) {
				if (CmnUtil.IsNullOrEmpty(diWH.getField("WareHouseName", i)) ||
						CmnUtil.IsNullOrEmpty(diWH.getField("WareHouseId", i)))
					continue;
				ActionItem mi = new ActionItem();
				mi.setTitle(diWH.getField("WareHouseName", i).toString());
				String miWareHouseId = diWH.getField("WareHouseId", i).toString();
				mi.setTag(miWareHouseId);
				if (rowWareHouseId == null) {
					if (documentGrid.dataItem.getField("WareHouseId") != null &&
							miWareHouseId.equalsIgnoreCase(documentGrid.dataItem.getField("WareHouseId").toString()))
						mi.setIcon(getResources().getDrawable(R.drawable.chk_true));
					else
						mi.setIcon(getResources().getDrawable(R.drawable.chk_false));
				} else {
					if (rowWareHouseId.equalsIgnoreCase(miWareHouseId))
						mi.setIcon(getResources().getDrawable(R.drawable.chk_true));
					else
						mi.setIcon(getResources().getDrawable(R.drawable.chk_false));
				}
				mi.setOnClickListener(onWareHouseMenuItemClick);
				menu.addActionItem(mi);
			}
		}
		return true;
	}

	/**
	 * Choosing the header's warehouse clears the row's WareHouseId, and any other sets it. With
	 * header W1, picking W1 gives null and picking W2 gives W2. The line is then recalculated and
	 * written.
	 */
	private View.OnClickListener onWareHouseMenuItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's tag holds the ActionItem, whose own tag holds the warehouse id
			// set in onGridBeforeContextMenuShow.
			if (v.getTag() != null && v.getTag() instanceof ActionItem) {
				ActionItem actionItem = ((ActionItem)v.getTag());
				if (linesGrid.getRowsCount() > 0 && actionItem.getTag() != null) {
					String whId = actionItem.getTag().toString();
					if (documentGrid.dataItem.getField("WareHouseId") != null &&
							documentGrid.dataItem.getField("WareHouseId").toString().equalsIgnoreCase(whId)) {
						linesGrid.dataItem.setField("WareHouseId", null);
					} else {
						linesGrid.dataItem.setField("WareHouseId", whId);
					}
					try {
						updateOrderLine(true);
					} catch (Exception e) {
						CmnUtil.showAlertMessage(PPCOrder.this, e.toString());
						LogHelper.ExceptionWrite(e);
					}
				}
			}
		}
	};
}
