/*
 * Wraps a jsqlite failure from a named query. It keeps the inner exception and the expanded SQL,
 * and its message is the query name. Only this package can construct it.
 */
package com.velbetra.agent.Helpers;

public class MASqlException extends MAException {

	private jsqlite.Exception InnerSqliteException;
	private String SqlQuery;
	

	MASqlException(String message, jsqlite.Exception innerSqlCeException, String sqlQuery) {
		super(message);
		setInnerSqliteException(innerSqlCeException);
		setSqlQuery(sqlQuery);
	}
	
	@Override
	public String getMessage() {
		// Joins the query name and the SQLite error text with a CRLF.
		return String.format("%s\r\n%s",super.getMessage(),getInnerSqliteException().getMessage());
	}
	
	public jsqlite.Exception getInnerSqliteException() {
		return InnerSqliteException;
	}

	public void setInnerSqliteException(jsqlite.Exception innerSqliteException) {
		InnerSqliteException = innerSqliteException;
	}

	public String getSqlQuery() {
		return SqlQuery;
	}

	public void setSqlQuery(String sqlQuery) {
		SqlQuery = sqlQuery;
	}
}
