/*
 * Caches, by lower-cased name, the SQL text of each SQLQuery row and the column descriptions from
 * SQLQueryColumn, for MADataObject to expand query names. initialize must run before lookups. It
 * clears both caches, then loads columns and then queries. On any failure it leaves both caches
 * empty and logs the error instead of throwing.
 */
package com.velbetra.agent.Helpers;

import Common.CmnUtil;

import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;

import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;

import java.util.HashMap;

public class MADataStorage {

	private final HashMap<String, String> _sqlMethods = new HashMap<String, String>();

	private HashMap<String, HashMap<String, ColumnInfo>> _columnInfo = new HashMap<String, HashMap<String, ColumnInfo>>();

	public void initialize() {
		try {
			loadDataObjects();
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
		}
	}

	private void loadDataObjects() throws Exception {
		try {
			reset();
			loadSQLQueryColumn();
			loadSQLQueries();
		} catch (Exception e) {
			reset();
			// A partial load is discarded, so afterwards every getSQLQuery call throws
			// MAMissingMethod.
			throw new MAMissingMethodList();
		}
	}

	private void reset() {
		_columnInfo.clear();
		_sqlMethods.clear();
	}

	public boolean isMethodExist(String statement) {
		return _sqlMethods.containsKey(statement.toLowerCase());
	}


	private void loadSQLQueries() throws Exception {
		_sqlMethods.clear();
		DataTable dtMethods=SqlHelper.ExecuteMnQuery("select SelectId, SelectStmt from SQLQuery",false);		if (dtMethods != null)
		for(DataRow dr: dtMethods.Rows()){
			String methodName;
			Object ob = dr.getByName("SelectId");
			if(ob != null){
				// Rows with a null or empty SelectId are skipped; a repeated id keeps the last
				// row's text.
				methodName = ob.toString().toLowerCase();
				if(CmnUtil.IsNullOrEmpty(methodName))
					continue;
			}else continue;
			ob = dr.getByName("SelectStmt");
			String s;
			// A null SelectStmt is stored as an empty string, which SubstAllParams expands to
			// empty.
			if(ob == null)
				s = CmnUtil.EmptyString;
			else s = ob.toString();
			
			if (CmnUtil.IsNullOrEmpty(s))
				s = s.replace("--", " ")
					.replace("\n", " ")
					.replace("\r", " ")
					.replace("\t", " ")
					.replace(" <br> ", "\r\n")
					.replace(" <BR> ", "\r\n")
					.replace("<br>", "\r\n")
					.replace("<BR>", "\r\n")
					.replace("|", "\r\n");
			_sqlMethods.put(methodName, s);

		}
	}

	private void loadSQLQueryColumn() throws Exception {
		DataTable _resultColumns =SqlHelper.ExecuteMnQuery("select * from SQLQueryColumn",false);
		
		for (DataRow dr : _resultColumns.Rows()) {
			ColumnInfo columnInfo = new ColumnInfo(dr);
			String methodName = columnInfo.SelectId.toLowerCase();
			if (!_columnInfo.containsKey(methodName))
				_columnInfo.put(methodName,	new HashMap<String, ColumnInfo>());
			HashMap<String, ColumnInfo> methodCols = _columnInfo.get(methodName);
			// Column names keep their case; only the method name is lower-cased.
			methodCols.put(columnInfo.Name, columnInfo);
		}
	}

	public HashMap<String, ColumnInfo> getMethodColumns(String methodName) {
		methodName = methodName.toLowerCase();
		// Unknown names get a new empty map, so additions to it are not kept.
		return _columnInfo.containsKey(methodName) ? _columnInfo.get(methodName) : new HashMap<String, ColumnInfo>(); 
	}

	public String getSQLQuery(String methodName) throws Exception {
		String strMethod = methodName.toLowerCase();
		// A missing name is logged and thrown rather than returned as null.
		if (!_sqlMethods.containsKey(strMethod)) {
			Exception ex = new MAMissingMethod(String.format("Query %1s not found",methodName)); 
			LogHelper.ExceptionWrite(ex);
			throw ex;
		}
		return _sqlMethods.get(strMethod);
	}
	


}
