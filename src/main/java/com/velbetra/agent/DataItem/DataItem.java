/*
 * Wraps a table of rows loaded by running a named method's statement through MADataObject, and
 * adds a row cursor, edit/add/modified flags, row keys built from columns flagged as keys, and a
 * view layer for sorting and hiding rows. refresh loads column metadata, builds the key field
 * list, optionally re-runs the query, then resets the cursor and rebuilds the view lists. The view
 * layer is three lists that must stay consistent: _rowsViewOrder holds data row indices in display
 * order, _rowsIsVisibleSign holds one flag per data row, and _visibleRows lists the visible data
 * rows in display order. sortData, add and setRowVisibility change the first two lists, and
 * syncVisibleRowsWithDataRow recomputes _visibleRows from them. Methods taking a visible index
 * convert it to a data row index first; methods without an index use the cursor.
 */
package com.velbetra.agent.DataItem;

import Common.MapEntry;

import SyncClient.LogHelper;

import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MADataObject;
import com.velbetra.agent.Helpers.VelbetraApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataItem {
	/**
	 * Replaced by every refresh that runs the query; the DataTable constructor sets it directly
	 * instead.
	 */
	private DataTable dataTable	= new DataTable();
	/**
	 * Column metadata by column name; replaced on each refresh, so entries added through addColumn
	 * last only until then.
	 */
	private HashMap<String, ColumnInfo>	 _columnMap	= new HashMap<String, ColumnInfo>();
	private HashMap<Integer, RowKey>		_rowKeysMap		= new HashMap<Integer, DataItem.RowKey>();
	/**
	 * Names of the columns whose metadata has IsKeyColumn set; their order follows the iteration
	 * order of the HashMap values.
	 */
	private ArrayList<String>				_keyFields		= new ArrayList<String>();
	/**
	 * Data row indices in display order: the identity order after refresh, permuted by sortData.
	 */
	private ArrayList<Integer>				_rowsViewOrder	= new ArrayList<Integer>(); //Rows order
	/**
	 * Only the first _visibleRowsCount entries are valid, because syncing overwrites the list in
	 * place with set and never shrinks it.
	 */
	private ArrayList<Integer>				_visibleRows	= new ArrayList<Integer>();
	/**
	 * Indexed by data row index, not by display position, so it must hold one flag per row.
	 */
	private ArrayList<Boolean>				_rowsIsVisibleSign = new ArrayList<Boolean>();
	/**
	 * When set, a data refresh queries this database instead of the default.
	 */
	private MADatabase						_maDatabase		= null;
	private int								_visibleRowsCount	= 0;
	
	/**
	 * A data row index, not a visible index; reset to 0 by refresh.
	 */
	private int currentRowIndex = 0;
	private boolean isModified;
	private boolean isEditMode;
	private boolean isAddMode;
	private final String methodName;
	private final MADataContext baseContext;
	
	public DataItem(String methodName, MADataContext baseContext) {
		this.methodName = methodName;
		this.baseContext = baseContext;
		this._rowsViewOrder = new ArrayList<Integer>();
	}
	
	/**
	 * No method name or context is set, and the view lists stay empty, so visible-row lookups
	 * return -1 until refresh rebuilds them.
	 */
	public DataItem(DataTable inDataTable) {
		this(null, null);
		dataTable = inDataTable;
	}
	
	public void setDatabase(MADatabase inMADatabase) {
		_maDatabase = inMADatabase;
	}
	
	public MADatabase getDatabase() {
		return this._maDatabase;
	}
	
	public void refresh() throws Exception {
		refresh(null, true);
	}
	
	public void refresh(MADataContext localContext) throws Exception {
		refresh(localContext, true);
	}
	
	/**
	 * Rebuilds metadata, keys, cursor and view lists from the current table without re-running the
	 * query; exceptions are logged, not thrown.
	 */
	public void refreshPresentation() {
		try {
			refresh(null, false);
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
		}
	}
	
	/**
	 * Appends one true flag and one visible entry per view-order entry, so it relies on refresh
	 * having cleared the lists first. After refresh the view order is the identity, so each flag's
	 * position equals its data row index.
	 */
	private void initVisibilityRowsLists() {
		for (Integer rowNum : this._rowsViewOrder) {
			this._rowsIsVisibleSign.add(true);
			this._visibleRows.add(rowNum);
			this._visibleRowsCount++;
		}
	}
	
	@SuppressWarnings("static-access")
	private void refresh(MADataContext localContext, boolean bRefreshData) throws Exception {
		_columnMap = VelbetraApplication.Current().getStorage().getMethodColumns(this.methodName);
		
		createRowKeyTemplate();
		
		if (bRefreshData) {
			if (this._maDatabase != null) {
				dataTable = MADataObject.ExecuteSqlStatement(_maDatabase, this.methodName, this.baseContext, localContext);
			} else {
				dataTable = MADataObject.ExecuteSqlStatement(this.methodName, this.baseContext, localContext);
			}
		}
		this.currentRowIndex = 0;
		// Without clearing, the appending init would make the flag list longer than the view
		// order, and sync would then always return early.
		_rowsViewOrder.clear();
		this._rowsIsVisibleSign.clear();
		this._visibleRows.clear();
		this._visibleRowsCount = 0;
		
		if(dataTable!=null)
			if(dataTable.Rows().size()>0) {
				updateRowsViewOrder(null);
				initVisibilityRowsLists();
				syncVisibleRowsWithDataRow();
			}
		
	}
	
	public int refreshNonQuery() throws Exception {
		return refreshNonQuery(null);
	}
	
	public int refreshNonQuery(MADataContext localContext) throws Exception {
		return MADataObject.ExecuteNonQueryStatement(this.methodName, this.baseContext, localContext);
	}
	
	/**
	 * Clears first so that a null or empty column map yields no key fields.
	 */
	private void createRowKeyTemplate() {
		_keyFields.clear();
		if (_columnMap == null || _columnMap.size() == 0) {
			return;
		}
		
		for (ColumnInfo colInfo: _columnMap.values()) {
			if (colInfo.IsKeyColumn) {
				_keyFields.add(colInfo.Name);
			}
		}
	}
	
	/**
	 * Maps each key field name to null; callers pass the result to getKey(DataKey) or
	 * gotoRow(DataKey), which use only its field names. It is empty when there are no key columns.
	 */
	public DataKey getRowKeyTemplate(){
		DataKey keyTemplate = new DataKey();
		
		if (_keyFields == null || _keyFields.size() == 0) {
			return keyTemplate;
		}
		
		for(String keyField: _keyFields) {
			keyTemplate.set(keyField, null);
		}
		return keyTemplate;
	}
	
	public DataTable getDataTable() {
		return dataTable;
	}
	
	public String getFieldName(int columnIndex) {
		return dataTable.Columns().getColumnName(columnIndex);
	}
	
	public Object getField(int columnIndex) {
		return getField(columnIndex, currentRowIndex);
	}
	
	public Object getField(int columnIndex, int rowIndex) {
		return dataTable.Rows().get(rowIndex).get(columnIndex);
	}
	
	public Object getField(String columnName) {
		return getField(columnName, this.currentRowIndex);
	}
	
	public Object getField(String columnName, int rowIndex) {
		return dataTable.Rows().get(rowIndex).getByName(columnName);
	}
	
	public String getFieldString(String columnName){
		return getFieldString(columnName, this.currentRowIndex, null);
	}
	
	public String getFieldString(String columnName, String defaultValue){
		return getFieldString(columnName, this.currentRowIndex, defaultValue);
	}
	
	/**
	 * A null value yields defaultValue; any other value yields its toString.
	 */
	public String getFieldString(String columnName, int rowIndex, String defaultValue){
		Object val = getField(columnName, rowIndex);
		return (val!=null ? val.toString() : defaultValue);
	}
	
	public Object getFieldInViewRow(String columnName, int visibleRowIndex) {
		return getField(columnName, visibleRowToDataRow(visibleRowIndex));
	}
	
	public ColumnInfo getColumnInfo(String columnName){
		return !this._columnMap.containsKey(columnName) ? null : this._columnMap.get(columnName);
	}
	
	public int getCurrentIndex() {
		return currentRowIndex;
	}
	
	/**
	 * Returns -1 when the current row is hidden.
	 */
	public int getCurrentViewIndex() {
		return dataRowToVisibleRow(currentRowIndex);
	}
	
	/**
	 * A null key returns the cursor. A valid selectedRowIndex whose key equals dataKey is returned
	 * unchanged. Otherwise every row is scanned with isEquals and the first match wins; with no
	 * match the cursor is returned. Example: the key matches row 5 and the selected index is 2, so
	 * the result is 5.
	 */
	public int getRowIndexByKey(DataKey dataKey, int selectedRowIndex){
		int rowIndex = selectedRowIndex;
		
		if(dataKey==null) {
			selectedRowIndex = this.currentRowIndex;
		}else if((rowIndex<0) || (rowIndex>=getRowsCount()) || (!dataKey.equals(getKey(selectedRowIndex)))) {
			for(int dataIndex=0; dataIndex<getRowsCount(); dataIndex++){
				DataKey currentKey = getKey(dataIndex);
				if(dataKey.isEquals(currentKey)){
					selectedRowIndex = dataIndex;
					return selectedRowIndex;
				}
			}
			selectedRowIndex = this.currentRowIndex;
		}
		return selectedRowIndex;
	}
	
	/**
	 * Clears the flags even when the index is out of range; in that case the cursor stays put and
	 * false is returned.
	 */
	public boolean gotoRow(int rowIndex) {
		discard();
		boolean result = false;
		if(rowIndex>=0 && rowIndex<getRowsCount()) {
			currentRowIndex = rowIndex;
			result = true;
		}
		return result;
	}
	
	public boolean gotoVisibleRow(int visibleRowIndex) {
		return gotoRow(visibleRowToDataRow(visibleRowIndex));
	}
	
	/**
	 * Unlike gotoRow(int), this clears the flags only in edit or add mode, so isModified otherwise
	 * survives. Row keys use the caller's key field names. The first matching row wins, and with
	 * no match the cursor is left unchanged.
	 */
	public boolean gotoRow(DataKey dataKey) {
		boolean result = false;
		
		if(dataKey==null || dataKey.size() == 0 || getRowsCount() == 0){
			return result;
		}
		
		if(this.isEditMode || this.isAddMode){
			discard();
		}
		
		// Rows are matched by key hash and then by key string, and each row's key is built from
		// the template's fields.
		int dstKeyHash = dataKey.getHashCode();

		for(int i=0; i<dataTable.Rows().size(); i++) {
			if(dstKeyHash == getKey(dataKey, i).getHashCode() && dataKey.equals(getKey(dataKey, i))) {
				this.currentRowIndex = i;
				return true;
			}
		}

		return result;
	}
	
	public MADataContext getContext() {
		return this.baseContext;
	}
	
	public int getColumnCount() {
		return dataTable.Columns().size();
	}
	
	public DataKey getKey() {
		return getKey(_keyFields, currentRowIndex);
	}
	
	public DataKey getKey(int rowIndex) {
		return getKey(this._keyFields, rowIndex);
	}
	
	public DataKey getKey(DataKey templateKey) {
		return getKey(templateKey.getKeyFields(), currentRowIndex);
	}
	
	public DataKey getKey(DataKey templateKey, int rowIndex) {
		return getKey(templateKey.getKeyFields(), rowIndex);
	}
	
	public DataKey getVisibleRowKey(int visibleRowIndex) {
		return getKey(visibleRowToDataRow(visibleRowIndex));
	}
	
	public DataKey getVisibleRowKey(DataKey templateKey, int visibleRowIndex) {
		return getKey(templateKey, visibleRowToDataRow(visibleRowIndex));
	}
	
	/**
	 * Returns an empty key for null or empty fields, a negative index, or an empty table. An index
	 * past the last row throws from getDataRow. Otherwise it holds one entry per field, read from
	 * the row by column name.
	 */
	private DataKey getKey(Collection<String> keyFields, int rowIndex) {
		DataKey outKey = new DataKey();
		if (keyFields == null || rowIndex < 0 || getRowsCount() == 0 || keyFields.size() == 0) {
			return outKey;
		}
		DataRow curRow = getDataRow(rowIndex);
		if (curRow == null) {
			outKey = null;
		} else {
			for (String keyField : keyFields) {
				outKey.set(keyField, curRow.getByName(keyField));
			}
		}
		return outKey;
	}
	
	public void setField(int columnIndex, Object value) {
		setField(columnIndex, this.currentRowIndex, value);
	}
	
	/**
	 * The index from getColumnIndex is used unchecked; isColumnExist treats a negative index as
	 * missing.
	 */
	public void setField(String columnName, Object value) {
		int columnIndex = dataTable.Columns().getColumnIndex(columnName);
		setField(columnIndex, this.currentRowIndex, value);
	}
	
	public void setField(String columnName, int rowIndex, Object value){
		int columnIndex = dataTable.Columns().getColumnIndex(columnName);
		setField(columnIndex, rowIndex, value);
	}
	
	/**
	 * Marks the item modified, unlike the setFieldWithoutModified overloads.
	 */
	public void setField(int columnIndex, int rowIndex, Object value) {
		dataTable.Rows().get(rowIndex).set(columnIndex, value);
		this.isModified = true;
	}
	
	public void setFieldWithoutModified(int columnIndex, Object value) {
		setFieldWithoutModified(columnIndex, this.currentRowIndex, value);
	}
	
	public void setFieldWithoutModified(String columnName, Object value){
		int columnIndex = dataTable.Columns().getColumnIndex(columnName);
		setFieldWithoutModified(columnIndex, this.currentRowIndex, value);
	}
	
	public void setFieldWithoutModified(int columnIndex, int rowIndex, Object value){
		dataTable.Rows().get(rowIndex).set(columnIndex, value);
	}
	
	public boolean isColumnExist(String columnName) {
		return dataTable.Columns().getColumnIndex(columnName) >= 0;
	}
	
	public String getMethodName() {
		return methodName;
	}
	
	public int getRowsCount() {
		return dataTable == null ? 0 : dataTable.Rows().size();
	}
	
	public int getVisibleRowsCount() {
		// Uses the counter, not the list size, because the list may hold stale trailing entries.
		return dataTable == null || _visibleRows == null ? 0 : _visibleRowsCount;
	}
	
	/**
	 * Resets only the three flags, as commit does; values already written by setField stay in the
	 * table.
	 */
	public void discard() {
		this.isModified = false;
		this.isAddMode = false;
		this.isEditMode = false;
	}
	
	public void commit() {
		this.isModified = false;
		this.isAddMode = false;
		this.isEditMode = false;
	}
	
	/**
	 * Inserts at the cursor, pushing the current row down. Add mode is set afterwards because
	 * gotoRow inside add(int) calls discard, which would clear it.
	 */
	public void add() {
		add(currentRowIndex);
		isAddMode = true;
	}

	/**
	 * The flag is inserted at rowIndex so flags stay indexed by data row. _visibleRows gets one
	 * entry appended so that sync has room to write one more visible row in display order. gotoRow
	 * also clears the edit flags.
	 */
	public void add(int rowIndex) {
		DataRow row = dataTable.Rows().newRow();
		dataTable.Rows().add(rowIndex, row);
		gotoRow(rowIndex);
		addNewRowInRowsViewOrder(rowIndex, rowIndex);
		this._rowsIsVisibleSign.add(rowIndex, true);
		this._visibleRows.add(rowIndex);
		syncVisibleRowsWithDataRow();
	}
	
	/**
	 * The column is added to the table, and metadata is stored only when given; _keyFields is not
	 * rebuilt here.
	 */
	public void addColumn(String name, int type, ColumnInfo columnInfo) {
		DataColumn column = new DataColumn(name);
		column.setType(type);
		dataTable.Columns().addColumn(column);
		if (columnInfo != null) {
			this._columnMap.put(name, columnInfo);
		}
	}
	
	public void edit() {
		this.isEditMode = true;
	}
	
	public boolean isEditMode() {
		return this.isEditMode;
	}
	
	public boolean isAddMode() {
		return this.isAddMode;
	}
	
	public DataKey getRowAsKey() {
		return getRowAsKey(this.currentRowIndex);
	}
	
	/**
	 * A hidden or out-of-range visible index maps to -1, so getRowAsKey throws
	 * IndexOutOfBoundsException.
	 */
	public DataKey getVisibleRowAsKey(int visibleRowIndex) {
		return getRowAsKey(visibleRowToDataRow(visibleRowIndex));
	}
	
	public DataKey getRowAsKey(int index) {
		if (index < 0 || index >= getRowsCount()) {
			throw new IndexOutOfBoundsException(String.format("index %1$d out of bounds in DataItem.getRowAsKey", index));
		}
		DataRow dataRow = dataTable.Rows().get(index);
		return dataRow.getRowAsKey();
	}
	
	public DataRow getDataRow() {
		return getDataRow(this.currentRowIndex);
	}
	
	/**
	 * A visible index that maps to -1 makes getDataRow throw.
	 */
	public DataRow getVisibleDataRow(int visibleRowIndex) {
		return getDataRow(visibleRowToDataRow(visibleRowIndex));
	}
	
	public DataRow getDataRow(int index) {
		if (index < 0 || index >= getRowsCount()) {
			throw new IndexOutOfBoundsException(String.format("index %1$d out of bounds in DataItem.getDataRow", index));
		}
		return dataTable.Rows().get(index);
	}
	
	public ColumnInfo getColumnInfo(int columnIndex){
		DataColumn column = dataTable.Columns().get(columnIndex);
		return !this._columnMap.containsKey(column.getName()) ? null : this._columnMap.get(column.getName());
	}
	
	@SuppressWarnings("static-access")
	public ArrayList<String> getParamList() throws Exception {
		return MADataObject.getMethodParams(this.methodName);
	}
	
	/**
	 * Copies every column of the first row into the shared base context. It also moves the cursor
	 * to row 0, which clears the edit flags. Nothing happens when there are no rows or no context.
	 */
	public void scalarToContext() {
		if (getRowsCount() > 0 && this.baseContext != null) {
			gotoRow(0);
			DataRow dataRow = dataTable.Rows().get(0);
			for (int i = 0; i < dataTable.Columns().size(); i++) {
				String name = dataTable.Columns().get(i).getName();
				baseContext.set(name, dataRow.getByName(name));
			}
		}
	}
	
	/**
	 * Same as scalarToContext but fills a fresh context, which is empty when there are no rows;
	 * the cursor still moves to row 0.
	 */
	public MADataContext getScalarContext() {
		MADataContext scalarContext = new MADataContext();
		if (getRowsCount() > 0) {
			gotoRow(0);
			DataRow dataRow = dataTable.Rows().get(0);
			for (int i = 0; i < dataTable.Columns().size(); i++) {
				String name = dataTable.Columns().get(i).getName();
				scalarContext.set(name, dataRow.getByName(name));
			}
		}
		return scalarContext;
	}
	
	public boolean isModified() {
		return this.isModified;
	}
	
	public int visibleRowToDataRow(int visibleRowIndex){
		return visibleRowIndex < 0 || visibleRowIndex >= _visibleRowsCount ? -1 : _visibleRows.get(visibleRowIndex);
	}
	
	/**
	 * Linear search over the valid entries; returns -1 when the row is hidden.
	 */
	public int dataRowToVisibleRow(int dataRowIndex){
		int dstIndex = -1;
		
		for(int i=0; i<this._visibleRowsCount; i++)
			if(this._visibleRows.get(i).intValue() == dataRowIndex) {
				dstIndex = i;
				break;
			}
		
		return dstIndex;
	}
	
	/**
	 * Each entry's key lists (value, signed column index) pairs in sort priority. The first pair
	 * that differs decides the order, and a direction of 0 or less negates it. Nulls sort first
	 * before the direction is applied. Example: with signed index -3, values 5 and 7 compare to
	 * -1, which is negated to 1, so 7 comes first. Non-null values must be Comparable with each
	 * other. Ties return 0, and Collections.sort is stable, so tied rows keep their data order.
	 */
	Comparator<MapEntry<ArrayList<MapEntry<Object,Integer>>, Integer>> sortDataComparator = new Comparator<MapEntry<ArrayList<MapEntry<Object,Integer>>, Integer>>(){
		public int compare(MapEntry<ArrayList<MapEntry<Object,Integer>>, Integer> obj1,	MapEntry<ArrayList<MapEntry<Object,Integer>>, Integer> obj2) {
			int retVal = 0;
			ArrayList<MapEntry<Object, Integer>> colData1 = obj1.getKey();
			ArrayList<MapEntry<Object, Integer>> colData2 = obj2.getKey();
			
			for (int i = 0; i < colData1.size(); i++) {
				int direction = colData1.get(i).value;
				Object val1 		= colData1.get(i).key;
				Object val2 		= colData2.get(i).key;
				
				if (val1 == null) {
					retVal = val2 == null ? 0 : -1;
				} else if (val2 == null) {
					retVal = 1;
				} else {
					retVal = ((Comparable) val1).compareTo(val2);
				}
				
				if (retVal != 0) {
					if (direction <= 0) {
						retVal = -retVal;
					}
					break;
				}
			}
			return retVal;
		}
	};
	
	/**
	 * Maps each column name to a sort order: 0 removes the column from both collections, 1 sorts
	 * ascending, and any other value sorts descending. Example: {A:1, B:2} with A at column 0 and
	 * B at column 3 gives signed indexes 1 and -4. Only the view order changes; row data and
	 * visibility flags stay as they are.
	 */
	public void sortData(LinkedHashMap<String, Integer> sortedColumns, ArrayList<String> arrSortedColumns) {
		if (sortedColumns == null || sortedColumns.size() == 0) {
			updateRowsViewOrder(null);
			return;
		}
		
		ArrayList<Integer> columnForResort =  new ArrayList<Integer>();
		ArrayList<String> sortedColumnsForRemove =  new ArrayList<String>();
		int i;
		for(Map.Entry<String,Integer> entry : sortedColumns.entrySet()) {
			String name = entry.getKey();
			int sortOrder = entry.getValue().intValue();
			if(sortOrder==0) {
				sortedColumnsForRemove.add(name);
			}else {
				int index = dataTable.Columns().getColumnIndex(name) + 1;
				// The sort direction travels in the sign of the column index plus one (so the
				// first column has a sign too), and Math.abs less one recovers the column.
				if(sortOrder!=1) {
					index = -index;
				}
				columnForResort.add(index);
			}
		}
		// Removal happens after the loop because removing entries while iterating entrySet would
		// throw ConcurrentModificationException.
		for(i=0; i<sortedColumnsForRemove.size(); i++) {
			sortedColumns.remove(sortedColumnsForRemove.get(i));
			arrSortedColumns.remove(sortedColumnsForRemove.get(i));
		}

		// When every column had order 0, the display falls back to data order.
		if (columnForResort.size() == 0) {
			updateRowsViewOrder(null);
			return;
		}
		
		ArrayList<MapEntry<ArrayList<MapEntry<Object,Integer>>, Integer>> rows = new ArrayList<MapEntry<ArrayList<MapEntry<Object,Integer>>, Integer>>();
		
		for(i = 0; i<dataTable.Rows().size(); i++) {
			ArrayList<MapEntry<Object, Integer>> key = new ArrayList<MapEntry<Object, Integer>>();
			for(int j=0; j<columnForResort.size(); j++) {
				int colIndex = columnForResort.get(j).intValue();
				Object value = dataTable.Rows().get(i).get(Math.abs(colIndex) - 1);
				key.add(new MapEntry<Object, Integer>(value, colIndex));
			}
			rows.add(new MapEntry<ArrayList<MapEntry<Object, Integer>>, Integer>(key, i));
		}
		Collections.sort(rows, sortDataComparator);
		updateRowsViewOrder(rows);
	}
	
	/**
	 * The early return skips the update when the view order already has one entry per row.
	 * Otherwise every other entry at or above value is incremented. For example, [0,1,2] with a row
	 * added at 1 becomes [0,1,1,2] and then [0,1,2,3].
	 */
	private void addNewRowInRowsViewOrder(int index, int value) {
		if (_rowsViewOrder==null || _rowsViewOrder.size() == dataTable.Rows().size()) {
			return;
		}
		_rowsViewOrder.add(index, value);
		
		for(int i=0; i<_rowsViewOrder.size();i++){
			if(i != index && _rowsViewOrder.get(i) >= value){
				int val = _rowsViewOrder.get(i)+1;
				_rowsViewOrder.remove(i);
				_rowsViewOrder.add(i, val);
			}
		}
	}
	
	/**
	 * A null or empty list gives the identity order; otherwise the view order follows the sorted
	 * entries' row indices. The following sync drops hidden rows, or returns early when the flags
	 * do not yet match the view order.
	 */
	private void updateRowsViewOrder(ArrayList<MapEntry<ArrayList<MapEntry<Object,Integer>>, Integer>> rows) {
		_rowsViewOrder.clear();
		if(dataTable == null || dataTable.Rows().size() == 0) {
			return;
		}
		
		if (rows == null || rows.size() == 0) {
			for (int i = 0; i < dataTable.Rows().size(); i++) {
				_rowsViewOrder.add(i);
			}
		}else {
			for (int i=0; i<rows.size(); i++)
			{
				_rowsViewOrder.add(rows.get(i).value);
			}
		}
		
		syncVisibleRowsWithDataRow();
	}
	
	public DataTable getUnderlyingTable() {
		return this.dataTable;
	}
	
	/**
	 * Only the flag changes; the visible list is unchanged until syncVisibleRowsWithDataRow runs.
	 */
	public void setRowVisibility(int dataRowIndex, boolean isVisible) {
		if (dataRowIndex < 0 || dataRowIndex >= getRowsCount()) {
			throw new IndexOutOfBoundsException(String.format("index %1$d out of bounds in DataItem.getDataRow", dataRowIndex));
		}
		this._rowsIsVisibleSign.set(dataRowIndex, isVisible);
	}
	
	public void syncVisibleRowsWithDataRow() {
		syncVisibleRowsWithDataRow(false);
	}
	
	/**
	 * Returns early when the lists are missing or empty, or when the flag count differs from the
	 * view order size. With false, the visible list is rebuilt from the full view order, so rows
	 * whose flag is true again reappear. With true, only the current visible rows are filtered, so
	 * newly hidden rows drop out but none return. Example: visible [2,0,1] with row 0's flag false
	 * gives [2,1] and a count of 2.
	 */
	public void syncVisibleRowsWithDataRow(boolean filteringByVisibleRows) {
		if (this._visibleRows == null ||
			this._rowsIsVisibleSign == null ||
			this._visibleRows.size() == 0 ||
			this._rowsIsVisibleSign.size() == 0 ||
			this._rowsIsVisibleSign.size() != this._rowsViewOrder.size()) {
			return;
		}
		
		if (!filteringByVisibleRows) {
			this._visibleRowsCount = 0;
			for (Integer rowViewOrder : this._rowsViewOrder) {
				if (this._rowsIsVisibleSign.get(rowViewOrder)) {
					this._visibleRows.set(this._visibleRowsCount, rowViewOrder);
					this._visibleRowsCount++;
				}
			}
		} else {
			int oldVisibleRowsCount = this._visibleRowsCount;
			this._visibleRowsCount = 0;
			for (int rowNum = 0; rowNum < oldVisibleRowsCount; rowNum++) {
				if (this._rowsIsVisibleSign.get(this._visibleRows.get(rowNum))) {
					this._visibleRows.set(this._visibleRowsCount, this._visibleRows.get(rowNum));
					this._visibleRowsCount++;
				}
			}
		}
	}
	
	private class RowKey {
		private final DataKey rowKey;
		private final int rowIndex;
		
		public RowKey(DataKey rowKey, int rowIndex) {
			this.rowKey = rowKey;
			this.rowIndex = rowIndex;
		}
	}
}
