/*
 * A row list whose rows share one column collection; newRow sizes a row to the current columns,
 * but the caller must add it.
 */
package com.velbetra.agent.DataItem;

import java.util.ArrayList;

public class DataRowCollection extends ArrayList<DataRow> {
	protected DataColumnCollection columns;
	protected DataRowCollection(DataColumnCollection columns){
		this.columns = columns;
	}
	
	public DataRow newRow(){
		return new DataRow(this, columns.size());
	}
	
	@Override
	public boolean add(DataRow dataRow) {
		super.add(dataRow);
		return true;
	}
	
	@Override
	public void add(int index, DataRow dataRow) {
		super.add(index, dataRow);
	}
}
