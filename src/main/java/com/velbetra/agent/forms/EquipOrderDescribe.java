/*
 * Drives the form that shows and saves one equipment order. onCreated copies the row's action
 * date, FACode and WareId into fields and into the form context, then registers this form as the
 * grid's editability and after-edit listener. onSaveOrder calls createOrder for a new order and
 * updateOrder otherwise. Both check repair problems, then the replace address, then the edited
 * attributes, in that order, before running any write command. The grid row is committed only when
 * a write reports changed rows. The copied original values act as the old key when key fields
 * change, so onCreated must run before any save.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.Date;

public class EquipOrderDescribe extends MnBaseForm implements OnGridGetCellEditableListener, OnGridCellAfterApplyEditListener {

	/**
	 * Order type codes compared with the CRMEquipOrderType value held in the form context.
	 */
	public static final int EQUIP_ORDER_TYPE_REPAIR = 1;
	public static final int EQUIP_ORDER_TYPE_NEW = 2;
	public static final int EQUIP_ORDER_TYPE_DELETE = 4;
	public static final int EQUIP_ORDER_TYPE_REPLACE = 5;
	public static final int EQUIP_ORDER_TYPE_EDIT = 6;
	public static final int EQUIP_ORDER_TYPE_FOUND_EQUIP = 8;

	/**
	 * Row values captured in onCreated. updateOrder passes them as the old key and puts them back
	 * before UpdateProblem, and createOrder compares the edited date against oldActionDate.
	 */
	Date oldActionDate;
	String oldFACode;
	String oldWareId;

	Grid dataGrid;
	
	public EquipOrderDescribe() {
		super();
	}
	
	@Override
	public void onResolveView() {
		dataGrid = (Grid)findViewById(R.id.grid);

		// Stores 4 as EquipmentType for new-equipment orders (type 2) and 0 for every other type,
		// unknown included.
		formContext.set("EquipmentType", (getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_NEW) ? 4 : 0);
	}
	
	public static final int EQUIP_ORDER_MODE_ANY = -1;
	public static final int EQUIP_ORDER_MODE_NOTHING = 0;
	public static final int EQUIP_ORDER_MODE_SHORT = 1;
	public static final int EQUIP_ORDER_MODE_EXTENDED = 2;
	
	public static final int EQUIP_ORDER_TYPE_UNKNOWN = -1;
	
	private int getCurrentEquipOrderType(){
		Object val = formContext.get("CRMEquipOrderType");
		// Parses the value's string form, so an Integer 5 and a String "5" both give 5, and a
		// missing value gives -1.
		return (val == null) ? EQUIP_ORDER_TYPE_UNKNOWN : Integer.parseInt(val.toString());
	}	
	
	private boolean isNewOrder() {
		Object val = formContext.get("ForCreateOrder");
		// ForCreateOrder must parse to a positive number; a missing value, 0 or a negative value
		// means an existing order is being edited.
		return (val != null && (Integer.parseInt(val.toString()) > 0));
	}
	
	@Override
	public void onCreated() {

		// Captured before any edit, then copied into the form context under the same names.
		oldActionDate = (Date)dataGrid.dataItem.getField("ActionDate");
		formContext.set("ActionDate", oldActionDate);
		oldFACode = dataGrid.dataItem.getField("FACode").toString();
		formContext.set("FACode", oldFACode);
		oldWareId = dataGrid.dataItem.getField("WareId").toString();
		formContext.set("WareId", oldWareId);
		
		// For a repair order being created, DeleteProblem runs once when the form opens. A failure
		// is shown and logged, and the form still opens.
		if (getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_REPAIR && isNewOrder()) {
			try {
				formContext.getDataItem("CRMEquipOrder.DeleteProblem").refreshNonQuery();
			} catch (Exception e) {
				CmnUtil.showAlertMessage(this, e.toString());
				LogHelper.ExceptionWrite(e);
			}
		}
		
		// Registers this form for both editability queries and after-edit callbacks on the grid.
		dataGrid.setOnGridGetCellEditableListener(this);
		dataGrid.setOnGridCellAfterApplyEditListener(this);		
		
	}
		
	@Override
	public boolean onGridGetCellEditable(IGridCell cell) {
		// The checks run in order and the first match wins. The status column is editable only
		// when that row's SystemCRMEqOrderStatusId is Rejected or RejectedSC, ignoring case. On a
		// new repair order, FACode, SerialNumber and LeaseContractNumber are locked.
		// NewClientAddressName is locked on a read-only form. Every other cell is editable.
		boolean result = false;
		if (dataGrid.getRowsCount() > 0 && cell.getMappingName().equalsIgnoreCase("CRMEquipOrderStatusName")) {
			// Reads the status from the cell's own row index rather than the grid's current row.
			String statusId = (String)dataGrid.dataItem.getField("SystemCRMEqOrderStatusId", cell.getRowIndex());
			result = (statusId.equalsIgnoreCase("Rejected") || statusId.equalsIgnoreCase("RejectedSC")) ? true : false;
		} else if (isNewOrder() && getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_REPAIR
				&& (cell.getMappingName().equalsIgnoreCase("FACode") || cell.getMappingName().equalsIgnoreCase("SerialNumber") || cell.getMappingName().equalsIgnoreCase("LeaseContractNumber"))) {
			result = false;
		} else if (cell.getMappingName().equalsIgnoreCase("NewClientAddressName") && CmnUtil.isFormReadOnly(formContext)) {
			result = false;
		} else
			result = true;
		return result;
	}

	/**
	 * Puts iNeedRows into the given context as Cnt and refreshes CheckProblem with that context.
	 * The result is true when the first row's IsExists is nonzero, and false when there are no
	 * rows.
	 */
	private boolean isExistsProblemsForOrder(MADataContext context, int iNeedRows) {
		context.set("Cnt", iNeedRows);
		boolean lResult = false;
		DataItem di = formContext.getDataItem("CRMEquipOrder.CheckProblem");
		try {
			di.refresh(context);
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
		lResult = (di.getRowsCount() == 0) ? false : (0 != Integer.parseInt(di.getField("IsExists").toString())); 
		return lResult;
	}
	
	/**
	 * Does nothing on a read-only form; returnSuccess runs only when the create or update returned
	 * true.
	 */
	public void onSaveOrder(FormElement element) throws Exception {
		if (!CmnUtil.isFormReadOnly(formContext)) {
			boolean result = isNewOrder() ? createOrder() : updateOrder();
			if (result)
				returnSuccess();
		}
	}

	/**
	 * Returns true only after Add or Restore changed at least one row and the grid row was
	 * committed. Each failed check shows a message and returns false.
	 */
	private boolean createOrder() {
		boolean lReturn = false;
		if (!CmnUtil.isEnableEquipOrderType(formContext, dataGrid.dataItem.getField("CRMEquipOrderType"))) {
			CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_TypeOnlyForView"));
			lReturn = false;
		} else {
			MADataContext context = new MADataContext();
			// The context is keyed by the current grid row. Its ActionDate starts as the original
			// date, which the repair problem check uses.
			context.setKey(dataGrid.dataItem.getRowAsKey());
			context.set("ActionDate", oldActionDate);
			// Called with Cnt 0. A repair order must already have problems before it can be
			// created.
			if (getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_REPAIR && !isExistsProblemsForOrder(context, 0)) {
				CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_OrderWithoutProblemsError"));
			} else {
				if(checkReplaceOrder(context)){
					if(checkEditOrder(context)){
						// Switches ActionDate to the edited date before Add, so the order is
						// written under the new date.
						context.set("ActionDate", dataGrid.dataItem.getField("ActionDate"));
						DataItem di = formContext.getDataItem("CRMEquipOrder.Add");
						try {
							// Add is tried first and Restore second with the same context. Zero
							// rows from both means the order already exists.
							int iRows = di.refreshNonQuery(context);
							if (iRows == 0) {
								iRows = formContext.getDataItem("CRMEquipOrder.Restore").refreshNonQuery(context);
							}
							
							if (iRows == 0) {
								CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_OrderAlreadyExists"));
							} else {
								if (getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_REPAIR) {
									// For a repair order whose date was edited, UpdateProblem
									// moves the problems from the original date to the row's
									// current FACode, WareId and date. For example, if the date
									// was moved to a later day, nCompare is below 0 and the update
									// runs; if the dates are equal, it is skipped.
									int nCompare = oldActionDate.compareTo((Date)context.get("ActionDate")); 
									if (nCompare != 0) {
										context.set("ActionDate", oldActionDate);
										context.set("NewFACode", dataGrid.dataItem.getField("FACode"));
										context.set("NewWareId", dataGrid.dataItem.getField("WareId"));
										context.set("NewActionDate", dataGrid.dataItem.getField("ActionDate"));
										formContext.getDataItem("CRMEquipOrder.UpdateProblem").refreshNonQuery(context); 
									}
								}
								// Reached only when the writes above changed rows; an exception
								// skips the commit and leaves lReturn false.
								dataGrid.dataItem.commit();
								lReturn = true;
							}
						} catch (Exception e) {
							CmnUtil.showAlertMessage(this, e.toString());
							LogHelper.ExceptionWrite(e);
						}
					}
				}
			}
		}
		return lReturn;
	}

	/**
	 * Applies only to edit orders (type 6). A New field counts as changed when it is non-null and
	 * either its old value is null or the two differ, ignoring case. For example, NewFACode "ab12"
	 * against FACode "AB12" counts as unchanged. If nothing changed, the user is alerted and false
	 * is returned. Otherwise each PlanNew value gets the changed value, or null when unchanged.
	 */
	private boolean checkEditOrder(MADataContext context){
		boolean lResult = true;
		if(getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_EDIT){
			Object newFacode = dataGrid.dataItem.getField("NewFACode");
			Object newSerialNumber = dataGrid.dataItem.getField("NewSerialNumber");
			Object newLeaseContractNumber = dataGrid.dataItem.getField("NewLeaseContractNumber");
			
			Object oldFacode = dataGrid.dataItem.getField("FACode");
			Object oldSerialNumber = dataGrid.dataItem.getField("SerialNumber");
			Object oldLeaseContractNumber = dataGrid.dataItem.getField("LeaseContractNumber");
			
			boolean newFaCodeNotNull = (newFacode != null)? true: false;
			boolean newSerialNumberNotNull = (newSerialNumber != null)? true: false;
			boolean newLeaseContractNotNull = (newLeaseContractNumber != null)? true: false;
			
			if(newFaCodeNotNull && oldFacode != null)
				newFaCodeNotNull = !newFacode.toString().equalsIgnoreCase(oldFacode.toString());
			
			if(newSerialNumberNotNull && oldSerialNumber != null)
				newSerialNumberNotNull = !newSerialNumber.toString().equalsIgnoreCase(oldSerialNumber.toString());
			
			if(newLeaseContractNotNull && oldLeaseContractNumber != null)
				newLeaseContractNotNull = !newLeaseContractNumber.toString().equalsIgnoreCase(oldLeaseContractNumber.toString());
			
			if(!newFaCodeNotNull && !newSerialNumberNotNull && !newLeaseContractNotNull) {
				CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_EquipmentAttributesNotChanged"));
				lResult = false;
			} else if(context != null){
				context.set("PlanNewFACode", newFaCodeNotNull ? newFacode : null);
				context.set("PlanNewSerialNumber", newSerialNumberNotNull ? newSerialNumber : null);
				context.set("PlanNewLeaseContractNumber", newLeaseContractNotNull ? newLeaseContractNumber : null);
			}
		}
		return lResult;
	}
	
	/**
	 * Applies only to replace orders (type 5). The target address is the form context's
	 * EquipWareHouseCAId when ReplaceEquipWareHouse is "1", and the row's NewClientAddressId
	 * otherwise. The target is rejected when it is empty or equals the current ClientAddressId,
	 * ignoring case.
	 */
	private boolean checkReplaceOrder(MADataContext context){
		boolean lResult = true;
		if(getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_REPLACE){
			Object replaceToWH = dataGrid.dataItem.getField("ReplaceEquipWareHouse");
			if(replaceToWH != null && replaceToWH.toString().equals("1"))
				context.set("PlanNewClientAddressId", formContext.get("EquipWareHouseCAId"));
			else
				context.set("PlanNewClientAddressId", dataGrid.dataItem.getField("NewClientAddressId"));
						
			if(CmnUtil.IsNullOrEmpty(context.get("PlanNewClientAddressId"))){
				CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_NotSelectClientAddressForReplace"));
				lResult = false;
			}
			else if(dataGrid.dataItem.getField("ClientAddressId").toString().equalsIgnoreCase(context.get("PlanNewClientAddressId").toString())){
				CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_NewPointIsEqualWithCurrent"));
				lResult = false;
			}
		}
		return lResult;
	}
	
	/**
	 * Requires FACode and WareId on the row, besides the type check. The context carries the
	 * original ActionDate, WareId and FACode as the old key, and later the row's current values as
	 * the New fields.
	 */
	private boolean updateOrder() {
		boolean lResult = false;
		if (!CmnUtil.isEnableEquipOrderType(formContext, dataGrid.dataItem.getField("CRMEquipOrderType"))) {
			CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_TypeOnlyForView"));
			lResult = false;
		} else if (dataGrid.dataItem.getField("FACode") == null) {
			CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_NeedEquipFACode"));
			lResult = false;
		} else if (dataGrid.dataItem.getField("WareId") == null) {
			CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_NeedEquipType"));
			lResult = false;
		} else {
			MADataContext context = new MADataContext();
			context.setKey(dataGrid.dataItem.getRowAsKey());
			context.set("ActionDate", oldActionDate);
			context.set("WareId", oldWareId);
			context.set("FACode", oldFACode);
			if (getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_REPAIR && !isExistsProblemsForOrder(context, 0)) {
				CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_OrderWithoutProblemsError"));
			} else {
				if(checkReplaceOrder(context)){
					if(checkEditOrder(context)){
					
						context.set("NewFACode", dataGrid.dataItem.getField("FACode"));
						context.set("NewWareId", dataGrid.dataItem.getField("WareId"));
						context.set("NewActionDate", dataGrid.dataItem.getField("ActionDate"));
						try {
							int iRows;
							// If FACode, the action date or WareId changed, DeleteOldKey removes
							// the old record and the order is written under the new key by
							// Restore, or by Add when Restore changes nothing. If none of them
							// changed, Update edits the order in place. For example, with only the
							// date edited, DeleteOldKey runs, then Restore or Add with the new
							// date.
							if ( !(context.get("NewFACode").equals(context.get("FACode") ) && ((Date)context.get("NewActionDate")).compareTo(oldActionDate) == 0 && context.get("NewWareId").equals(context.get("WareId"))) ) {
								DataItem di = formContext.getDataItem("CRMEquipOrder.DeleteOldKey");
								iRows = di.refreshNonQuery(context);
								if (iRows == 0) {
									CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_EquipOrderAlreadyExist"));
									// Returns at once when DeleteOldKey removed nothing, before
									// any other write or commit.
									return false;
								} else {
									context.set("FACode", dataGrid.dataItem.getField("FACode"));
									context.set("WareId", dataGrid.dataItem.getField("WareId"));
									context.set("ActionDate", dataGrid.dataItem.getField("ActionDate"));
									iRows = formContext.getDataItem("CRMEquipOrder.Restore").refreshNonQuery(context);
									if (iRows == 0) {
										iRows = formContext.getDataItem("CRMEquipOrder.Add").refreshNonQuery(context); 
									}
								}
							} else {
								DataItem di = formContext.getDataItem("CRMEquipOrder.Update");
								iRows = di.refreshNonQuery(context);
							}
							 
							if (iRows == 0) {
								CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_EquipOrderAlreadyExist"));
							} else {
								if (getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_REPAIR) {
									// Puts the old key back in FACode, WareId and ActionDate for
									// UpdateProblem, while the New fields still hold the edited
									// values.
									context.set("ActionDate", oldActionDate);
									context.set("WareId", oldWareId);
									context.set("FACode", oldFACode);
									formContext.getDataItem("CRMEquipOrder.UpdateProblem").refreshNonQuery(context); 
								}
								dataGrid.dataItem.commit();
								lResult = true;
							}
						} catch (Exception e) {
							CmnUtil.showAlertMessage(this, e.toString());
							LogHelper.ExceptionWrite(e);
						}
					}
				}
			}
		}
		return lResult;
	}
	
	@Override
	public void onGridCellAfterApplyEdit(BaseCellEditor editor) {
		// When ReplaceEquipWareHouse is edited on a replace order, that column's update rules are
		// applied again against the grid's data item, using an empty DataKey.
		if (getCurrentEquipOrderType() == EQUIP_ORDER_TYPE_REPLACE && editor.getMappingName().equals("ReplaceEquipWareHouse")) {
			ColumnInfo colInfo = dataGrid.dataItem.getColumnInfo("ReplaceEquipWareHouse");
			colInfo.Rules.applyUpdateRules(new DataKey(), dataGrid.dataItem, formContext, formManager);	
		}
	}
	
	
}
