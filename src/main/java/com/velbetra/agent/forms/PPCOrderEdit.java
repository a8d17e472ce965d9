/*
 * Edits one order line taken from the form context key "OrderDataRow". It shows the price, points
 * and warehouse stock, up to three quick-quantity buttons plus a recommended one, an order/demand
 * switch and an outlet-stock field. Selecting a package or ware reloads that state into the shared
 * fields grossPrice, pointPrice, bIsDemand and isSaveStock. Saving starts from the action-bar home
 * item, the keyboard's enter key or a quick button. It validates, runs the user SKU check, writes
 * the line through the Update or Insert data item, may write the outlet stock, then reports
 * success and closes. The listeners set up in onCreated use combo boxes assigned in onResolveView,
 * so that method must run first.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.CustomKeyboard;
import com.velbetra.agent.Controls.MnSwitchControl;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MADataObject;

public class PPCOrderEdit extends MnBaseForm implements CustomKeyboard.OnEnterKeyboardClickListener {

	/**
	 * Marker keys put on the candidate line only while PPCOrderLine.GetSKUCheckMethod runs in
	 * saveChanges; they are removed before the line is merged into the order row.
	 */
	public final static String STR_IS_CHECK_ON_EDIT_FORM = "OnEditRowCheck";
	public final static String STR_IS_ON_SAVE_ORDER_LINE_CHECK = "OnSaveCheck";

	/**
	 * The edited order row from formContext "OrderDataRow", also set as the context key.
	 * saveChanges merges the edited values into it before it is written.
	 */
	private DataKey _orderLine;

	private TextView lblWareUnit;
	private TextView lblWarePrice;
	private TextView lblWareOrderQuantity;
	private TextView lblWareOrderCost;
	private TextView lblWare;

	private TextView whQuantityValue;
	private ComboBox cbSKUPackage;
	private ComboBox cbWareName;
	private EditText tbQuantity;
	private LinearLayout whQuantityLayout;
	private TextView whQuantityLabel;
	private View wareSelectionLayout;
	private View pointPriceLayout;
	private View pointAmountLayout;
	private TextView tvPointPrice;
	private TextView tvPointAmount;

	/**
	 * Views created in code rather than found in the layout; the form engine maps them to form
	 * elements, e.g. afterSwitching refreshes from the element that belongs to
	 * fullWareRefreshHandle.
	 */
	private View pointLayoutRefreshHandle;
	private View whQuantityRefreshHandle;
	private View fullWareRefreshHandle;

	private RelativeLayout layoutOutletStock;
	private TextView lblOutletStock;
	private EditText etOutletStock;

	private String wareOrderCostTemplate;
	private String warePriceTemplate;

	/**
	 * True when the quantity field holds a demand instead of an ordered quantity; cost and points
	 * are then blanked on screen and saved as null.
	 */
	private boolean bIsDemand = false;
	/**
	 * Null when the source value is missing or unparsable; a null price blanks its label and makes
	 * getPointsAmount or getGrossCost return null.
	 */
	private Double pointPrice = null;
	private Double grossPrice = null;
	private MnSwitchControl demandSwitch;

	private CustomKeyboard mCustomKeyboard;

	/**
	 * Fallback balance from context "WHBalance", used when "CurWHBalance" is empty; a null or 0
	 * balance hides the numeric stock value.
	 */
	private Integer whBalance = 0;

	/**
	 * Set to 1 when the user confirms the over-limit dialog; the next checkQuantity call then
	 * skips validation once and resets it to 0.
	 */
	private int checkQuantityStep = 0;

	/**
	 * With button number 2 these give the field names "Value2" and "Button2Picture".
	 */
	private String dataFieldNameTemplate = "Value%s";
	private String imageFieldNameTemplate = "Button%sPicture";

	/**
	 * True only when initStockWareInOutlet found an editable outlet-stock row; it gates
	 * checkCorrectStockQuantityValue and saveStockInInfoForm.
	 */
	private boolean isSaveStock = false;

	/* CONSTRUCTOR */
	public PPCOrderEdit() {
		layoutId = R.layout.ppc_order_edit;
	}

	/* METHODS */
	@Override
	public void onResolveView() {
		super.onResolveView();

		pointLayoutRefreshHandle = new View(PPCOrderEdit.this);
		whQuantityRefreshHandle = new View(PPCOrderEdit.this);
		fullWareRefreshHandle = new View(PPCOrderEdit.this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_caption_background));
		actionBar.setTitle(CmnUtil.EmptyString);
		actionBar.setLogo(R.drawable.ic_bar_accept);
		actionBar.setDisplayUseLogoEnabled(true);

		lblWareUnit = (TextView) findViewById(R.id.order_item_package_label);
		lblWarePrice = (TextView) findViewById(R.id.order_item_package_price);
		lblWareOrderQuantity = (TextView) findViewById(R.id.order_item_quantity_label);
		lblWareOrderCost = (TextView) findViewById(R.id.order_line_cost);
		lblWare = (TextView) findViewById(R.id.order_ware_label);
		lblOutletStock = (TextView) findViewById(R.id.outletStockLabel);

		layoutOutletStock = (RelativeLayout) findViewById(R.id.outletStockLayout);
		etOutletStock = (EditText) findViewById(R.id.outletStockEditText);

		wareOrderCostTemplate = formManager.str("dbr_Order_WareOrderCostTemplate");
		warePriceTemplate = formManager.str("dbr_Order_WarePriceTemplate");
		pointPriceLayout = findViewById(R.id.order_point_price_layout);
		pointAmountLayout = findViewById(R.id.order_points_amount_layout);
		wareSelectionLayout = findViewById(R.id.order_ware_selection_layout);

		// The quantity field uses the integer layout and the outlet-stock field the "Decimal"
		// layout; the enter key reaches onEnterClick, which saves.
		mCustomKeyboard = new CustomKeyboard(this, R.id.order_keyboard, R.xml.keyboard_integer, this);
		mCustomKeyboard.addKeyboardLayout("Decimal", R.xml.keyboard_decimal);
		mCustomKeyboard.registerEditText(R.id.order_item_quantity);
		mCustomKeyboard.registerEditText(R.id.outletStockEditText, "Decimal");

		cbSKUPackage = (ComboBox) findViewById(R.id.order_item_package_selector);
		cbWareName = (ComboBox) findViewById(R.id.order_ware_selector);

		// Making the row the context key lets later data item refreshes in this form run against
		// it.
		_orderLine = (DataKey) formContext.get("OrderDataRow");
		formContext.setKey(_orderLine);
		// An empty "WHBalance" leaves whBalance null instead of casting.
		whBalance = CmnUtil.IsNullOrEmpty(formContext.get("WHBalance")) ? null : ((Integer) formContext.get("WHBalance"));

		tvPointPrice = (TextView) findViewById(R.id.order_point_price_value);
		tvPointAmount = (TextView) findViewById(R.id.order_points_amount_value);
		// A parse failure is swallowed and leaves pointPrice null, so the label stays empty; 3.5
		// shows as "3.50".
		Object points = _orderLine.getValue("PointsPrice");
		if (points != null) {
			try {
				pointPrice = Double.parseDouble(points.toString());
			} catch (Exception e) {
			}
		}
		tvPointPrice.setText(pointPrice == null ? CmnUtil.EmptyString : String.format("%.2f", pointPrice));

		/* Init UI - Gross Price */
		Object price = _orderLine.getValue("GrossPrice");
		if (price != null)
			try {
				grossPrice = Double.parseDouble(price.toString());
			} catch (Exception e) {
			}
		lblWarePrice.setText(grossPrice == null ? CmnUtil.EmptyString : String.format(warePriceTemplate, grossPrice));

		tbQuantity = (EditText) findViewById(R.id.order_item_quantity);
		// Runs on every edit, including the setText calls made while loading, so cost and points
		// always follow the field text.
		tbQuantity.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				onQuantityChanged();
			}
		});

		whQuantityLabel = (TextView) findViewById(R.id.stock_quantity_label);
		whQuantityLayout = (LinearLayout) findViewById(R.id.stock_quantity_value_layout);
		whQuantityValue = (TextView) findViewById(R.id.stock_quantity_value);
		// Until a package is selected, the stock view is built from the order row itself.
		setWHQuantityView();

		Object quantity = _orderLine.getValue("Quantity");
		Object demand = _orderLine.getValue("Demand");
		// A non-null Demand marks the line as demand even when Quantity is also set, and the field
		// then shows Demand.
		if (demand != null) {
			bIsDemand = true;
		}

		if (bIsDemand) {
			tbQuantity.setText(demand == null ? CmnUtil.EmptyString : demand.toString());
		} else {
			tbQuantity.setText(quantity == null ? CmnUtil.EmptyString : quantity.toString());
		}

		demandSwitch = (MnSwitchControl) findViewById(R.id.order_demand_switch);
		demandSwitch.setSwitchText(formManager.str("dbr_Order_SwitchOrder"), formManager.str("dbr_Order_SwitchDemand"));
		demandSwitch.setDisplayedChild(bIsDemand ? 1 : 0);

		// onSwitch accepts the change only if checkDemandSwitch allows it and passes the outcome
		// to setBlockSwitch. On acceptance bIsDemand flips, totals are recomputed (blanked in
		// demand mode) and "IsDemandOn" is updated.
		demandSwitch.setOnSwitchListener(new MnSwitchControl.OnSwitchListener() {
			public void onSwitch(boolean isSwitchOn) {
				if (checkDemandSwitch()) {
					demandSwitch.setBlockSwitch(true);
					bIsDemand = isSwitchOn;
					onQuantityChanged();
					updateIsDemandInContext(bIsDemand);
				} else {
					demandSwitch.setBlockSwitch(false);
				}
			}

			@Override
			public void afterSwitching(boolean isSwitchOn) {
				try {
					// Refreshes form elements from the full-ware handle so they follow the new
					// mode; errors are logged and shown, not thrown.
					formManager.refreshFrom(formManager.getElementByView(fullWareRefreshHandle));
				} catch (Exception ex) {
					LogHelper.ExceptionWrite(ex);
					CmnUtil.showAlertMessage(PPCOrderEdit.this, ex.toString());
				}
			}

		});

		// Publishes the starting mode so "IsDemandOn" is set before any refresh reads it.
		updateIsDemandInContext(bIsDemand);

		Object title = _orderLine.getValue("WareName");
		if (title != null)
			actionBar.setTitle(title.toString());
		Object quantityQ = _orderLine.getValue("QuantityQ");

		// Загрузка кнопок рекомендуемого кол-ва
		boolean isRecommendedVisible = false;
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.order_item_recommended);
		rl.setOnClickListener(onFastButtonClickListener);
		// The recommended button shows the integer part of QuantityQ and keeps the exact value as
		// its tag: 12.7 shows "12", and a click saves 12.
		if (quantityQ != null && CmnUtil.isDecimalString(quantityQ)) {
			Double qu = Double.parseDouble(quantityQ.toString());
			rl.setTag(qu);
			TextView btnPackRecommended = (TextView) findViewById(R.id.order_item_recommended_text);
			btnPackRecommended.setText(Integer.toString(qu.intValue()));
			isRecommendedVisible = true;
		}

		rl.setVisibility(isRecommendedVisible ? View.VISIBLE : View.GONE);

		// Puts the caret after the loaded text so typing appends to it.
		moveEditTextCursorEnd(tbQuantity);

		formManager.setAfterRefresh(onAfterRefreshElement);

		// Runs last, after the order row is the context key, because the stock data item is
		// refreshed from the form context.
		initStockWareInOutlet();
	}

	@Override
	public void onCreated() {
		super.onCreated();

		cbSKUPackage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Rereads GrossPrice and BallPrice from the chosen package row, then updates the
			// labels, stock view, quick buttons and totals, refreshes from cbSKUPackage and copies
			// stock and unit into the ware combo.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object price = cbSKUPackage.getSelectedRow().getValue("GrossPrice");
				if (price != null) {
					try {
						grossPrice = Double.parseDouble(price.toString());
					} catch (Exception e) {
					}
				} else {
					// A missing price becomes 0, so cost shows 0.00 rather than blank; an
					// unparsable price keeps the previous value.
					grossPrice = 0.00;
				}

				Object points = cbSKUPackage.getSelectedRow().getValue("BallPrice");
				if (points != null) {
					try {
						pointPrice = Double.parseDouble(points.toString());
					} catch (Exception e) {
					}
				} else {
					pointPrice = 0.00;
				}

				lblWarePrice.setText(grossPrice == null ? CmnUtil.EmptyString
						: String.format(warePriceTemplate, grossPrice));
				tvPointPrice.setText(pointPrice == null ? CmnUtil.EmptyString : String.format("%.2f", pointPrice));

				setWHQuantityView(cbSKUPackage.getSelectedRow());

				setFastButtonsViews(cbSKUPackage.getSelectedRow());

				onQuantityChanged();

				// Errors from this refresh are logged and shown.
				try {
					formManager.refreshFrom(formManager.getElementByName("cbSKUPackage"));
					updateWareNameComboBox();
				} catch (Exception ex) {
					LogHelper.ExceptionWrite(ex);
					CmnUtil.showAlertMessage(PPCOrderEdit.this, ex.toString());
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The ware combo appears only when Pars.Get returns GroupOrderByBaseWare "1", or when
		// reading it failed.
		if (!checkWareNameComboBoxVisible()) {
			wareSelectionLayout.setVisibility(View.GONE);
		} else {
			cbWareName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The selected ware row replaces the order-line values and becomes the context
					// key. The field is then reloaded for the current mode, and outlet stock is
					// set up again for the new key.
					_orderLine.set(cbWareName.getSelectedRow(), false);
					formContext.setKey(_orderLine);

					if (bIsDemand) {
						tbQuantity.setText(cbWareName.getSelectedRow().getValue("Demand") == null ? CmnUtil.EmptyString
								: cbWareName.getSelectedRow().getValue("Demand").toString());
					} else {
						tbQuantity.setText(cbWareName.getSelectedRow().getValue("Quantity") == null ? CmnUtil.EmptyString
								: cbWareName.getSelectedRow().getValue("Quantity").toString());
					}
					moveEditTextCursorEnd(tbQuantity);
					try {
						formManager.refreshFrom(formManager.getElementByName("cbWareName"));
					} catch (Exception ex) {
						LogHelper.ExceptionWrite(ex);
						CmnUtil.showAlertMessage(PPCOrderEdit.this, ex.getMessage());
					}
					initStockWareInOutlet();
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

	}

	private void moveEditTextCursorEnd(EditText editText) {
		// Putting the selection at the text length places the caret after the last character.
		int position = editText.length();
		Editable etext = editText.getText();
		Selection.setSelection(etext, position);
	}

	/**
	 * Returns true only when Pars.Get has rows, has the GroupOrderByBaseWare column and that value
	 * is "1"; an empty value or missing column gives false. Any exception is shown and logged and
	 * yields true, so the combo stays visible.
	 */
	private boolean checkWareNameComboBoxVisible() {
		boolean bResult = false;

		DataItem di = formContext.getDataItem("Pars.Get");
		try {
			di.refresh();
			if (di != null && di.getRowsCount() != 0 && di.isColumnExist("GroupOrderByBaseWare")) {
				Object value = di.getField("GroupOrderByBaseWare");
				if (CmnUtil.IsNullOrEmpty(value))
					bResult = false;
				else
					bResult = value.toString().equals("1");
			}

		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.getMessage());
			LogHelper.ExceptionWrite(ex);
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Copies RealWHQuantity, truncated to an int (e.g. "15.8" gives 15), and UnitName from the
	 * current package row into the selected ware row, then notifies the adapter and commits. It
	 * does nothing while the combo is hidden.
	 */
	private void updateWareNameComboBox() {
		if (cbWareName == null || wareSelectionLayout.getVisibility() != View.VISIBLE) {
			return;
		}

		int selectedRow = cbWareName.getSelectedIndex();

		Object value = cbSKUPackage.getDataItem().getDataRow().getByName("RealWHQuantity");
		if (!CmnUtil.IsNullOrEmpty(value)) {
			Double dValue = Double.parseDouble((value).toString());
			cbWareName.getDataItem().setField("RealWHQuantity", selectedRow,
					dValue == null ? null : (Integer) dValue.intValue());
		}

		cbWareName.getDataItem().setField("UnitName", selectedRow,
				cbSKUPackage.getDataItem().getDataRow().getByName("UnitName"));

		((BaseAdapter) cbWareName.getAdapter()).notifyDataSetChanged();
		cbWareName.getDataItem().commit();

	}

	/**
	 * Fills quick button N from row fields ValueN and ButtonNPicture; for example Value1 "6" gives
	 * label "6" and tag 6.0. The button is hidden when the value is missing or not decimal, or the
	 * layout has no text view; a missing picture field gives a null image.
	 */
	private void setupFastButton(View layout, int buttonNumber, DataKey currentRow) {

		if (layout == null)
			return;

		String dataFieldName = String.format(dataFieldNameTemplate, buttonNumber);
		String imageFieldName = String.format(imageFieldNameTemplate, buttonNumber);

		Object value = currentRow.getValue(dataFieldName);
		Object imageId = currentRow.getValue(imageFieldName);
		boolean isButtonSetupSuccess = (value != null) && CmnUtil.isDecimalString(value);

		if (isButtonSetupSuccess) {
			Double dblValue = Double.parseDouble(value.toString());
			Drawable image = imageId == null ? null : formManager.getRP().getDrawable(imageId.toString());

			ImageView buttonImageView = (ImageView) layout.findViewById(R.id.order_item_pack_image);
			TextView buttonTextView = (TextView) layout.findViewById(R.id.order_item_pack_text);

			if (buttonTextView != null) {
				buttonTextView.setText(Integer.toString(dblValue.intValue()));
				layout.setTag(dblValue);
				layout.setOnClickListener(onFastButtonClickListener);

				if (buttonImageView != null)
					buttonImageView.setImageDrawable(image);
			} else {
				layout.setVisibility(View.GONE);
			}
		} else {
			layout.setVisibility(View.GONE);
		}

	}

	/**
	 * Buttons 1, 2 and 3 map to the quarter, half and full layouts; any exception is shown and
	 * logged.
	 */
	private void setFastButtonsViews(DataKey currentRow) {
		try {
			View button = findViewById(R.id.order_item_pack_quarter);
			setupFastButton(button, 1, currentRow);

			button = findViewById(R.id.order_item_pack_half);
			setupFastButton(button, 2, currentRow);

			button = findViewById(R.id.order_item_pack_full);
			setupFastButton(button, 3, currentRow);

		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}

	private void setWHQuantityView() {
		setWHQuantityView(_orderLine);
	}

	private void setWHQuantityView(DataKey dataKey) {
		Double dWHQuantityValue = null;

		Object value = dataKey.getValue("RealWHQuantity");

		// A non-empty "CurWHBalance" overrides the whBalance read at startup.
		Integer currentWHBalance = CmnUtil.IsNullOrEmpty(formContext.get("CurWHBalance")) ? whBalance
				: ((Integer) formContext.get("CurWHBalance"));

		// A non-null RealWHQuantity that is not decimal hides both the label and the value and
		// ends the method.
		if (CmnUtil.isDecimalString(value)) {
			dWHQuantityValue = Double.parseDouble(value.toString());
		} else if (value != null) {
			whQuantityLabel.setVisibility(View.GONE);
			whQuantityLayout.setVisibility(View.GONE);
			return;
		}

		whQuantityLabel.setVisibility(View.VISIBLE);

		// Because intValue truncates, a stock of 0.4 counts as out of stock.
		if ((dWHQuantityValue == null || dWHQuantityValue.intValue() == 0)) {
			whQuantityLabel.setText(formManager.str("dbr_Order_WareOutOfStock"));
			whQuantityLabel.setTextColor(Color.parseColor("#E10000"));
			whQuantityLayout.setVisibility(View.GONE);
		} else if (currentWHBalance == null || currentWHBalance == 0) {
			whQuantityLabel.setText(formManager.str("dbr_Order_WareInStock"));
			whQuantityLabel.setTextColor(Color.parseColor("#646464"));
			whQuantityLayout.setVisibility(View.GONE);
		} else {
			whQuantityLabel.setText(formManager.str("dbr_Order_WareInStockQuantity"));
			whQuantityLabel.setTextColor(Color.parseColor("#646464"));
			whQuantityValue.setText(Integer.toString(dWHQuantityValue.intValue()));
			whQuantityLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Switching is refused while the field has text. When the ware combo is visible, it is also
	 * refused if any combo row has a value other than empty or "0" in the column for the current
	 * mode (Quantity, or Demand). The first such row shows its message and stops the loop.
	 */
	private boolean checkDemandSwitch() {

		boolean bResult = true;

		// Switching is allowed only while no quantity or demand is filled in
		if (!bIsDemand && !CmnUtil.IsNullOrEmpty(tbQuantity.getText())) {
			bResult = false;
			CmnUtil.showAlertMessage(PPCOrderEdit.this, formManager.str("dbr_Order_QuantityAlreadyFilled"));
		} else if (bIsDemand && !CmnUtil.IsNullOrEmpty(tbQuantity.getText())) {
			bResult = false;
			CmnUtil.showAlertMessage(PPCOrderEdit.this, formManager.str("dbr_Order_DemandAlreadyFilled"));
		} else if (wareSelectionLayout != null && wareSelectionLayout.getVisibility() == View.VISIBLE
				&& cbWareName != null) {

			DataItem dataItem = cbWareName.getDataItem();
			if (dataItem != null) {

				for (int i = 0; i < dataItem.getRowsCount(); i++) {
					Object value;
					if (!bIsDemand)
						value = dataItem.getField("Quantity", i);
					else
						value = dataItem.getField("Demand", i);

					if (!CmnUtil.IsNullOrEmpty(value) && !value.equals("0")) {
						bResult = false;
						if (bIsDemand)
							CmnUtil.showAlertMessage(PPCOrderEdit.this, formManager.str("dbr_Order_DemandAlreadyFilled"));
						else
							CmnUtil.showAlertMessage(PPCOrderEdit.this, formManager.str("dbr_Order_QuantityAlreadyFilled"));
						break;
					}
				}

			}

		}

		return bResult;
	}

	/**
	 * Both totals are parsed from the field text; demand mode or an unknown price leaves the label
	 * empty.
	 */
	private void onQuantityChanged() {
		Editable s = tbQuantity.getText();

		Double points = getPointsAmount(s.toString());
		Double cost = getGrossCost(s.toString());

		tvPointAmount.setText(points == null || bIsDemand ? CmnUtil.EmptyString : String.format("%.2f", points));
		lblWareOrderCost
				.setText(cost == null || bIsDemand ? CmnUtil.EmptyString : String.format(wareOrderCostTemplate, cost));
	}

	/**
	 * Quick-button tags hold Doubles; a missing or non-Double tag becomes 0, which is still saved.
	 */
	View.OnClickListener onFastButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			Object quantity = v.getTag();
			onQuickQuantityClicked(quantity == null || !(quantity instanceof Double) ? 0
					: ((Double) quantity).intValue());
		}
	};

	/**
	 * Quick buttons save at once, without waiting for the enter key.
	 */
	private void onQuickQuantityClicked(int quantity) {
		tbQuantity.setText(String.format("%s", quantity));
		saveChanges();
	}

	/**
	 * For element "whQuantityRefreshHandle" the stock view is rebuilt from the selected package,
	 * or from the order row when the combo is empty. For "cbSKUPackage" the current selection is
	 * replayed so prices and buttons follow it. IDs are compared case-insensitively.
	 */
	private FormManager.RefreshHandle onAfterRefreshElement = new FormManager.RefreshHandle() {

		public void onRefreshEvent(FormElement formElement) throws Exception {
			if (formElement.ElementId.equalsIgnoreCase("whQuantityRefreshHandle")) {

				if (cbSKUPackage != null && cbSKUPackage.getRowsCount() > 0)
					setWHQuantityView(cbSKUPackage.getSelectedRow());
				else
					setWHQuantityView();
			} else if (formElement.ElementId.equalsIgnoreCase("cbSKUPackage")) {
				cbSKUPackage.onSelectedItem(null, cbSKUPackage, cbSKUPackage.getSelectedIndex(),
						cbSKUPackage.getSelectedItemId());

			}

		}
	};

	/**
	 * Resets isSaveStock before choosing a branch: van orders show a read-only van stock, and
	 * without the CRMJobSchedule.WareStock method the block is hidden. Otherwise each visit or
	 * info-form gap gets its own message, and only a fully valid, enabled row makes the stock
	 * saveable.
	 */
	private void initStockWareInOutlet() {
		isSaveStock = false;

		// Van order
		if (isVanOrderType()) {
			initVanWHStockQuantityForVanOrder();
		}
		else if (!CmnUtil.isMethodExists("CRMJobSchedule.WareStock")) {
			layoutOutletStock.setVisibility(View.GONE);
		} else {

			DataItem di = formContext.getDataItem("CRMJobSchedule.WareStock");
			try {
				// A refresh failure is shown and logged, and the method goes on with whatever rows
				// the item holds.
				di.refresh();
			} catch (Exception ex) {
				CmnUtil.showAlertMessage(this, ex.toString());
				LogHelper.ExceptionWrite(ex);
			}
			if (di == null || di.getRowsCount() == 0) {
				// Empty Data
				layoutOutletStock.setVisibility(View.VISIBLE);
				etOutletStock.setVisibility(View.GONE);

				lblOutletStock.setText(formManager.str("dbr_Order_NoVisitOrInfoFormInOutlet"));
				lblOutletStock.setTextColor(Color.parseColor("#E10000"));

			} else {
				// Data ok
				if( !(di.isColumnExist("IsVisitExists") && di.isColumnExist("IsEnabled") && 
					di.isColumnExist("StockQuantity") && di.isColumnExist("IsStockInfoFormExists"))) {
					layoutOutletStock.setVisibility(View.GONE);
				} else {
				
					layoutOutletStock.setVisibility(View.VISIBLE);

					lblOutletStock.setText(formManager.str("dbr_Order_OutletStock"));
					lblOutletStock.setTextColor(Color.parseColor("#646464"));

					if (di.getField("IsVisitExists") == null || !di.getField("IsVisitExists").toString().equals("1")) {
						etOutletStock.setVisibility(View.GONE);

						lblOutletStock.setText(formManager.str("dbr_Order_NoVisitInOutlet"));
						lblOutletStock.setTextColor(Color.parseColor("#E10000"));
					} else {
						if (di.getField("IsStockInfoFormExists") == null
								|| !di.getField("IsStockInfoFormExists").toString().equals("1")) {
							etOutletStock.setVisibility(View.GONE);

							lblOutletStock.setText(formManager.str("dbr_Order_NoInfoFormWithStocks"));
							lblOutletStock.setTextColor(Color.parseColor("#E10000"));

						} else {

							Object value = di.getField("StockQuantity");
							// Only a decimal StockQuantity is prefilled; anything else leaves the
							// field text as it was.
							if (!CmnUtil.IsNullOrEmpty(value) && CmnUtil.isDecimalString(value))
								etOutletStock.setText(value.toString());
							value = di.getField("IsEnabled");
							// An empty IsEnabled counts as enabled; only "0" makes the field
							// read-only.
							if (CmnUtil.IsNullOrEmpty(value) || !value.toString().equals("0")) {
								
								Editable etext = etOutletStock.getText();
								int position = etOutletStock.length();
								Selection.setSelection(etext, position);

								// saveStockInInfoForm reads this key back from the context to
								// address the row it updates.
								formContext.set("WorkReportInfoKey", di.getRowAsKey());
								
								isSaveStock = true;
							} else
								etOutletStock.setEnabled(false);
						}
					}
				}
			}
		}

	}

	/**
	 * The message uses the exception text when given, else the supplied error. On dismissal the
	 * form still reports success and closes, because the order line is already written by then. It
	 * always returns false, so callers can return its result directly.
	 */
	private boolean getErrorStockSaveMessage(Exception e, String error){
		String s1 = (e == null) ? error : e.getMessage();
		String message = String.format(MnGlobals.str("dbr_PPCOrderEdit_errorSaveStockInOrder"), s1 );
		CmnUtil.showAlertMessage(this, message, new CmnUtil.DialogCallback() {
			public void onDialogSelect(boolean isSuccess) {
					try {
						isSaveStock = false;
						returnSuccess();
						finish();
					} catch (Exception ex) {
						LogHelper.ExceptionWrite(ex);
					} 
			}
		});
		return false;
	}
	// false - saving the stock failed and an error message was shown
	private boolean saveStockInInfoForm(){
		// Skipped with true when no stock is to be saved or the order is a van order. Otherwise it
		// writes InfoValue through WorkReportInfo.UpdateStockFromOrder keyed by WorkReportInfoKey.
		// A missing key, zero affected rows or an exception goes through getErrorStockSaveMessage
		// and returns false.
		boolean res = true;
		Double d = null;
		if(!isSaveStock || etOutletStock == null || isVanOrderType())
			return true;
			
		
		MADataContext localContext = new MADataContext();
		DataKey dataKey = (DataKey) formContext.get("WorkReportInfoKey");
		
		
		if(dataKey == null)
			return getErrorStockSaveMessage(null, MnGlobals.str("dbr_PPCOrderEdit_errorSaveStockKeyIsEmpty"));
		
		localContext.setKey(dataKey);
		
		// Empty text stores null; "2.5" stores 2.5.
		localContext.set("InfoValue", CmnUtil.IsNullOrEmpty(etOutletStock.getText().toString()) ? d : Double.valueOf(Double.parseDouble( etOutletStock.getText().toString() )));
		
		try {
			
			
			int rowsAffected = MADataObject.ExecuteNonQueryStatement("WorkReportInfo.UpdateStockFromOrder", formContext, localContext);
			if(rowsAffected == 0) 
				return getErrorStockSaveMessage(null, MnGlobals.str("dbr_PPCOrderEdit_errorSaveStockQuantity"));
			
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
			return getErrorStockSaveMessage(e, CmnUtil.EmptyString);
		}	
		return res;
	}
	
	/**
	 * Empty or decimal outlet-stock text passes; anything else shows a message and blocks the save
	 * before the order line is touched.
	 */
	private boolean checkCorrectStockQuantityValue(){
		boolean res = true;
		
		if(!isSaveStock || etOutletStock == null || isVanOrderType())
			return res;
		
		String value = etOutletStock.getText().toString();
		if( CmnUtil.IsNullOrEmpty(value) || CmnUtil.isDecimalString(value)) {
			res = true;
		} else {
			CmnUtil.showAlertMessage(this, 
				MnGlobals.str("dbr_PPCOrderEdit_incorrectDataInStockEditText"));
			res =  false;
		}
		
		return res;
	}
	
	private boolean isVanOrderType() {
		// The order type comes from the "PPCOrder_Object" string through CmnUtil.getPPCOrderType,
		// and code 5 takes the van path.
		return CmnUtil.getPPCOrderType(formContext.get("PPCOrder_Object") == null ? null : formContext.get("PPCOrder_Object").toString()) == 5; 
	}

	/**
	 * Shows context "WHQuantityVan", or "0" when absent, as read-only; isSaveStock stays false, so
	 * nothing is written back.
	 */
	private void initVanWHStockQuantityForVanOrder(){
		
		isSaveStock = false;
		
		layoutOutletStock.setVisibility(View.VISIBLE);
	
		lblOutletStock.setText(formManager.str("dbr_Order_VanStock"));
		lblOutletStock.setTextColor(Color.parseColor("#646464"));
		
		Object value = formContext.get("WHQuantityVan");
		etOutletStock.setText(value == null ? "0" : value.toString());
		etOutletStock.setEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The home item, shown as the accept logo, saves; every item is reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			saveChanges();
			break;
		default:
			break;
		}
		return true;
	}

	/* PRIVATE METHODS */
	private void saveChanges() {

		/* Если данные заполнены корректоно */
		if (!checkQuantityOrGrossPriceValue(tbQuantity.getText())) {
			return;
		}
		
		if (!checkCorrectStockQuantityValue()) {
			return;
		}

		// Builds the candidate line. In demand mode Demand holds the text and Quantity, GrossPrice
		// and GrossCost are null; in order mode Demand is null. Empty text makes both Demand and
		// Quantity null.
		DataKey newOrderLine = new DataKey();
		newOrderLine.set("Demand", bIsDemand ? CmnUtil.IsNullOrEmpty(tbQuantity.getText()) ? null : tbQuantity.getText()
				: null);
		newOrderLine.set("Quantity", bIsDemand ? null : CmnUtil.IsNullOrEmpty(tbQuantity.getText()) ? null : tbQuantity
				.getText());
		newOrderLine.set("WareCount", tbQuantity.getText());
		newOrderLine.set("IsDemand", Boolean.valueOf(bIsDemand));
		newOrderLine.set("WareHouseId", formContext.get("WareHouseId"));
		newOrderLine.set("UnitId", cbSKUPackage.getSelectedKey().getValue("UnitId"));
		newOrderLine.set("UnitName", cbSKUPackage.getSelectedRow().getValue("UnitName"));
		newOrderLine.set("GrossPrice", bIsDemand ? null : grossPrice);
		// getGrossCost(null) reads the field directly: "4" at 12.5 gives 50.0.
		newOrderLine.set("GrossCost", bIsDemand ? null : getGrossCost(null));
		Double points = getPointsAmount(null);
		// PointsCost is null in demand mode, when the point price is unknown, or when the total is
		// 0.
		newOrderLine.set("PointsCost", bIsDemand || points == null || points == 0.0 ? null : getPointsAmount(null));
		newOrderLine.set(STR_IS_CHECK_ON_EDIT_FORM, Integer.valueOf(1));
		/* При редактировании строки обязательно передаем 1 */
		newOrderLine.set(STR_IS_ON_SAVE_ORDER_LINE_CHECK, Integer.valueOf(1));

		// A failed user check leaves the form open with the order row unchanged.
		if (!CmnUtil.execUserChecksWOException(this, "PPCOrderLine.GetSKUCheckMethod", formManager, formContext, newOrderLine)) {
			return;
		} else {
			newOrderLine.removeKey(STR_IS_ON_SAVE_ORDER_LINE_CHECK);
			newOrderLine.removeKey(STR_IS_CHECK_ON_EDIT_FORM);

			// The order row is changed only after every check has passed.
			_orderLine.set(newOrderLine, false);
			// updateOrderLine has already shown the error when it throws, so the save stops with
			// the form still open.
			try {
				updateOrderLine();
			} catch (RuntimeException ex) {
				return;
			}
			try {
				// A false result means the error dialog will close the form later. Otherwise
				// success is reported, and finish runs even when returnSuccess throws.
				boolean res = saveStockInInfoForm();
				if(!res) return;
				returnSuccess();
			} catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}
			finish();
		}
	}

	/**
	 * Writes the merged row: LineNumber present uses PPCOrder.Line.Update via refresh, otherwise
	 * PPCOrder.Line.Insert via refreshNonQuery. Empty GrossPrice, Quantity and Demand are set to
	 * null first. Errors are logged, shown and rethrown as RuntimeException.
	 */
	private void updateOrderLine() {
		MADataContext curRowContext = new MADataContext();

		// A new line with neither Quantity nor Demand is not written at all.
		if (_orderLine.getValue("LineNumber") == null && _orderLine.getValue("Quantity") == null
				&& _orderLine.getValue("Demand") == null)
			return;

		if (CmnUtil.IsNullOrEmpty(_orderLine.getValue("GrossPrice")))
			_orderLine.set("GrossPrice", null);

		if (CmnUtil.IsNullOrEmpty(_orderLine.getValue("Quantity")))
			_orderLine.set("Quantity", null);

		if (CmnUtil.IsNullOrEmpty(_orderLine.getValue("Demand")))
			_orderLine.set("Demand", null);
		curRowContext.setKey(_orderLine);
		try {
			DataItem di;

			if (_orderLine.getValue("LineNumber") != null) {
				di = formContext.getDataItem("PPCOrder.Line.Update");
				di.refresh(curRowContext);
			} else {
				di = formContext.getDataItem("PPCOrder.Line.Insert");
				di.refreshNonQuery(curRowContext);
			}
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			CmnUtil.showAlertMessage(this, ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	/* OVERRIDE METHODS */
	@Override
	public void onEnterClick() {
		saveChanges();
	}

	/* PRIVATE METHODS */
	private Integer getQuantity(String quantityStringValue) {
		// A null argument reads the field; text such as "2.5" or "" fails to parse and gives null.
		Integer integer = null;
		try {
			integer = Integer
					.parseInt(quantityStringValue == null ? tbQuantity.getText().toString() : quantityStringValue);
		} catch (Exception e) {
		}
		return integer;
	}

	/**
	 * Null when the gross price is unknown, 0.00 when the quantity does not parse; "3" at 10.0
	 * gives 30.0.
	 */
	private Double getGrossCost(String quantityStringValue) {
		Double d = null;
		try {
			if (grossPrice != null) {
				Integer quantity = getQuantity(quantityStringValue);
				d = quantity == null ? 0.00 : quantity.intValue() * grossPrice;
			}
		} catch (Exception e) {
		}
		return d;
	}

	private Double getPointsAmount(String quantityStringValue) {
		Double d = null;
		try {
			if (pointPrice != null) {
				Integer quantity = getQuantity(quantityStringValue);
				d = quantity == null ? 0.00 : pointPrice * quantity.intValue();
			}
		} catch (Exception e) {
		}
		return d;
	}

	/**
	 * Demand mode checks the computed gross cost, while order mode checks the quantity itself,
	 * including its limit. The argument is the field's Editable, so value is non-null when
	 * saveChanges calls it.
	 */
	private boolean checkQuantityOrGrossPriceValue(Object value) {
		return bIsDemand ? (value == null ? checkGrossPrice(getGrossCost(null))
				: checkGrossPrice(getGrossCost(value.toString()))) : checkQuantity(value);
	}

	/**
	 * Empty passes; a non-decimal or negative value shows a message and fails.
	 */
	private boolean checkGrossPrice(Object value) {
		boolean bResult = true;

		if (!CmnUtil.IsNullOrEmpty(value)) {
			String strValue = value.toString();
			if (!CmnUtil.isDecimalString(strValue) || Double.parseDouble(strValue) < 0.0) {
				CmnUtil.showAlertMessage(PPCOrderEdit.this, formManager.str("dbr_NotANumber"));
				bResult = false;
			}
		}

		return bResult;
	}

	private boolean checkQuantity(Object value) {
		boolean bResult = true;

		// Step 1 means the user already confirmed the limit dialog, so validation is skipped once
		// and the flag is cleared.
		if (checkQuantityStep == 1) {
			checkQuantityStep = 0;
		} else if (!CmnUtil.IsNullOrEmpty(value)) {
			String strValue = value.toString();
			// Only non-negative integers reach the limit check; a query exception is shown and
			// logged and fails the check.
			if (!(CmnUtil.isIntegerString(strValue) && Integer.parseInt(strValue) >= 0)) {
				CmnUtil.showAlertMessage(PPCOrderEdit.this, formManager.str("dbr_NotAnInteger"));
				bResult = false;
			} else {
				try {
					bResult = checkOrderQuantityLimitForSKU(value);
				} catch (Exception e) {
					CmnUtil.showAlertMessage(PPCOrderEdit.this, e.toString());
					LogHelper.ExceptionWrite(e);
					bResult = false;
				}
			}

		}

		return bResult;
	}

	/**
	 * Queries PPCOrder.Line.CheckOrderQuantityLimit with WareId, UnitId and the quantity. No row,
	 * a null limit or a limit of 0 passes. A positive limit shows a message and fails. A negative
	 * limit also fails but asks for confirmation, and a yes sets checkQuantityStep to 1 and calls
	 * saveChanges again.
	 */
	private boolean checkOrderQuantityLimitForSKU(Object oQuantity) throws Exception {
		boolean bResult = false;
		String wareId = _orderLine.getValue("WareId").toString();
		String unitId = _orderLine.getValue("UnitId").toString();
		int quantity = CmnUtil.IsNullOrEmpty(oQuantity) ? 0 : Integer.parseInt(oQuantity.toString());

		MADataContext ctx = new MADataContext();
		ctx.set("WareId", wareId);
		ctx.set("UnitId", unitId);
		ctx.set("Quantity", quantity);

		DataItem diCheckOrderQuantity = formContext.getDataItem("PPCOrder.Line.CheckOrderQuantityLimit");
		diCheckOrderQuantity.refresh(ctx);

		int orderLimit;
		String message;
		float limitInUnits = 0;

		if (diCheckOrderQuantity.getRowsCount() < 1 || diCheckOrderQuantity.getField("OrderQuantityLimitForSKU") == null) {
			bResult = true;
		} else {
			orderLimit = Integer.parseInt(diCheckOrderQuantity.getField("OrderQuantityLimitForSKU").toString());
			
			if (diCheckOrderQuantity.getField("LimitInUnits") != null) {
				limitInUnits = Float.valueOf(diCheckOrderQuantity.getField("LimitInUnits").toString());
			}
			
			if (orderLimit == 0)
				bResult = true;
			else {
				if (orderLimit > 0)
					message = formManager.str("dbr_Order_AboveQuantityLimitForSKU");
				else
					message = formManager.str("dbr_Order_AboveQuantityLimitForSKUQuestion");

				// The shown number is the floored absolute LimitInUnits when that is nonzero, else
				// the absolute limit: limit -10 with no units shows 10, and LimitInUnits -7.6
				// shows 7.0.
				message = String.format(message, (limitInUnits == 0) ? Math.abs(orderLimit) :
											Math.floor(Math.abs(limitInUnits)));

				if (orderLimit > 0)
					CmnUtil.showAlertMessage(PPCOrderEdit.this, message);
				else {
					checkQuantityStep = 0;
					CmnUtil.showAlertDialog(this, message, new CmnUtil.DialogCallback() {
						@Override
						public void onDialogSelect(boolean isSuccess) {
							if (isSuccess){
								checkQuantityStep = 1;
								saveChanges();
							}
						}
					});
				}

			}
		}

		return bResult;
	}

	private void updateIsDemandInContext(boolean isDemand) {
		// Stored as 1 or 0, not as a boolean.
		formContext.set("IsDemandOn", isDemand ? 1 : 0);
	}
}
