/*
 * Holds a column's name, position and type code. An index of -1 asks DataColumnCollection to
 * assign one when the column is added, and a null or empty name is stored as CmnUtil.EmptyString.
 */
package com.velbetra.agent.DataItem;

import Common.CmnUtil;

public class DataColumn {
	public final static int TYPE_UNDEFINED = -1;
	public final static int TYPE_INT = 0;
	public final static int TYPE_TEXT = 1;
	public final static int TYPE_REAL = 2;
	public final static int TYPE_DATE = 3;

	protected int index;
	protected String name;

	/**
	 * Never set in the constructor, so it is 0 (TYPE_INT) until setType is called.
	 */
	protected int columnType;

	
	// create new column with auto index
	public DataColumn(String columnName) {
		this(-1,columnName);
	}
	
	// create new column with set index
	public DataColumn(int columnIndex, String columnName) {
		index = columnIndex;
		name = CmnUtil.IsNullOrEmpty(columnName) ? CmnUtil.EmptyString : columnName;
	}
	
	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setType(int type){
		columnType = type;
	}
	
	public int getType(){
		return columnType;
	}
}
