/*
 * Creates or edits a supplier record for a client address from a grid, saving the grid's first
 * row. onResolveView picks the mode: create when neither SupplyCompanyId nor CRMDbId is in the
 * form context, otherwise edit, and in edit mode it remembers the original pair. In create mode
 * onGridInitialize seeds a row. onSupplySave copies row 0 into the context key, validates it and
 * passes on to doCreate, which inserts or updates through the ClientAddressSupply queries. The
 * class is also the callback for the preferred-supplier warning and saves when that warning is
 * confirmed.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;

public class Supply extends MnBaseForm implements OnGridGetCellEditableListener, CmnUtil.DialogCallback {
	
	private Grid dataGrid;
	private TextView comment;
	// при редактировании запоминаем исходный ключ поставщика
	private boolean forCreate;
	private Object oldSupplyCompanyId;
	private Object oldCRMDbId;
	
    @Override
	public void onResolveView() {
    	super.onResolveView();
        
		dataGrid = (Grid) this.findViewById(R.id.grid);
		dataGrid.setOnGridGetCellEditableListener(this);
		
		comment = (TextView) this.findViewById(R.id.comment);
		CmnUtil.assignAddressLabel(this, comment);
		
		// Create mode only when both keys are absent; if either one is present, an existing record
		// is being edited.
		forCreate = (formContext.get("SupplyCompanyId") == null && formContext.get("CRMDbId") == null);	
		
		if(!forCreate) {
			// Kept because onSupplySave replaces the context key with the edited row, and the
			// update needs the old pair to locate the record.
			oldSupplyCompanyId = formContext.get("SupplyCompanyId");
			oldCRMDbId = formContext.get("CRMDbId");
		}
    }
    
    public void onGridInitialize(FormElement elt) {
    	DataItem items = elt.getDataItem();
    	if(forCreate) {
	    	// A new row starts with the address from the context and its three flags at 0, and is
	    	// then committed.
	    	items.add();
	    	items.setField("ClientAddressId", formContext.get("ClientAddressId"));
	    	items.setField("IsCredit", 0);
	    	items.setField("IsDelivered", 0);
	    	items.setField("IsOrdered", 0);
	    	items.commit();
    	}
    }
    
    public void onSupplySave(FormElement element) throws Exception {
    	FormElement elt = formManager.getElementByView(dataGrid);
    	DataItem items = elt.getDataItem();
    	// With no rows, saving does nothing and shows no message.
    	if (items.getRowsCount() == 0) { 
    		return;
    	}
    	
    	// Переключаю на 0 элемент.
    	items.gotoRow(0);
    	// Row 0's fields become the context key, so SupplyCompanyId, IsOrdered and the query
    	// parameters below come from the edited row.
    	formContext.setKey(items.getRowAsKey());
    	
    	String SupplyCompanyId = (String) formContext.get("SupplyCompanyId");
    	if (CmnUtil.IsNullOrEmpty(SupplyCompanyId)) {
    		CmnUtil.showAlertMessage(this, formManager.str("dbr_Supply_SupplierNotSet"));
    		return;
    	}
    	
    	// проверка на то что существует только один предпочтительный поставщик.
    	if(formContext.get("IsOrdered") != null && ((Integer)formContext.get("IsOrdered")) > 0) {
    		DataItem companyNames = formContext.getDataItem("ClientAddressSupply.ListCompanyForOrder");
    		companyNames.refresh();
    		// Any returned row counts as a conflict and the message names the first row's
    		// CompanyName; confirming the dialog still saves, through onDialogSelect.
    		if (companyNames.getRowsCount() > 0) {
        		CmnUtil.showAlertDialog(this, String.format(formManager.str("dbr_Supply_ManySuppliersForOrderError"),companyNames.getField("CompanyName")), this);
        		return;
        	}
    		
    	}
    	
		doCreate();
    }
    
	private void doCreate() {
    	try {
    		DataItem di;
    		if(forCreate) { 
	    		// проверка на дублирование поставщика
	    		DataItem ce = formContext.getDataItem("ClientAddressSupply.CheckSupply");
	    		ce.refresh();
	    		int supcnt = ce.getRowsCount();
	    		// IsExists is compared as text, so a numeric 1 and a string "1" both count as a
	    		// duplicate; no rows means no duplicate.
	    		if(supcnt > 0 && ce.getField("IsExists").toString().equals("1")) {
	    			CmnUtil.showAlertMessage(this, formManager.str("dbr_Supply_AlreadyExists"));
	    			return;
	    		}
	    		// The next key is fetched and placed into the context before Add1 runs.
	    		di = formContext.getDataItem("ClientAddressSupply.GetNextKey");
	    		di.refresh();
	    		di.scalarToContext();
	    		
	    		di = formContext.getDataItem("ClientAddressSupply.Add1");
	    		// If Add1 affects 0 rows, the existing record is updated instead, with the new key
	    		// values set equal to the current ones.
	    		if(di.refreshNonQuery() == 0) {
	    			// ничего не добавлено - обновляем существующую запись
	    			formContext.set("SupplyCompanyIdNew",formContext.get("SupplyCompanyId"));
	    			formContext.set("CRMDbIdNew",formContext.get("CRMDbId"));
	    			
					DataItem di1 = formContext.getDataItem("ClientAddressSupply.Update1");
					di1.refreshNonQuery();
					
	    		}
    		} else {
    			// новые значения ключа, старые - для поиска записи
    			formContext.set("SupplyCompanyIdNew",formContext.get("SupplyCompanyId"));
    			formContext.set("CRMDbIdNew",formContext.get("CRMDbId"));
    			// Restores the saved pair so Update1 finds the record by its old key while writing
    			// the New values; e.g. changing supplier A to B gives SupplyCompanyIdNew=B and
    			// SupplyCompanyId=A.
    			formContext.set("SupplyCompanyId",oldSupplyCompanyId);
    			formContext.set("CRMDbId",oldCRMDbId);
    			
    			DataItem di1 = formContext.getDataItem("ClientAddressSupply.Update1");
				di1.refreshNonQuery();
    		}
    		// Reached only if every write query finished without throwing.
    		returnSuccess();
    	} catch (Exception e) {
    		CmnUtil.showAlertMessage(this, e.toString());
    		LogHelper.ExceptionWrite(e);
    	}  	
    }

    // базу CRM можно выбрать только после выбора поставщика
    public boolean onGridGetCellEditable(IGridCell cell){
    	if (cell.getMappingName().equals("CRMDBName")){
    		// Reads SupplyCompanyId from the cell's own row, so each row is judged separately;
    		// every other column is always editable.
    		Object SupplyCompanyId = dataGrid.dataItem.getField("SupplyCompanyId", cell.getRowIndex());
    		if (SupplyCompanyId == null)
    			return false;
        }
    	return true;
    }
  
    // Ответ на диалог
	@Override
	public void onDialogSelect(boolean isSuccess) {
		if (isSuccess) {
			doCreate();
		}
	}
    
}
