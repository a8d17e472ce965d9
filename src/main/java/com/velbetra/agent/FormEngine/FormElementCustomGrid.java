/*
 * Binds a CustomGrid control to a data item that the form context returns for the conditional
 * method name, and keeps the grid, its data item and the form's update rules in step. initialize
 * and refresh load the item, reloading it fully only when the method name changes, then apply the
 * ReadOnly condition. Each load ends by writing the grid's current row into the update rules
 * through dataToContext. Tapping a cell link either runs a form callback or opens a linked form
 * with a key built from the column's sync rules, and onReturnFromCellLink decides how much to
 * refresh. When action links are set, they are split into row menu items and per-field menu items.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import Lib.QuickActions.ActionItem;

import SyncClient.LogHelper;

import android.os.Bundle;
import android.view.View;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.OnGridBeforeContextMenuCreateListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridFieldContextMenuListener;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridLinkCellActivatedListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridLinkCellCheckConditionListener;
import com.velbetra.agent.Controls.GridControls.Grid.CellDescription;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.MADatabase;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FormElementCustomGrid extends FormElement implements OnGridBeforeContextMenuCreateListener, OnGridFieldContextMenuListener {
	private CustomGrid _gridControl;
	private DataItem _controlItem;
	private MADatabase _database = null;
    private CellDescription desc;
	/**
	 * Row-level context menu links; parseActionLinks moves out of this list every link whose
	 * ElementId has more than two dot-separated parts.
	 */
	private ArrayList<FormElementActionLinkGrid> actionLinks = new ArrayList<FormElementActionLinkGrid>();
	/**
	 * Per-field context menu links, keyed by the second part of a link id such as
	 * 'grid.field.action'.
	 */
	private HashMap<String, ArrayList<FormElementActionLinkGrid>> _actionLinksForFields = new HashMap<String, ArrayList<FormElementActionLinkGrid>>();
	/**
	 * Optional context passed to the data item and grid refreshes; it is null unless given to the
	 * constructor or to setRefreshLocalContext.
	 */
	private MADataContext _refreshLocalContext = null;
	private ConditionChecker _conditionChecker;
    private OnGridLinkCellActivatedListener onGridLinkCellActivated = new OnGridLinkCellActivatedListener() {
		
		@Override
		public void OnGridLinkCellActivated(String linkedFormId, ColumnInfo colInfo) {
			// A link id in square brackets, such as '[Name]', runs the form callback Name; any
			// other non-empty id opens that form. A tap with no id or no column does nothing.
			if (!CmnUtil.IsNullOrEmpty(linkedFormId) && colInfo != null){
				if (linkedFormId.startsWith("[") && linkedFormId.endsWith("]")) {
					_formManager.executeCallback(FormElementCustomGrid.this, linkedFormId.replace("[", "").replace("]", ""));
				}
				else{
					navigateCellLink(linkedFormId, colInfo);
				}
			}
			
		}
	};
	private OnGridLinkCellCheckConditionListener onGridLinkCellCheckConditionListener = new OnGridLinkCellCheckConditionListener() {
		
		@Override
		public boolean OnGridLinkCellCheckCondition(String formCondition) {
			// An empty condition always allows the link.
			if (CmnUtil.IsNullOrEmpty(formCondition))
				return true;
			
			// Builds a fresh context: a copy of the form context overlaid with each field value of
			// the data item when it has rows, so a field wins over a form value of the same name.
			// The form context itself is not modified.
			MADataContext ctx = new MADataContext();
			for (Map.Entry<String, Object> e : _formManager.getContext()) {
				ctx.set(e.getKey(), e.getValue());
			}
			if (_controlItem.getRowsCount() > 0) {
				for (int i = 0; i < _controlItem.getColumnCount(); i++) {
					ctx.set(_controlItem.getFieldName(i), _controlItem.getField(i));
				}
			}
			_conditionChecker.setContext(ctx);
			
			
			return _conditionChecker.checkCondition(formCondition);
		}
	};
	
	public FormElementCustomGrid(View element, DataKey rowAsKey, FormManager formManager) throws Exception {
		this(element, rowAsKey, formManager, null);
	}
	
	public FormElementCustomGrid(View element, DataKey rowAsKey, FormManager formManager, MADataContext context) throws Exception {
		super(rowAsKey, formManager);
		
		if (!(element instanceof CustomGrid))
			throw new IllegalArgumentException("Wrong element type. CustomGrid is required");
		
		if (context != null)
			_refreshLocalContext = context;
		
		_gridControl = (CustomGrid) element;
		_gridControl.setFormResourceProvider(_formManager.getRP());
		_gridControl.setFormManager(_formManager);
		_gridControl.setOnGridLinkCellActivatedListener(onGridLinkCellActivated);
		_gridControl.setOnGridLinkCellCheckCondition(onGridLinkCellCheckConditionListener);
		_conditionChecker = new ConditionChecker(_formManager.getContext());
		_gridControl.setOnGridBeforeContextMenuCreate(this);
        _gridControl.setOnGridFieldBeforeContextMenuCreate(this);
	}
	
	
	public void setDatabase(MADatabase database) {
		_database = database;
	}
	
	public void initialize() throws Exception {
		// The read-only state and sort anchor are applied only when a data item was actually
		// loaded.
		if (setGridItem(this.getConditionalMethod())) {
			setReadOnly();
			// свойство для указания режима сортировки
			setSortAnchor();
		}
	}

	private void setSortAnchor() {
		if(extProperties.containsKey("SortAnchor")) {
			String anchorFormName = extProperties.get("SortAnchor");
			if(!CmnUtil.IsNullOrEmpty(anchorFormName)) {
				// The anchor is looked up among the form's elements by name; if the lookup returns
				// null, the grid gets no anchor.
				FormElement anchorElement = _formManager.getElementByName(anchorFormName);
				if(anchorElement != null) {
					_gridControl.setAnchorView(anchorElement.getView());
				}
			}
		}
	}
	
	private boolean setGridItem(String methodName) throws Exception {
		// With no method name there is nothing to load. The rules are still updated from whatever
		// item the grid holds, and false tells callers to skip the rest of their setup.
		if (CmnUtil.IsNullOrEmpty(methodName)) {
			dataToContext();
			return false;
		}
			

		_controlItem = _formManager.getContext().getDataItem(methodName);
		_controlItem.setDatabase(_database);

		// If loading fails, the grid is still bound to the new item and the rules updated before
		// the exception is rethrown, so the grid is not left on the previous item.
		try {
			_controlItem.refresh(_refreshLocalContext);
		} catch (Exception ex) {
			_gridControl.setDataItem(_controlItem);
			dataToContext();
			throw ex;
		}
		
		
		// Выполнить действие на клиенте, если заданы в поле LinkedFormId
		if(LinkedFormId != null && LinkedFormId.startsWith("[") && LinkedFormId.endsWith("]")) {
			// The callback runs after the data is loaded but before it is bound to the grid.
			_formManager.executeCallback(this, LinkedFormId.replace("[", "").replace("]", ""));
		}
			
		
		// Binding must come before dataToContext, which reads the row from the grid's data item
		// rather than from _controlItem.
		_gridControl.setDataItem(_controlItem);
		setTextFilterColumns();
		dataToContext();

		return true;
	}

	/**
	  * Задание списка колонок для текстового фильтра из настроечной строки
	  */
	private void setTextFilterColumns() {
        // задание колонок для текстового фильтра
		if(extProperties.containsKey("FilterFields")) {
			setTextFilterColumns(extProperties.get("FilterFields"));
		}
	}

	private void setTextFilterColumns(String stringValue) {
		if(!CmnUtil.IsNullOrEmpty(stringValue)) {
			ArrayList<String> list = _gridControl.getColumnsForTextFilter();
			if(list == null) {
				list = new ArrayList<>();
			}
			list.clear();
			// Spaces are removed and names are split on ';', so 'Name; Code' gives [Name, Code];
			// earlier entries in the grid's list were cleared just above.
			stringValue = stringValue.replace(" ","");
			String[] arrColumnNames = stringValue.split(";");
			Collections.addAll(list, arrColumnNames);
			// в списке отображаемых колонок нашли звездочку
			if(_controlItem !=null &&list.contains("*")) {
				list.remove("*");
				// перебираем все колонки из ДатаАйтема
				for (int i = 0; i < _controlItem.getColumnCount(); i++) {
					if (_controlItem.getColumnInfo(i) != null) {
						if(!(_controlItem.getColumnInfo(i).IsHidden))
						list.add(_controlItem.getColumnInfo(i).Name);
					}
				}
			}
		}
	}


	/**
	 * Задать локальный контекст форм элементу
	 * @param context локальный контекст
     */
	public void setRefreshLocalContext(MADataContext context) {
		 _refreshLocalContext = context;
	}
	
	public void refresh() throws Exception {
		String methodName = this.getConditionalMethod();
		
		// A full reload happens only when the method name is empty, no item is bound yet, or the
		// name differs ignoring case. Otherwise the grid refreshes its bound item in place.
		if (isGridMethodChanged(methodName)) {
			// An empty method name ends here, so ReadOnly is not re-evaluated.
			if (!setGridItem(methodName))
				return;
		} else {
			_gridControl.refresh(_refreshLocalContext);
			dataToContext();
		}
		setReadOnly();
	}
	
	private boolean isGridMethodChanged(String methodName) {
		return CmnUtil.IsNullOrEmpty(methodName) ||
			_gridControl.getDataItem() == null ||
			!methodName.equalsIgnoreCase(_gridControl.getDataItem().getMethodName());
	}
	
	private void setReadOnly() {
		// Without a ReadOnly property the grid's read-only state is left as it is; with one, it is
		// recomputed from the condition on every call.
		if (extProperties.containsKey("ReadOnly")) {
			String val = extProperties.get("ReadOnly");
			if (_formManager.isConditionTrue(val)) {
				_gridControl.setReadOnly(true);
			} else {
				_gridControl.setReadOnly(false);
			}
		}
	}

	public DataItem getDataItem() {
		return _controlItem;
	}
		
	public void onReturnFromCellLink(DataKey returnKey) throws Exception {
		if (_gridControl.getDataItem() != null) {
			// The selected column's Action decides the refresh. 'refreshonlyview' applies a
			// non-empty returned key to the current data through the column's update rules and
			// only redraws the view. 'refreshfullform' refreshes the whole form. Anything else,
			// including a column without info, refreshes only this grid.
			ColumnInfo colInfo = _gridControl.getDataItem().getColumnInfo(_gridControl.getSelectedColumnName());
			if(colInfo != null && colInfo.Action != null && colInfo.Action.contains("refreshonlyview")) {
				if(returnKey.size() >0) {
					colInfo.Rules.applyUpdateRules(returnKey,_gridControl.getDataItem(), _formManager.getContext(),_formManager);
					_gridControl.refreshView();
				}
			}
			else if(colInfo != null && colInfo.Action != null && colInfo.Action.contains("refreshfullform")) {
				_formManager.refresh();
			}
			else
				refresh();
		}
	}

	private void navigateCellLink(String linkedFormId, String columnName) {
		ColumnInfo colInfo = _controlItem.getColumnInfo(columnName);
		navigateCellLink(linkedFormId, colInfo);			
	}

	private void navigateCellLink(String linkedFormId, ColumnInfo colInfo) {
		DataKey key = new DataKey();
		// При переходе на форму ключ всегда строится из правил ввода
		colInfo.Rules.applySyncRules(_formManager.getContext(), _gridControl.getDataItem(), key);
		try {
			// Navigation errors are shown to the user and logged instead of being thrown back to
			// the grid's listener.
			_formManager.navigateForm(ElementId, linkedFormId, key);
		} catch (Exception e) {
			CmnUtil.showAlertMessage(_gridControl.getContext(), e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}	

	private void parseActionLinks(ArrayList<FormElementActionLinkGrid> actionLinks) {
		if(actionLinks == null || actionLinks.size() == 0){
			return; 
		}
		ArrayList<String> removeElements = new ArrayList<String>();
		// ссылки вида "<грид>.<поле>.<действие>" переносятся в контекстное меню поля
		for(int i = 0; i<this.actionLinks.size(); i++){
		    String[] splitElementId = this.actionLinks.get(i).ElementId.split("\\.");
		    if(splitElementId.length > 2) {
				String fieldName = splitElementId[1];
				if(!_actionLinksForFields.containsKey(fieldName))
					_actionLinksForFields.put(fieldName,new ArrayList<FormElementActionLinkGrid>());
				ArrayList<FormElementActionLinkGrid> innerArrayList =  _actionLinksForFields.get(fieldName);
				innerArrayList.add(this.actionLinks.get(i));
				this.actionLinks.remove(i);
				i--;
			}
		}
	}

	@Override
	public void setActionLinks(ArrayList<FormElementActionLinkGrid>actionLinks) {
		this.actionLinks = actionLinks;
		parseActionLinks(actionLinks);
	}

	
	public View getView() {
		return _gridControl;
	}
	
	@Override
	public boolean onGridBeforeContextMenuCreate(IGridCell cell, ArrayList<ActionItem> arrMenuItems) {
		// When row links exist, the grid's own menu items are replaced by the visible links. Each
		// link is first bound to the key of the tapped row, so its visibility check and action use
		// that row. With no row links the items are left untouched; the result is always true.
		if(actionLinks.size() != 0){
			arrMenuItems.clear();
			int rowIndex = cell.getRowIndex();
			DataKey dataKey = _controlItem.getRowAsKey(rowIndex);
			for(FormElementActionLinkGrid actionLink : actionLinks){
				actionLink.setRowKey(dataKey);
				if(!actionLink.isNotVisible())
					arrMenuItems.add(actionLink.getActionItem());
			}
		}
		return true;
	}

    @Override
    public boolean onGridFieldBeforeContextMenuCreate(IGridCell cell,ArrayList<ActionItem> arrMenuItems) {
        // Works like the row menu, but uses only the links stored for the cell's mapping name, and
        // changes nothing when that field has none.
        if( cell != null &&
                _actionLinksForFields.containsKey(cell.getMappingName()) &&
                _actionLinksForFields.get(cell.getMappingName()).size() != 0){

            if(arrMenuItems == null )
                arrMenuItems = new ArrayList<>();

            arrMenuItems.clear();

            int rowIndex = cell.getRowIndex();

            DataKey dataKey = _controlItem.getRowAsKey(rowIndex);

            for(FormElementActionLinkGrid actionLink : _actionLinksForFields.get(cell.getMappingName())){
                actionLink.setRowKey(dataKey);
                if(!actionLink.isNotVisible())
                    arrMenuItems.add(actionLink.getActionItem());
            }
        }
        return true;
    }



	@Override
	public boolean isContextMenuForFieldExists(String fieldName)
	{
		return _actionLinksForFields != null &&
				!CmnUtil.IsNullOrEmpty(fieldName) &&
				_actionLinksForFields.containsKey(fieldName) &&
				_actionLinksForFields.get(fieldName).size() != 0; 
	}

    @Override
	public void dataToContext() {
		// Without output rules there is nothing to update. With no item, or an item with no rows,
		// an empty key is set instead of the previous row.
		if (!updateRules.isExistRulesOut())
			return;

		DataKey key = new DataKey();
		if (_gridControl.getDataItem() != null && _gridControl.getDataItem().getRowsCount() > 0)
			key = _gridControl.getDataItem().getRowAsKey();

		updateRules.setRulesKey(key);


	}

	@Override
	protected void onSaveInstanceState(Bundle paramBundle) {
	    // Save and restore are delegated entirely to the grid control.
	    if (_gridControl != null) {
	        _gridControl.saveInstanceState(paramBundle);
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    if (_gridControl != null) {
            _gridControl.restoreInstanceState(savedInstanceState);
        }
	}
}
