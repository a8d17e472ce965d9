/*
 * Manages a work report's equipment lines in a grid. On open it writes flags into the form context
 * and, unless the form is read-only, runs the init and fill data items. Grid callbacks decide
 * which cells are editable and save the FA code before each edit. They write each applied edit
 * back through update data items, restoring the saved code when the update matches no row.
 * Handlers delete a line after checks and a confirmation, check for an existing equipment order,
 * and add the ware named by SelectedWareId when an addEquip element refreshes; onCreated relies on
 * onResolveView having set dataGrid.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeforeCloseEditDialogListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeginCellEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MAException;

public class EquipmentListFA extends MnBaseForm implements OnGridGetCellEditableListener, OnGridBeforeCloseEditDialogListener, OnGridCellAfterApplyEditListener, OnGridBeginCellEditListener {
	
	TextView comment;
	Grid dataGrid;
	
	/**
	 * Current row's FA code captured when a cell edit begins; updateEquipmentLine sends it as the
	 * key value and writes it back into the grid when the update affects no row.
	 */
	String oldFACode;
	/**
	 * Computed once in onResolveView; when true, onGridGetCellEditable returns false for every
	 * cell and prepareData skips the init data items.
	 */
	boolean isReadOnly;
	
	@Override
	public void onResolveView() {
		dataGrid = (Grid)findViewById(R.id.grid);
		comment = (TextView)findViewById(R.id.comment);
		
		CmnUtil.assignAddressLabel(this, comment);
		isReadOnly = CmnUtil.isFormReadOnly(formContext);
		
		dataGrid.setShowNullCheckBox(false);
		// Needs isReadOnly, so it must run after the flag is read above.
		prepareData();
	}

	private void prepareData() {
		// A failure in either data item or the company check is shown and logged, but the type and
		// mode flags below are still set.
		try {
			if (!isReadOnly) {
				formContext.getDataItem("WorkReportEquip.Init").refreshNonQuery();
				formContext.getDataItem("WorkReportBarCode.FillCA").refreshNonQuery();
			}
			
			formContext.set("ExtCompanies", CmnUtil.isExistExtCompanies() ? 1 : 0);
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
		
		String[] allowedTypes = CmnUtil.getEnableEquipOrderTypes(formContext);
		// An empty list means no filter: only AllTypesAllowed=1 is set. Otherwise each type gets
		// its own key, so types {"A","B"} set AllTypesAllowed=0, AllowTypeA=1 and AllowTypeB=1.
		if (allowedTypes.length == 0)
			formContext.set("AllTypesAllowed", 1);
		else {
			formContext.set("AllTypesAllowed", 0);
			
			for (String type : allowedTypes)
				formContext.set("AllowType" + type, 1);
		}
		
		formContext.set("EquipOrderMode", CmnUtil.getEquipOrderMode(formContext));
		// -1 marks that no order check has run yet; onCreateOrder replaces it with the checked
		// result, and onResume and onOrderExists reset it.
		formContext.set("OrderExists", -1);
	}
	
	@Override
	public boolean canReturn() {
		return true;
	}
	
	// 
	// Параметры формы
	// 
	
	@Override
	public void onCreated() {
		dataGrid.setOnGridBeforeCloseEditDialogListener(this);
		dataGrid.setOnGridGetCellEditableListener(this);
		dataGrid.setOnGridCellAfterApplyEditListener(this);
		dataGrid.setOnGridBeginCellEditListener(this);

		// Installs the hook that calls addWare when an element whose id ends with addEquip
		// refreshes.
		formManager.setBeforeRefresh(onBeforeRefreshElement);
		dataGrid.refreshView();
	}
	
	@Override
	public boolean onGridGetCellEditable(IGridCell cell) {
		return isReadOnly == false && isCellEditable(cell);
	}
	
	/**
	 * The else-if pairs with the row check, so WareName is editable whenever the cell has a grid,
	 * any other column needs an editable row, and FACode must also pass isEnableEditFACode.
	 */
	protected static boolean isCellEditable(IGridCell cell) {
		if (cell == null || cell.getParentGrid() == null)
			return false;
		if (!cell.getMappingName().equalsIgnoreCase("WareName"))
			if (!isEnableEditRow(cell.getParentGrid(), cell.getRowIndex()))
				return false;
			else if (cell.getMappingName().equalsIgnoreCase("FACode")) {
				if (!isEnableEditFACode(cell.getParentGrid(), cell.getRowIndex()))
					return false;
			}
		return true;
	}
	
	/**
	 * FACode is editable only for a row whose Quantity is null or exactly the string "0" (so "0.0"
	 * blocks it), and whose FACodeEditable, when that column exists, is null or anything but "0".
	 */
	private static boolean isEnableEditFACode(IMnGrid dataGrid, int cRow) {
		return (dataGrid != null
				&& dataGrid.getRowsCount() != 0
				&& (dataGrid.getDataItem().getField("Quantity", cRow) == null || dataGrid.getDataItem().getField("Quantity", cRow).toString().equals("0"))
				&& (!dataGrid.getDataItem().isColumnExist("FACodeEditable") || dataGrid.getDataItem().getField("FACodeEditable", cRow) == null || !dataGrid.getDataItem().getField("FACodeEditable", cRow).toString().equals("0")));
	}
	
	/**
	 * Without an IsEditable column every row of a non-empty grid is editable; with it, only rows
	 * holding exactly "1" are.
	 */
	private static boolean isEnableEditRow(IMnGrid dataGrid, int cRow) {
		if (dataGrid.getRowsCount() == 0)
			return false;
		if (dataGrid.getDataItem().isColumnExist("IsEditable") && (dataGrid.getDataItem().getField("IsEditable", cRow) == null || !dataGrid.getDataItem().getField("IsEditable", cRow).toString().equals("1")))
			return false;
		return true;
	}
	
	@Override
	public boolean onGridBeforeCloseEditDialog(BaseCellEditor editor, int mode) {
		// In mode 0 an empty FA code returns false after the alert; every other mode or column
		// returns true.
		if (mode == 0 && editor.getMappingName().equalsIgnoreCase("FACode") && CmnUtil.IsNullOrEmpty(editor.getValue())) {
			CmnUtil.showAlertMessage(this, formManager.str("dbr_Equip_FAMissing"));
			return false;
		}
		return true;
	}

	@Override
	public void onGridCellAfterApplyEdit(BaseCellEditor editor) {
		if (editor.getMappingName().equalsIgnoreCase("EquipAudit"))
			updateEquipAudit();
		else
			updateEquipmentLine();
	}

	@Override
	public boolean onGridBeginCellEdit(BaseCellEditor editor) {
		// Reads the current row before the editor applies its value, so oldFACode holds the
		// pre-edit code, or the empty string when none was set.
		if (CmnUtil.IsNullOrEmpty(editor.getParentGrid().getDataItem().getField("FACode")))
			oldFACode = CmnUtil.EmptyString;
		else
			oldFACode = editor.getParentGrid().getDataItem().getField("FACode").toString();
		return true;
	}
	
	private void updateEquipmentLine() {
		if (dataGrid.getRowsCount() != 0 && isEnableEditRow(dataGrid, dataGrid.dataItem.getCurrentIndex())) {
			// With neither FA code nor serial number the update is skipped and the edited value
			// stays in the grid unsaved.
			if (CmnUtil.IsNullOrEmpty(dataGrid.dataItem.getField("FACode")) && CmnUtil.IsNullOrEmpty(dataGrid.dataItem.getField("SerialNumber"))) {
				CmnUtil.showAlertMessage(this, formManager.str("dbr_Equip_FAOrSerialMissing"));
				return;
			}
			
			MADataContext feilds = new MADataContext();
			feilds.setKey(dataGrid.dataItem.getRowAsKey());
			// The update receives both codes: FACode is the value saved at edit start and
			// FACodeNew the value now in the row.
			feilds.set("FACode", oldFACode);
			feilds.set("FACodeNew", dataGrid.dataItem.getField("FACode"));
			feilds.set("SerialNumberNew", feilds.get("SerialNumber"));
			
			try {
				// Zero affected rows is treated as a duplicate code: changing FA001 to FA002 with
				// no row updated puts FA001 back into the grid and shows the exists message.
				if (formContext.getDataItem("WorkReportEquip.Update").refreshNonQuery(feilds) == 0) {
					dataGrid.dataItem.setField("FACode", oldFACode);
					CmnUtil.showAlertMessage(this, formManager.str("dbr_Equip_FACodeExists"));
				}
			} catch (Exception ex) {
				CmnUtil.showAlertMessage(this, ex.toString());
				LogHelper.ExceptionWrite(ex);
			}
		}
	}

	private void addWare() {
		// Does nothing unless SelectedWareId is set; the add data item reads the id from WareId.
		if (formContext.get("SelectedWareId") != null) {
			try {
				formContext.set("WareId", formContext.get("SelectedWareId"));
				int result = formContext.getDataItem("WorkReportEquip.Add").refreshNonQuery();
				// The message keyed dbr_Equip_EquipmentInserted is shown only when the add affects
				// no row.
				if (result == 0)
					CmnUtil.showAlertMessage(this, formManager.str("dbr_Equip_EquipmentInserted"));
			} catch (Exception ex) {
				CmnUtil.showAlertMessage(this, ex.toString());
				LogHelper.ExceptionWrite(ex);
			} finally {
				// Both keys are removed even after a failure, so a later addEquip refresh does not
				// add the same ware again.
				formContext.remove("WareId");
				formContext.remove("SelectedWareId");
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resets the order check each time the form comes back to the foreground.
		formContext.set("OrderExists", -1);
	}

	// 
	// Обработчики событий
	// 

	public void onCreateOrder(FormElement el) throws Exception {
		MADataContext extensionFields = new MADataContext();
		// The check is keyed on the grid's current row.
		extensionFields.setKey(this.dataGrid.dataItem.getRowAsKey());

		DataItem diCheckExistEquipOrder = this.formContext.getDataItem("CRMEquipOrder.Check");
		diCheckExistEquipOrder.refresh(extensionFields);
		
		// A check with no row or a null IsExists aborts with an exception instead of following the
		// link.
		if (diCheckExistEquipOrder.getRowsCount() == 0 || diCheckExistEquipOrder.getField("IsExists") == null)
			throw new MAException("Can't check order for equipment.");
		
		this.formContext.set("OrderExists", diCheckExistEquipOrder.getField("IsExists"));
		// The link action runs after OrderExists is stored, so whatever it opens sees the checked
		// value.
		el.executeLinkAction();
	}
	
	public void onOrderExists(FormElement el) throws Exception {
		formContext.set("OrderExists", -1);
		CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_EquipOrderAlreadyExist"));
	}
	
	public void onAddEquipOrder(FormElement el) throws Exception {
		formContext.set("EquipOrderChecked", 1);
	}

	public void onDeleteWare(FormElement el) throws Exception {
		if (dataGrid.getRowsCount() == 0) return;
		Object quantity = dataGrid.dataItem.getField("Quantity");
		
		boolean bAllowToDelete = true;
		if (dataGrid.dataItem.isColumnExist("AllowToDelete")) {
			Object toDelete = dataGrid.dataItem.getField("AllowToDelete");
			bAllowToDelete = toDelete != null && toDelete.toString().equalsIgnoreCase("1");
		}
		// Deletion is refused when AllowToDelete exists and is not "1", or when Quantity is a
		// decimal above zero: "2.5" blocks, while "0" or a non-numeric value passes.
		if (!bAllowToDelete || CmnUtil.isDecimalString(quantity) && Double.parseDouble(quantity.toString()) > 0) {
			CmnUtil.showAlertMessage(this, formManager.str("dbr_Equip_CantDeleteEquipment"));
			return;
		}
		
		// When the IsOwnLegalCompany column exists, only rows holding "1" may be deleted.
		if (dataGrid.dataItem.isColumnExist("IsOwnLegalCompany") && (CmnUtil.IsNullOrEmpty(dataGrid.dataItem.getField("IsOwnLegalCompany")) || !dataGrid.dataItem.getField("IsOwnLegalCompany").toString().equals("1"))) {
			CmnUtil.showAlertMessage(this, formManager.str("dbr_Equip_NotOwnLegalCompany"));
			return;
		}
		
		CmnUtil.showAlertDialog(this, formManager.str("dbr_Equip_DeleteEquipQuestion"), new CmnUtil.DialogCallback() {
			@Override
			public void onDialogSelect(boolean success) {
				if (success)
					deleteEquipment();
			}
		});
	}

	private void deleteEquipment() {
		try {
			MADataContext fields = new MADataContext();
			fields.setKey(dataGrid.dataItem.getRowAsKey());
			
			// The grid reloads only if the delete removed at least one row.
			if (formContext.getDataItem("WorkReportEquip.Delete").refreshNonQuery(fields) > 0)
				dataGrid.refresh();
			
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}
	
	public void updateEquipAudit() {
		MADataContext fields = new MADataContext();
		fields.setKey(dataGrid.dataItem.getRowAsKey());

		try {
			// Acts as an upsert: the insert runs only when the update matched no row for the
			// current row's key.
			if (formContext.getDataItem("CRMEquipAudit.Update").refreshNonQuery(fields) == 0)
				formContext.getDataItem("CRMEquipAudit.Insert").refreshNonQuery(fields);
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}

	//
	// Обмен данными с другими формами
	// 

	private FormManager.RefreshHandle onBeforeRefreshElement = new FormManager.RefreshHandle() {
		@Override
		public void onRefreshEvent(FormElement fe) {
			// The match is on the id's suffix, so any element id ending in addEquip triggers the
			// add.
			if (fe.ElementId.endsWith("addEquip")) {
				addWare();
			}
		}
	};
}
