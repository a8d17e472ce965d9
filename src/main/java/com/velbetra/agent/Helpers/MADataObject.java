/*
 * Runs named SQL queries against the SQLite store. Callers pass a query name and up to two
 * MADataContext maps. SubstAllParams fetches the stored SQL for that name and expands its
 * delimited segments. ExecuteSqlStatement then returns the result table, while
 * ExecuteNonQueryStatement runs the text in a transaction and returns the changed-row count.
 * SQLite failures become MASqlException carrying the name and the expanded SQL; other failures are
 * logged and rethrown.
 */
package com.velbetra.agent.Helpers;

import Common.CmnUtil;

import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.DataItem.MADatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MADataObject {

	/**
	 * Возвращает кличество строк, затронутых в последней операции
	 * ExecuteNonQueryStatement.
	 */
	private static int GetAffectedRows() throws Exception {
		// CHANGES() counts rows touched by the last statement, so this must run right after it.
		return (Integer)ExecuteScalar("SELECT CHANGES()");
	}

	/**
	 * Возвращает значение последнего id.
	 */
	public static Integer GetIdentity() throws Exception {
		return (Integer)ExecuteScalar("select last_insert_rowid()");
	}

	public static int ExecuteNonQueryStatement(String statement,  MADataContext globalContext) throws Exception {
		return ExecuteNonQueryStatement(statement, globalContext, null);
	}
	
	public static int ExecuteNonQueryStatement(String statement,  MADataContext globalContext, MADataContext localContext) throws Exception {
		LogHelper.SqlWrite("Executing statement ---> " + statement );
		String strQry=SubstAllParams(statement, globalContext, localContext);
		try {
			// Success is flagged before the CHANGES() query, which still runs before
			// EndTransaction ends the transaction.
			SqlHelper.BeginTransaction();
			SqlHelper.ExecuteNonQuery(strQry,false);
			SqlHelper.TransactionSuccess();
			return GetAffectedRows();
		} catch (jsqlite.Exception ex) {
			// SQLite errors are wrapped without logging, keeping the query name as message and the
			// expanded SQL.
			MASqlException maEx = new MASqlException(statement, ex, strQry);
			throw maEx;
		}
		catch(Exception ex){
			LogHelper.ExceptionWrite(ex);
			throw ex;
		}
		finally {
			SqlHelper.EndTransaction();
		}
	}
	
	private static Object ExecuteScalar(String query) throws Exception
	{
		Object result  = null;
		DataTable dt =SqlHelper.ExecuteMnQuery(query,false);
		// Null for an empty result, otherwise the first cell of the first row.
		if (dt.Columns().size()!=0 && dt.Rows().size()!=0)
			result = dt.Rows().get(0).get(0);
		return result;
	}
	
	public static DataTable ExecuteSqlStatement(String statement, MADataContext globalContext) throws Exception {
		return ExecuteSqlStatement(statement, globalContext, null);
	}

	public static DataTable ExecuteSqlStatement(String statement, MADataContext globalContext,	MADataContext localContext) throws Exception {
		return ExecuteSqlStatement(null, statement, globalContext, localContext);
	}
	
	public static DataTable ExecuteSqlStatement(MADatabase database, String statement, MADataContext globalContext, MADataContext localContext) throws Exception
	{
		LogHelper.SqlWrite("Executing statement ---> " + statement );
		String strQry=SubstAllParams(statement, globalContext, localContext);
		try {
			// A null database uses SqlHelper's default connection.
			return (database == null) ? SqlHelper.ExecuteMnQuery(strQry,false) : SqlHelper.ExecuteMnQuery(database, strQry,false);
			}
		catch (jsqlite.Exception ex) {
			MASqlException maEx = new MASqlException(statement, ex, strQry);
			throw maEx;
		}
		catch(Exception ex){
			LogHelper.ExceptionWrite(ex);
			throw ex;
		}
	}

	public static String SubstAllParams(String statement, MADataContext globalContext, MADataContext localContext) throws Exception {
		return SubstAllParams(statement, globalContext, localContext, null);
	}
	
	public static String SubstAllParams(String statement, MADataContext globalContext, MADataContext localContext, String parsTable) throws Exception {
		String strQry=null;
		if  (CmnUtil.IsNullOrEmpty(statement))
			strQry=CmnUtil.EmptyString;
		else
		{
			// statement is a query name, not SQL; storage throws MAMissingMethod for unknown
			// names.
			strQry=VelbetraApplication.Current().getStorage().getSQLQuery(statement);
			if (CmnUtil.IsNullOrEmpty(strQry))
				strQry=CmnUtil.EmptyString;
			else {
				AtomicInteger foundedCharIndex = new AtomicInteger(-1);
				// foundedCharIndex receives which start character was found (0 '#', 1 '{', 2
				// quote) and selects the matching end character at the same index.
				final String keyStartChars = "#{'";
				final String keyEndChars = "#}'";
				int beginPos=CmnUtil.indexOfAnyChar(strQry, keyStartChars , 0, foundedCharIndex);
				if (beginPos==-1)
					return strQry;
				else {
					StringBuilder resQuery=new StringBuilder();
					int endPos=-1;
					String paramName;
					String value;
					// Caches each #param# expansion so a repeated name reuses the same fragment.
					HashMap<String, String> pars=new HashMap<String, String>();
					while (beginPos!=-1) {
						// endPos starts at -1, so the first copy of plain text begins at index 0.
						resQuery.append(strQry.substring(endPos+1,beginPos));
						endPos=strQry.indexOf(keyEndChars.charAt(foundedCharIndex.get()), beginPos+1);
						if (endPos<0)
							throw new Exception("Incorrect parameter in a query");
						else {
							// Quoted literals are copied verbatim, so n='a#b' is never
							// substituted.
							if(foundedCharIndex.get() == 2){
								resQuery.append(strQry.substring(beginPos, endPos+1));
							}else if(foundedCharIndex.get() == 1){
								paramName=strQry.substring(beginPos+1, endPos);
								// A dotted name is a nested query name, optionally followed by ':'
								// and a parameter table. When that query exists, its expanded text
								// is inlined recursively; otherwise nothing is appended.
								if (paramName.contains(".")) {
									String[] values = paramName.split(":");
									if (CmnUtil.isMethodExists(values[0]))
										resQuery.append(SubstAllParams(values[0], globalContext, localContext, values.length > 1 ? values[1] : null));
								} else {
									// {Id} becomes (SELECT Value FROM tmpInputPars WHERE
									// Name='Id'); {Pars:Id} becomes (SELECT Value FROM Pars WHERE
									// Name='Id').
									String[] values = paramName.split(":");
									// если таблица входных параметров не задана, используем стандартную - tmpInputPars
									resQuery.append(String.format("(SELECT Value FROM %s WHERE Name='%s')", values.length > 1 ? values[0] : "tmpInputPars", values.length > 1 ?  values[1] : values[0]));
								}
							}else {
								paramName=strQry.substring(beginPos+1,endPos);
								if (pars.containsKey(paramName))
									resQuery.append(pars.get(paramName));
								else {
									// The local context wins; an absent name becomes NULL. #Id#
									// with local Id=5 and global Id=7 gives 5.
									if ((localContext!=null) && (localContext.IsProperty(paramName)))
										value= GetValueAsSQLString(localContext.get(paramName));
									else if ((globalContext!=null) && (globalContext.IsProperty(paramName)))
										value=GetValueAsSQLString(globalContext.get(paramName));
									else 
										value=GetValueAsSQLString(null);
									// если таблица параметров метода не задана, то обеспечиваем основную подстановку параметров
									if (CmnUtil.IsNullOrEmpty(parsTable))
										resQuery.append(value);
									// иначе в запросе пытаемся найти значение на случай, если оно вычисляется во время процесса
									// (например, ID новой строки ... значение которой пока попросту не с чем замещать, но в процессе запросов можно сохранить значение и использовать
									// в дальнейшем)
									else {
										// With parsTable P and Id=5 this gives COALESCE((SELECT
										// Value FROM P WHERE Name='Id'), 5).
										value = String.format("COALESCE((SELECT Value FROM %s WHERE Name='%s'), %s)", parsTable, paramName, value);
										resQuery.append(value);
									}
									pars.put(paramName, value);
								}
							}
	
							// A delimiter ending on the last character stops the loop with
							// beginPos non-negative, skipping the tail copy below.
							if (endPos==strQry.length()-1)
								break;
							beginPos=CmnUtil.indexOfAnyChar(strQry, keyStartChars, endPos + 1, foundedCharIndex);
						}
					} 
					if (beginPos==-1)
						resQuery.append(strQry.substring(endPos+1, strQry.length()));
					strQry=resQuery.toString();
				}
			}
		}
		return strQry;
	}
	
	public static ArrayList<String> getMethodParams(String methodName) throws Exception{
		ArrayList<String> paramList = new ArrayList<String>();
		if  (CmnUtil.IsNullOrEmpty(methodName)) return paramList;
		
		String strQry = VelbetraApplication.Current().getStorage().getSQLQuery(methodName);
		
		if (CmnUtil.IsNullOrEmpty(strQry)) return paramList;

		// Lists distinct names between '#' pairs in first-appearance order, ignoring quotes and
		// braces. 'a=#x# or b=#y# or c=#x#' gives [x, y], and an unpaired '#' throws.
		int beginPos = strQry.indexOf('#'), endPos;
		if (beginPos == -1) return paramList;

		String paramName;
		while (beginPos != -1) {
			endPos = strQry.indexOf('#', beginPos + 1);
			if (endPos < 0) throw new Exception("Incorrect parameter in a query");
			
			paramName = strQry.substring(beginPos+1, endPos);
			if(!paramList.contains(paramName))
				paramList.add(paramName);
			if (endPos==strQry.length()-1)
				break;
			beginPos=strQry.indexOf('#', endPos + 1);
		} 
		
		return paramList;
	}
	
	
	
	/**
	 * Renders a value as an SQL literal. Null becomes NULL, strings and dates are quoted, booleans
	 * become 1 or 0, and numbers and other objects use their string form.
	 */
	public static String GetValueAsSQLString(Object value) {
		String s;
		if (value == null)
			s = "NULL";
		else if (value instanceof String) {
			// Doubling quotes keeps the literal closed: O'Neil becomes 'O''Neil'.
			String fixedParam= ((String)value).replace("'", "''");
			s = "'" + fixedParam + "'";
		}
		else if (value instanceof Date)
			s = "'" + CmnUtil.DateToSQLString((Date) value) + "'";
		else if (value instanceof Boolean)
			s = ((Boolean) value) ? "1" : "0";
		else if (value instanceof BigDecimal ||
			value instanceof Float ||
			value instanceof Double ||
			value instanceof Integer ||
			value instanceof Short ||
			value instanceof Long ||
			value instanceof Byte )
			s = String.format("%1$s",value);
		else 
			s=value.toString();
		return s;
	}
	
}
