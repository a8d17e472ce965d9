/*
 * Drives the order-editing screen, which shows a header grid, a lines grid and an options grid as
 * pages of a ViewPager kept in step with an action-bar list; a credit-cash order gets only the
 * header page. onResolveView builds the views and prepares temporary data, then onCreated reads
 * the header row, applies read-only state and wires the edit listeners. Form-manager refresh hooks
 * fill ware lines once per ware group and reselect a saved line after each reload. Header edits
 * and page switches save the header through updateOrder. Saving writes header and lines and then
 * either starts an online upload, whose callbacks report the outcome, or closes the form.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.ComboEditor;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeforeCloseEditDialogListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeginCellEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementActionBarCombo;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrderManager;
import com.velbetra.agent.forms.dataServices.OnlineOrdersDataService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * One instance answers the editability, editor-type, edit-apply, dialog-close and begin-edit
 * queries for whichever grid registered it, so handlers tell the grids apart by comparing
 * getParentGrid() with each grid field.
 */
public class PPCOrderNew extends MnBaseForm implements ActionBar.OnNavigationListener,
		OnGridGetCellEditableListener, OnGridGetCellEditorTypeListener, OnGridCellAfterApplyEditListener, OnGridBeforeCloseEditDialogListener, OnGridBeginCellEditListener, OnlineOrdersDataService.IOnOrderUploadListener ,OnGridRefreshedListener {

	/**
	 * Set from the PPCOrder_Object context value through CmnUtil.getPPCOrderType, first in
	 * onResolveView and again in onCreated; this class compares it only with TYPE_UNKNOWN and
	 * TYPE_RETURN.
	 */
	private int orderType;
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_ORDER = 1;
	public static final int TYPE_DESPATCH = 2;
	public static final int TYPE_RETURN = 3;
	public static final int TYPE_CREDIT_CASH = 4;
	public static final int TYPE_VAN_ORDER = 5;
	private DataItem diCheckOrderQuantity;
	private DataItem diUpdateOptions;
	private DataItem diDateList;
	/**
	 * Ware groups whose lines were filled successfully; the before-refresh hook checks this list
	 * so the fill method runs again only for groups not filled yet.
	 */
	private ArrayList<Integer> _filledWareGroup = new ArrayList<Integer>();
	private ViewPager viewPager;
	private Grid documentGrid;
	private CustomGrid linesGrid;
	private Grid optionsGrid;
	private TextView bottomBarRefreshHandle;
	private TextView orderTotalTitle;
	private ActionBar actionBar;


	/**
	 * Header warehouse and price range as last saved (or as read in onCreated), with null stored
	 * as the empty string; updateOrder compares current values with these to decide whether lines
	 * must be reloaded and prices recalculated.
	 */
	private String previousWarehouseId;
	private String previousPriceWareRangeId;
	/**
	 * Set by any header edit and for a new order, cleared on save; returnCancel uses it to decide
	 * whether to ask about saving.
	 */
	private boolean isModified = false;
	private boolean isReadOnly = false;
	private OrderDataFragmentAdapter pagerAdapter;
	/**
	 * Key of the line row to reselect after linesGrid reloads; set before a refresh or by
	 * onAddWare, then consumed and cleared in onAfterRefreshElement.
	 */
	private DataKey keyForLinesSync = null;
	/**
	 * True from onResolveView until the first onResume, so the first resume skips reloading the
	 * current line.
	 */
	private boolean isOnFormStart = false;

	
	/**
	 * Stores the chosen page index as CurrentPage, saves the header, refreshes elements starting
	 * from bottomBarRefreshHandle, redraws the order filter combo, then moves the pager. Returns
	 * false, which the listener contract reads as the event not being consumed.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		formContext.set("CurrentPage", itemPosition);
		FormElement fe = formManager.getElementByName("bottomBarRefreshHandle");

		try {
			this.updateOrder();

			if (fe != null) {
				formManager.refreshFrom(fe);
			}
			
			fe = formManager.getElementByName("actionBar.orderFilter");
			
			if (fe != null && fe instanceof FormElementActionBarCombo) {
				((FormElementActionBarCombo)fe).refreshView();
			}
		} catch (Exception ex) {
			// A failed save is shown and logged, but the page still changes below.
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
		// Outside the try so navigation happens even when saving fails; the pager's page listener
		// then selects the same list item again.
		viewPager.setCurrentItem(itemPosition);
		return false;
	}


	public PPCOrderNew() {
		// Only the layout is chosen here; views are built in onResolveView.
		layoutId = R.layout.ppc_order_new;
	}

	@Override
	public void onResolveView() {
		isOnFormStart = true;
		actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setTitle(CmnUtil.EmptyString);
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.activity_caption_background));
		actionBar.setLogo(R.drawable.ic_bar_accept);
		
		bottomBarRefreshHandle = new TextView(this);
		
		orderTotalTitle = (TextView)this.findViewById(R.id.total_title);
		
		this.documentGrid = new Grid(this);
		this.linesGrid = new CustomGrid(this);
		this.optionsGrid = new Grid(this);
		
		this.pagerAdapter = new OrderDataFragmentAdapter(this.getSupportFragmentManager());
		
		// Stays null when the context has no PPCOrder_Object, in which case orderType is not
		// assigned here.
		String strOrderType = formContext.get("PPCOrder_Object") ==  null ? null : formContext.get("PPCOrder_Object").toString();
		if (strOrderType != null) {
			orderType = CmnUtil.getPPCOrderType(strOrderType);
		}
		
		String[] data;
		
		// Credit-cash orders get only the header page; every other kind, including a missing one,
		// gets header, lines and options. Titles and fragments must be added in the same order,
		// because list position and pager position are used interchangeably.
		if (CmnUtil.IsNullOrEmpty(strOrderType) || !strOrderType.equals("CreditCashOrder"))
		{
			data = new String[]{
					formManager.str("dbr_Order_DocTab"),
					formManager.str("dbr_Order_LinesTab"),
					formManager.str("dbr_Order_AttrTab")};
			
			this.pagerAdapter.addFragment(this.documentGrid);
			this.pagerAdapter.addFragment(this.linesGrid);
			this.pagerAdapter.addFragment(this.optionsGrid);
		}
		else
		{
			data = new String[]{formManager.str("dbr_Order_DocTab")};
			this.pagerAdapter.addFragment(this.documentGrid);
		}
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_light, data);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_light);
		
		actionBar.setListNavigationCallbacks(adapter, this);
		
		// Row layouts for linesGrid: a single layout for van orders, otherwise a main and an
		// additional layout chosen by tablet or phone.
		ArrayList<Integer> layoutList = new ArrayList<Integer>();
		
		if (!CmnUtil.IsNullOrEmpty(strOrderType) && strOrderType.equals("VanOrder"))
		{
			layoutList.add(R.layout.order_line_van_main);
		}
		else
		{
			if (CmnUtil.isTabletDevice(this)) {
				layoutList.add(R.layout.order_line_main_tab);
				layoutList.add(R.layout.order_line_additional_tab);
			} else {
				layoutList.add(R.layout.order_line_main_temp);
				layoutList.add(R.layout.order_line_additional);
			}
		}
		linesGrid.setRowLayoutList(layoutList, 50);
		linesGrid.setOnGridBeginCellEditListener(this);
		linesGrid.setOnGridRefreshedListener(this);
		
		this.viewPager = (ViewPager) this.findViewById(R.id.order_data);
		// pagerAdapter must already hold its fragments, because initViewPager takes the offscreen
		// page limit from getCount.
		this.initViewPager(); 

		// The same hook serves initialization and refresh, so ware lines are filled before the
		// first load of linesGrid as well.
		formManager.setBeforeInitialize(this.onBeforeRefreshElement);
		formManager.setBeforeRefresh(this.onBeforeRefreshElement);
		formManager.setAfterRefresh(this.onAfterRefreshElement);
		
		// Temporary order data is cleared and reloaded before the form is used; isReadOnly is
		// computed last and read in onCreated.
		this.prepareTempData();

		isReadOnly = CmnUtil.isFormReadOnly(formContext);
	}

	
	
	/**
	 * Before linesGrid loads, fills temporary ware rows for the selected ware group if that group
	 * has not been filled yet, using the return fill method for return orders. It then captures
	 * the current line key once, unless a key is already pending.
	 */
	private FormManager.RefreshHandle onBeforeRefreshElement = new FormManager.RefreshHandle() {
		@Override
		public void onRefreshEvent(FormElement formElement) {
			if (formElement.ElementId.equalsIgnoreCase("linesGrid")) 
			{
				Integer wareGroup = null;
				Integer virtualWareGroup = null;
				
				// A real WareGroup wins. VirtualWareGroup is used only when WareGroup is absent,
				// and is then also passed to the fill method except for returns. Example: no
				// WareGroup and VirtualWareGroup "12" give wareGroup 12 and a fill context with
				// WareGroup 12.
				if (formContext.get("WareGroup") == null) {
					if (formContext.get("VirtualWareGroup") != null) {
						wareGroup = Integer.parseInt(formContext.get("VirtualWareGroup").toString());
						virtualWareGroup = wareGroup;
					}
				} else {
					wareGroup = Integer.parseInt(formContext.get("WareGroup").toString());
				}
			
				if (wareGroup != null && !_filledWareGroup.contains(wareGroup)) {
					DataItem di = formContext.getDataItem((orderType == TYPE_RETURN ? "PPCOrderWare.FillReturn" : "PPCOrderWare.Fill"));
					
					try
					{
						MADataContext ctx = new MADataContext();
						
						if (virtualWareGroup != null && orderType != TYPE_RETURN) {
							ctx.set("WareGroup", virtualWareGroup);
						}
						
						 di.refreshNonQuery(ctx);
					}
					catch (Exception e)
					{
						CmnUtil.showAlertMessage(PPCOrderNew.this, e.toString());
						LogHelper.ExceptionWrite(e);
						// Returns before the group is recorded, so a failed fill is retried on the
						// next refresh; the key capture below is also skipped in this case.
						return;
					}
					_filledWareGroup.add(wareGroup);
				}
			}
			
			// A key already set by onAddWare is kept, so the new line is selected instead of the
			// previously current one.
			if (formElement.ElementId.equalsIgnoreCase("linesGrid") && keyForLinesSync == null) {
				if (linesGrid.getDataItem() != null) {
					keyForLinesSync = linesGrid.getDataItem().getKey();
				}
			}
		}
	};

	/**
	 * After linesGrid reloads, totals are recalculated. If rows exist, the grid moves to the saved
	 * key and clears it; with no rows the key stays pending for the next reload.
	 */
	private FormManager.RefreshHandle onAfterRefreshElement = new FormManager.RefreshHandle() {
		@Override
		public void onRefreshEvent(FormElement formElement) {
			if (formElement.ElementId.equalsIgnoreCase("linesGrid"))
				updateOrderSumm();
			if (formElement.ElementId.equalsIgnoreCase("linesGrid") && linesGrid.getRowsCount() > 0)
			{
				if (keyForLinesSync != null && keyForLinesSync.size() > 0) {
					linesGrid.getDataItem().gotoRow(keyForLinesSync);
					keyForLinesSync = null;
				}
			}
		}
	};

	/**
	 * Runs after data is loaded. It reads the order kind again, puts the header row key into the
	 * context, caches the option-update and quantity-check data items and the original warehouse
	 * and price range, then decorates the status, applies read-only state and registers edit
	 * listeners.
	 */
	@Override
	public void onCreated() {
		actionBar.setLogo(R.drawable.ic_bar_accept);
		actionBar.setDisplayUseLogoEnabled(true);
		orderType = CmnUtil.getPPCOrderType(formContext.get("PPCOrder_Object").toString());

		// With an unknown kind only an alert is shown, and no edit listeners are attached.
		if(orderType == TYPE_UNKNOWN)
		{
			CmnUtil.showAlertMessage(this, formManager.str("dbr_Order_TypeIsUnknown"));
		}
		else
		{
			try
			{
				formContext.setKey(documentGrid.dataItem.getRowAsKey());
				diUpdateOptions = formContext.getDataItem("PPCOrder.Option.Update");
				diCheckOrderQuantity = formContext.getDataItem("PPCOrder.Line.CheckOrderQuantityLimit");
				// Remembered as the baseline for updateOrder's change detection, with null read as
				// the empty string.
				this.previousWarehouseId = documentGrid.dataItem.getField("WareHouseId") == null ? CmnUtil.EmptyString : documentGrid.dataItem.getField("WareHouseId").toString();
				this.previousPriceWareRangeId = documentGrid.dataItem.getField("PriceWareRangeId") == null ? CmnUtil.EmptyString : documentGrid.dataItem.getField("PriceWareRangeId").toString();
				updateWHBalanceInContext();
				updateOrderSumm();
			}
			catch (Exception e)
			{
				CmnUtil.showAlertMessage(this, e.toString());
				LogHelper.ExceptionWrite(e);
			}

			// Suffixes are appended to the status. Example: a read-only order that is not own
			// becomes "<status>, <read-only text>, <not-own text>", written back into the header
			// row.
			String s = CmnUtil.IsNullOrEmpty(documentGrid.dataItem.getField("StatusName")) 
				? CmnUtil.EmptyString 
				: documentGrid.dataItem.getField("StatusName").toString();
				
			if (isReadOnly) {
				s += String.format(", %1$s", this.formManager.str("dbr_Order_ReadOnly"));
			}
			
			if (!isOwnOrder()) {
				s += String.format(", %1$s", this.formManager.str("dbr_Order_NotOwn"));
			}
			
			documentGrid.dataItem.setField("StatusName", s);
			
			documentGrid.setReadOnly(isReadOnly);
			linesGrid.setReadOnly(isReadOnly);
			optionsGrid.setReadOnly(isReadOnly);
			
			// Header and options listeners are registered only when editable; line editing goes
			// through onGridBeginCellEdit, registered in onResolveView.
			if (!isReadOnly) {
				documentGrid.setOnGridBeforeCloseEditDialogListener(this);
				documentGrid.setOnGridCellAfterApplyEditListener(this);
				optionsGrid.setOnGridGetCellEditableListener(this);
				optionsGrid.setOnGridGetCellEditorTypeListener(this);
				optionsGrid.setOnGridCellAfterApplyEditListener(this);
	
				// A new order counts as modified from the start, so leaving it prompts to save or
				// delete it.
				if (isNewOrder()) {
					isModified = true;
				}
			}
		}
	}

	/**
	 * Takes the money total from PPCOrder.linesSumm and sums PointsCost over the lines, then
	 * writes the total into the header's OrderSumm field and both footer labels with two decimals.
	 */
	private void updateOrderSumm() {

		//Для Заявки ШО сумма не пересчитывается
		if(isCreditCashOrder()) {
			return;
		}

		float orderSumm = PPCOrder.linesSumm(formContext);
		float pointsSumm = 0;
		int rowsCount = linesGrid.getRowsCount();
		
		// Points are added only for lines whose GrossCost is a decimal string.
		for (int i = 0; i < rowsCount; i++) {
			Object cost = linesGrid.getDataItem().getField("GrossCost", i);
			if (CmnUtil.isDecimalString(cost)) {
				Object points = linesGrid.getDataItem().getField("PointsCost", i);
				if(CmnUtil.isDecimalString(points)){
					// Parsed as a double and accumulated in a float; e.g. points 1.5 and 2.25 on
					// two priced lines show as 3.75.
					pointsSumm += Double.parseDouble(points.toString());
				}
			}
		}
		documentGrid.dataItem.setField("OrderSumm", orderSumm);
		documentGrid.refreshView();
		TextView tv = (TextView)this.findViewById(R.id.total_points);
		tv.setText(String.format("%.2f", pointsSumm));
		TextView tv1 = (TextView)this.findViewById(R.id.total_sum);
		tv1.setText(String.format("%.2f", orderSumm));
	}

	/**
	 * The offscreen limit equals the page count, so every grid page stays alive, and swipes are
	 * mirrored to the action-bar list selection.
	 */
	private void initViewPager() {
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.setOffscreenPageLimit(this.pagerAdapter.getCount());
        
        ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        };
	
        viewPager.setOnPageChangeListener(mPageChangeListener);
       
	}
	
	/**
	 * Clears temporary ware rows, loads default options and route dates, copies the dates into the
	 * context, and fills despatch wares when that method is defined. Any failure there is shown
	 * and ends the method, so the SKU quantity tables are not prepared either.
	 */
	private void prepareTempData() {
		diDateList = formContext.getDataItem("PPCOrder.Dates.List");
		DataItem diOrderOptions = formContext.getDataItem("PPCOrder.Option.Default");
		DataItem diClear = formContext.getDataItem("PPCOrderWare.Delete");
		
		try
		{
			diClear.refreshNonQuery();
			diOrderOptions.refreshNonQuery();
			diDateList.refresh();
			updateRouteSchedulesDate();
			
			if (CmnUtil.isMethodExists("PPCWare.FillDespatch")) {
				DataItem diFillPPCWare = formContext.getDataItem("PPCWare.FillDespatch");
				diFillPPCWare.refreshNonQuery();
			}
		}
		catch (Exception e)
		{
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
			return;
		}
		
		// SKU quantity tables are rebuilt only when ShowOrderSKUQuant is "1"; the delete runs
		// before the fill.
		if (isShowOrderSKUQuant()) {
			try
			{
				formContext.getDataItem("PPCOrderSKUQuant.Delete").refreshNonQuery();
				formContext.getDataItem("PPCOrderSKUQuant.Fill").refreshNonQuery();
			}
			catch (Exception e)
			{
				CmnUtil.showAlertMessage(this, e.toString());
				LogHelper.ExceptionWrite(e);
			}
		}
	}

	@Override
	public boolean onGridBeginCellEdit(BaseCellEditor editor) {
		if (editor.getMappingName().equals("RowEditor")) {
			boolean bCheckResult = checkWareEditable();
			
			if (!bCheckResult) {
				return false;
			} else {
				formContext.set("OrderDataRow", linesGrid.getDataItem().getRowAsKey());
			}
		}
		
		return true;
	}
	
	/**
	 * Runs the configured SKU check method for the current line; if the check throws, the error is
	 * only logged and editing is allowed.
	 */
	private boolean checkWareEditable() {
		boolean execUserChecks = false;
		
		try {
			execUserChecks = CmnUtil.execUserChecks(this, "PPCOrderLine.GetSKUCheckMethod", formManager, linesGrid.getDataItem().getContext(), linesGrid.getDataItem().getRowAsKey());
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			execUserChecks = true;
		}
		 
		return execUserChecks;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home (logo) button saves the order, and every menu item is reported as handled.
            case android.R.id.home:
                try
                {
                    this.onSaveOrder(null);
                }
                catch (Exception e)
                {
					CmnUtil.showAlertMessage(this, e.toString());
					LogHelper.ExceptionWrite(e);
                }
                break;              
        }

        return true;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		if (isOnFormStart) {
			isOnFormStart = false;
		} else {
			try {
				this.refreshOrderLine();
				this.updateOrderSumm();
				this.linesGrid.refreshView();
			} catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}
		}
	}

	/**
	 * True only for the string "1"; null or any other value gives false. isShowOrderSKUQuant
	 * follows the same rule.
	 */
	private boolean isNewOrder() {
		Object val = formContext.get("IsNewOrder");
		return val != null && val.toString().equalsIgnoreCase("1");
	}
	
	private boolean isShowOrderSKUQuant() {
		Object val = formContext.get("ShowOrderSKUQuant");
		return val != null && val.toString().equalsIgnoreCase("1");
	}
	
	private boolean isWareHouseSelected() {
		if (CmnUtil.IsNullOrEmpty(documentGrid.dataItem.getField("WareHouseId"))) 
		{
			return false;
		}

		return true;
	}
	
	/**
	 * A missing IsOwnOrder field counts as own; when present, only "1" marks the order as own.
	 */
	private boolean isOwnOrder() {
		Object oIsOwnOrder = documentGrid.dataItem.getField("IsOwnOrder");
		return (oIsOwnOrder == null || oIsOwnOrder.toString().equals("1"));
	}

	/**
	 * Wraps one grid as a pager page; onCreateView returns the grid view itself instead of
	 * inflating a layout. The no-argument constructor leaves the grid null.
	 */
	public static class OrderFragment extends Fragment {

		private final IMnGrid _fragmentGrid;
		
		public OrderFragment() {
			this._fragmentGrid = null;
		}
		
		public OrderFragment(IMnGrid grid) {
			this._fragmentGrid = grid;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			// The cast only picks a static type; either grid is returned as its own View.
			return (_fragmentGrid instanceof Grid ? (Grid)_fragmentGrid : (CustomGrid)_fragmentGrid);
		}
	}
	
	/**
	 * Pages follow the order of addFragment calls, and grids of other types are not added. An
	 * out-of-range position returns the first page.
	 */
	public class OrderDataFragmentAdapter extends FragmentPagerAdapter {
		
		private ArrayList<OrderFragment> _orderFragments = new ArrayList<OrderFragment>();

		public OrderDataFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
	
		public void addFragment(IMnGrid grid) {
			if (grid instanceof Grid || grid instanceof CustomGrid) {
				_orderFragments.add(new OrderFragment(grid));
			}
		}
		
		@Override
		public Fragment getItem(int position) {
			return position >= 0 && position < _orderFragments.size() ? _orderFragments.get(position) : _orderFragments.get(0);
		}

		@Override
		public int getCount() {
			return _orderFragments.size();
		}
		
	}
	
	/**
	 * Inserts a line with the given ware, unit and quantity. If rows were inserted, builds a key
	 * for the new line from the grid's key template so the next lines refresh selects it. Each key
	 * part comes from the insert parameters (WareId, UnitId, Quantity) when present, otherwise
	 * from the form context.
	 */
	private void onAddWare(String wareId, String unitId, int defaultQuantity) {
		DataItem diIns = formContext.getDataItem("PPCOrder.Line.Insert");
		MADataContext ctx = new MADataContext();
		ctx.set("WareId", wareId);
		ctx.set("UnitId", unitId);
		ctx.set("Quantity", defaultQuantity);
		
		try
		{
			if (diIns.refreshNonQuery(ctx) > 0) {
				if (linesGrid.getDataItem() != null) {
					keyForLinesSync = linesGrid.getDataItem().getRowKeyTemplate();
				
					for (DataKey.KeyItem item : keyForLinesSync.getKeyItems()) {
						if (ctx.IsProperty(item.key)) {
							keyForLinesSync.set(item.key, ctx.get(item.key));
						} else {
							keyForLinesSync.set(item.key, formContext.get(item.key));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	@Override
	public void onGridDataRefreshed() {
		if (linesGrid != null) {
			linesGrid.resetChangesDisplayedRowsViews();
		}
	}

	@Override
	public void onGridViewRefreshed() {

	}

	@Override
	public void onGridRefreshed() {

	}

	/**
	 * Copies the first row of the route date list into PrevSchedDate1, PrevSchedDate2 and so on,
	 * one per column; e.g. three columns set PrevSchedDate1 to PrevSchedDate3. Nothing is set when
	 * the list is empty.
	 */
	private void updateRouteSchedulesDate()
    {
        if (diDateList == null || diDateList.getRowsCount() == 0) {
        	return;
        }

        for (int j = 0; j < diDateList.getColumnCount(); j++) {
            formContext.set(String.format("PrevSchedDate%s", (j + 1)), diDateList.getField(j, 0));
        }
    }

	/**
	 * For the order filter combo, adds a pending ware from WareIdForAdd, UnitIdForAdd and
	 * DefQuantityForAdd, with a default quantity of 1. For any element with two or more rows whose
	 * first key field is not in the context, uses the second row's key as the update-rules key.
	 */
	public void onSetDefaultFilter(FormElement formElement) throws Exception
	{
		DataItem di = formElement.getDataItem();

		if (formElement.ElementId.equalsIgnoreCase("actionBar.orderFilter")) {
			//добавляем строку для выбранного товара
			if (!CmnUtil.IsNullOrEmpty(formContext.get("WareIdForAdd"))) {
				String wareId = formContext.get("WareIdForAdd").toString();
				// Read with toString, so UnitIdForAdd must be set whenever WareIdForAdd is.
				String unitId = formContext.get("UnitIdForAdd").toString();
				int defaultQuantity = 1;

				if(!CmnUtil.IsNullOrEmpty(formContext.get("DefQuantityForAdd"))){
					defaultQuantity = Integer.parseInt(formContext.get("DefQuantityForAdd").toString());
				}

				// The keys are removed before inserting, so a failed insert is not retried on the
				// next filter pass.
				formContext.remove("WareIdForAdd");
				formContext.remove("UnitIdForAdd");
				formContext.remove("DefQuantityForAdd");

				onAddWare(wareId, unitId, defaultQuantity);
			}
		}

		if (di.getRowsCount() >= 2) {
			DataKey rowKey = di.getKey();

			if (rowKey.size() != 0 && !formContext.IsProperty(rowKey.getKeyItems().get(0).key)) {
				formElement.getUpdateRules().setRulesKey(di.getKey(1));
			}
		}
	}

	/**
	 * Saves the header, then the lines, and clears isModified. If an online order manager exists
	 * and uploadOrdersAfterCheck returns true, the form stays open and the upload callbacks close
	 * it; otherwise the form closes at once.
	 */
	public void onSaveOrder(FormElement formElement) throws Exception
	{
		updateOrder();
		updateOrderLines();
		isModified = false;
		if(VelbetraApplication.getOnlineOrderManager() == null || !VelbetraApplication.getOnlineOrderManager().uploadOrdersAfterCheck(this, formContext, this, isReadOnly, false, false)) {
			returnSuccess();
		}
	}

	public void onRefreshLines(FormElement formElement) throws Exception {
		// Does nothing when linesGrid has no data item yet.
		if (linesGrid.getDataItem() != null) {
			linesGrid.refresh();
			this.updateOrderSumm();
		}
	}

	/**
	 * Deletes the order only when it was new; for an existing order nothing is done here.
	 */
	public void onUndoSaveOrder() throws Exception
	{
		if (isNewOrder()) {
			DataItem di = formContext.getDataItem("PPCOrder.Delete.D");
			di.refreshNonQuery();
		}
	}

	public boolean isCreditCashOrder() {
		return !CmnUtil.IsNullOrEmpty(formContext.get("PPCOrder_Object")) &&
				formContext.get("PPCOrder_Object").toString().equals("CreditCashOrder");
	}

	/**
	 * Writes the header through PPCOrder.Update1 with a fresh EditId and commits it. Skipped when
	 * read-only, or when no warehouse is chosen unless the order is credit-cash. When the
	 * warehouse or price range changed since the last save, lines are reloaded, and a range change
	 * first recalculates gross prices when that method exists.
	 */
	private void updateOrder() throws Exception {

		if (isReadOnly) {
			return;
		}

		if(!isCreditCashOrder()) {
			if (!isWareHouseSelected()) {
				return;
			}
		}

		// The row key carries the header fields; EditId is stamped with the current time before
		// the key becomes the context key for the update.
		DataKey row = this.documentGrid.dataItem.getRowAsKey();
		row.set("EditId", CmnUtil.getNow());
		formContext.setKey(row);
		DataItem diUpdate = formContext.getDataItem("PPCOrder.Update1");
		diUpdate.refreshNonQuery();
		this.documentGrid.dataItem.commit();
		
		String curWareHouseId = row.getValue("WareHouseId") == null ? CmnUtil.EmptyString : row.getValue("WareHouseId").toString();
		String curPriceWareRangeId = row.getValue("PriceWareRangeId") == null ? CmnUtil.EmptyString : row.getValue("PriceWareRangeId").toString();
		
		// Example: last saved warehouse "A" and range "R1". Changing only the warehouse reloads
		// lines without a price update; changing the range to "R2" also recalculates prices and
		// redraws totals.
		if (!curWareHouseId.equalsIgnoreCase(previousWarehouseId) || !curPriceWareRangeId.equalsIgnoreCase(previousPriceWareRangeId)) {
			boolean isUpdateSum = false;
			
			if (!curPriceWareRangeId.equalsIgnoreCase(previousPriceWareRangeId) && CmnUtil.isMethodExists("PPCOrderLine.UpdateGrossPrice")) {
				try
				{
					formContext.getDataItem("PPCOrderLine.UpdateGrossPrice").refreshNonQuery();
					isUpdateSum = true;
				}
				catch (Exception ex)
				{
					// A failed price update is reported, but lines are still reloaded and the new
					// ids still recorded, so that update is not retried.
					CmnUtil.showAlertMessage(this, ex.getMessage());
					LogHelper.ExceptionWrite(ex);
				}
			}
			
			this.linesGrid.refresh();
			
			if (isUpdateSum) {
				this.updateOrderSumm();
				this.documentGrid.refreshView();
			}
			
			this.previousWarehouseId = curWareHouseId;
			this.previousPriceWareRangeId = curPriceWareRangeId;
		}

	}
	
	private void updateOrderLines() 
			throws Exception
	{
		DataItem diUpdate = formContext.getDataItem("PPCOrder.Line.SaveComplete");
		diUpdate.refreshNonQuery();
	}

	
	/**
	 * Takes the edited line left in the application context under ReturnOrderDataRow and clears it
	 * so it is applied once. Copies its fields into the current lines row (LineNumber only if the
	 * row has none) and returns that row's key, or null when nothing was left.
	 */
	private DataKey getCurrentEditRow() 
			throws Exception
	{
		DataKey key = null;
		MADataContext ctx = VelbetraApplication.Current().getContext();
		DataKey curRowEdit;
		
		curRowEdit = (DataKey)ctx.get("ReturnOrderDataRow");
		
		if (curRowEdit != null) {
			ctx.set("ReturnOrderDataRow", null);
			
			for (String key1 : curRowEdit.getKeyFields()) {				
				if (!key1.equals("LineNumber")) {
					this.linesGrid.getDataItem().setField(key1, curRowEdit.getValue(key1));
				} else {
					if (this.linesGrid.getDataItem().getField(key1) == null) {
						this.linesGrid.getDataItem().setField(key1, curRowEdit.getValue(key1));
					}
				}
			}
			
			key = this.linesGrid.getDataItem().getRowAsKey();
		}
		
		return key;
	}

	
	/**
	 * Reloads the current line through PPCOrder.Line.Describe1, keyed by the row, and copies each
	 * returned column that also exists in linesGrid into the row. Returns early when the row has
	 * no LineNumber.
	 */
	private void refreshOrderLine() 
			throws Exception
	{
		if (this.linesGrid.getDataItem().getField("LineNumber") == null) {
			return;
		}
		
		DataItem di = formContext.getDataItem("PPCOrder.Line.Describe1");
		MADataContext localContext = new MADataContext();
		localContext.setKey(this.linesGrid.getDataItem().getRowAsKey());
		di.refresh(localContext);
		
		if (di.getRowsCount() > 0) {
			if (!isShowOrderSKUQuant()) {
				// Unless SKU quantities are shown, the fetched QuantitySKU is replaced by the
				// grid's value, so the copy below keeps what is on screen.
				di.setField("QuantitySKU", this.linesGrid.getDataItem().getField("QuantitySKU"));
			}
			for (int i = 0; i < di.getColumnCount(); i++) {
				if (this.linesGrid.getDataItem().isColumnExist(di.getFieldName(i))) {
					this.linesGrid.getDataItem().setField(di.getFieldName(i), di.getField(i));
				}
			}
		}
	}

	
	@Override
	public boolean onGridGetCellEditable(IGridCell cell) {
		return !isReadOnly;
	}

	@Override
	public int onGridGetCellEditor(IGridCell cell) {
		if (cell.getParentGrid().equals(optionsGrid) && cell.getMappingName().equalsIgnoreCase("name")) {
			String fieldType = (String)optionsGrid.dataItem.getField("VirtualField", cell.getRowIndex());
			String typeObject = (String)optionsGrid.dataItem.getField("Type_Object", cell.getRowIndex());
			
			if (typeObject == null) {
				return (fieldType != null && fieldType.equalsIgnoreCase("FLogical")) 
						? GridFieldExFactory.EDITOR_TYPE_CheckBox
						: (fieldType != null && fieldType.equalsIgnoreCase("FInteger"))
							? GridFieldExFactory.EDITOR_TYPE_IntEdit
							: (fieldType != null && fieldType.equalsIgnoreCase("FDecimal"))
								? GridFieldExFactory.EDITOR_TYPE_DecEdit
								: GridFieldExFactory.EDITOR_TYPE_Text;
			}
		}
		
		return -1;
	}
	
	

	@Override
	public void onGridCellAfterApplyEdit(BaseCellEditor editor) {	
		if (editor.getParentGrid().equals(optionsGrid)) {
			applyEditedOption(editor);
		} else if (editor.getParentGrid().equals(documentGrid)) {
			applyEditedDocument(editor);
		}
	}
	
	/**
	 * Any header edit marks the order modified. A warehouse edit refreshes WHBalance in the
	 * context. A nonempty price range picked from a combo that differs from the saved one is put
	 * into the context and saved at once, so prices update.
	 */
	private void applyEditedDocument(BaseCellEditor editor) {
		isModified = true;
		
		if (editor.getMappingName().equalsIgnoreCase("WareHouseName")) {
			updateWHBalanceInContext();
		}
		
		if (editor.getMappingName().equalsIgnoreCase("WareRangeName") && editor instanceof ComboEditor && CmnUtil.isMethodExists("PPCOrderLine.UpdateGrossPrice")) {
			// PriceWareRangeId comes from the combo's selected row, not from the header row.
			String s = ((ComboEditor)editor).getDataItem().getDataRow().getByName("PriceWareRangeId") == null ? CmnUtil.EmptyString : ((ComboEditor)editor).getDataItem().getDataRow().getByName("PriceWareRangeId").toString();
			
			if (!CmnUtil.IsNullOrEmpty(s) && !s.equalsIgnoreCase(this.previousPriceWareRangeId)) {
				formContext.set("PriceWareRangeId", s);
				
				try
				{
					this.updateOrder();
				}
				catch (Exception ex)
				{
					CmnUtil.showAlertMessage(this, ex.getMessage());
					LogHelper.ExceptionWrite(ex);
				}
			}
		}
	}
	
	/**
	 * Copies WHBalance only when the header has rows and that column; otherwise the context keeps
	 * its previous value.
	 */
	private void updateWHBalanceInContext() {
		if (documentGrid.dataItem != null && documentGrid.dataItem.getRowsCount() != 0 && documentGrid.dataItem.isColumnExist("WHBalance")) {
			formContext.set("WHBalance", this.documentGrid.dataItem.getField("WHBalance"));
		}
	}

	/**
	 * Non-combo editors copy the typed Name into Value, and IsChecked is 1 when Value is nonempty,
	 * else 0. Example: an option typed as "5" stores Value "5" and IsChecked 1, while a cleared
	 * one gets IsChecked 0. The row key becomes the context key for the option update, then the
	 * grid row is committed.
	 */
	private void applyEditedOption(BaseCellEditor editor) {
		try {
			DataKey rowKey = optionsGrid.dataItem.getRowAsKey();
			
			if (!(editor instanceof ComboEditor)) {
				rowKey.set("Value", rowKey.getValue("Name"));
			}				
	
			rowKey.set("IsChecked", CmnUtil.IsNullOrEmpty(rowKey.getValue("Value")) ? 0 : 1);
			formContext.setKey(rowKey);
			diUpdateOptions.refreshNonQuery();
			optionsGrid.dataItem.commit();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	@Override
	public boolean onGridBeforeCloseEditDialog(BaseCellEditor editor, int dialogResult) {
		return editor.getParentGrid().equals(documentGrid) 
				? checkBeforeCloseDocumentEditDialog(editor, dialogResult) 
				: true;
	}

	private boolean checkBeforeCloseDocumentEditDialog(BaseCellEditor editor, int dialogResult) {
		// The date is validated only when dialogResult is 0 and the field is ActionDate; any other
		// result or field closes freely.
		return (dialogResult == 0 && editor.getMappingName().equalsIgnoreCase("ActionDate")) 
				? checkActionDate((Date)editor.getValue()) 
				: true;
	}

	/**
	 * Accepts dates from today minus LowOrderLimit days to today plus HighOrderLimit days,
	 * defaulting to 0 and 7, comparing full timestamps. Example: with defaults and today the 10th,
	 * the window runs from the 10th to the 17th and the 9th is rejected with an alert showing both
	 * bounds. A null date gets its own alert.
	 */
	private boolean checkActionDate(Date date) {
		boolean dateAccepted = false;
		
		if (date == null) {
			CmnUtil.showAlertMessage(this, formManager.str("dbr_Order_NeedActionDate"));
		} else {
			int lowLimit = 0;  
			int highLimit = 7;  
			
			if (formContext.IsProperty("LowOrderLimit") && formContext.get("LowOrderLimit") != null) {
				lowLimit = Integer.parseInt(formContext.get("LowOrderLimit").toString());
			}
			
			if (formContext.IsProperty("HighOrderLimit") && formContext.get("HighOrderLimit") != null) {
				highLimit = Integer.parseInt(formContext.get("HighOrderLimit").toString());
			}
			
			Calendar checkingDate = Calendar.getInstance();
			checkingDate.setTime(date);
			
			Calendar lowDate = Calendar.getInstance();
			lowDate.setTime(CmnUtil.getToday());
			lowDate.add(Calendar.DAY_OF_MONTH, -1 * lowLimit);
			
			Calendar highDate = Calendar.getInstance();
			highDate.setTime(CmnUtil.getToday());
			highDate.add(Calendar.DAY_OF_MONTH, highLimit);
			
			if (checkingDate.before(lowDate) || checkingDate.after(highDate)) {
				String strLowDate = CmnUtil.ValueToVisibleString(this, lowDate.getTime());
				String strHighDate = CmnUtil.ValueToVisibleString(this, highDate.getTime());
				
				CmnUtil.showAlertMessage(this, String.format(formManager.str("dbr_Order_ActionDateError"), strLowDate, strHighDate));
			} else {
				dateAccepted = true;
			}
		}
		
		return dateAccepted;
	}

	@Override
	public void returnCancel() {
		if (!isModified) {
			try
			{
				returnSuccess();
			}
			catch (Exception e)
			{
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
						CmnUtil.showAlertMessage(PPCOrderNew.this, e.toString());
						LogHelper.ExceptionWrite(e);
					}
				}
			});
		}
	}

	@Override
	public boolean canReturn() {
		return true;
	}

	@Override
	public void onOrderUploadSuccess() {
		CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_OnlineOrders_dispatchSuccessMessage"), new CmnUtil.DialogCallback() {
			@Override
			public void onDialogSelect(boolean isSuccess) {

				try{
					returnSuccess();
				}
				catch (Exception ex) {
					CmnUtil.showAlertMessage(PPCOrderNew.this, ex.getMessage());
					LogHelper.ExceptionWrite(ex);
				}

			}
		});

		OnlineOrderManager.updateOnlineOrdersWidget(this);
	}

	@Override
	public void onOrderUploadError(String error) {
		CmnUtil.showQuestionDialog(this, String.format(MnGlobals.str("dbr_OnlineOrders_dispatchErrorMessage"), error), MnGlobals.str("send"), MnGlobals.str("cancel"), new CmnUtil.DialogCallback() {
			@Override
			public void onDialogSelect(boolean isSuccess) {

				if(!isSuccess) {
					try{
						OnlineOrderManager.updateOnlineOrdersWidget(PPCOrderNew.this);
						returnSuccess();
					}
					catch (Exception ex) {
						CmnUtil.showAlertMessage(PPCOrderNew.this, ex.getMessage());
						LogHelper.ExceptionWrite(ex);
					}
				} else {
					if(!CmnUtil.IsNullOrEmpty(formContext.get("OrderNumber"))){
						VelbetraApplication.getOnlineOrderManager().startUploadOrderAfterCheck(PPCOrderNew.this,formContext.get("OrderNumber").toString(), PPCOrderNew.this, false);
					}
				}
			}
		});


	}

	@Override
	public void onCancelUploadOrder() {

		try{
			returnSuccess();
		}
		catch (Exception ex) {
			CmnUtil.showAlertMessage(PPCOrderNew.this, ex.getMessage());
			LogHelper.ExceptionWrite(ex);
		}

	}
}
