/*
 * A list of columns that keeps a parallel list of names for lookups by name. Adding through add or
 * addColumn gives nameless columns generated names and gives unindexed columns their position in
 * the list.
 */
package com.velbetra.agent.DataItem;

import Common.CmnUtil;

import java.util.ArrayList;

public class DataColumnCollection extends  ArrayList<DataColumn>{

	int unnamedColumnsCount = 0;
	String unnamedColumnPrefix = "UnnamedColumn";
	
	ArrayList<String> columnIndexes = new ArrayList<String>(); 
	
	protected DataColumnCollection(){
	}

	@Override
	public boolean add(DataColumn column){
		// Routes the plain list add through addColumn, so the name list stays aligned with the
		// columns.
		return this.addColumn(column);
	}
	public boolean addColumn(DataColumn column){
		if (CmnUtil.IsNullOrEmpty(column.getName()))
		{
			// Generated names count up separately from position: the first nameless column becomes
			// "UnnamedColumn0", the next "UnnamedColumn1".
			column.setName( unnamedColumnPrefix + Integer.toString(unnamedColumnsCount));
			unnamedColumnsCount++;
		}

		if ( column.index < 0)
		{
			// The index is the size before insertion, so a third column added with index -1 gets
			// 2; an index that is already set is kept.
			column.index = this.size();
		}
		
		// add column
		columnIndexes.add(column.getName());
		return super.add(column);
	}
	
	public boolean addColumn(String columnName){
		return addColumn(new DataColumn( columnName));
	}
	
	public int getColumnIndex(String columnName){
		// Returns the position of the first column with that name, or -1 when there is none; with
		// duplicate names, later ones are never found.
		return columnIndexes.indexOf(columnName);
	}
	
	public String getColumnName(int columnIndex){
		String name;
		// Out-of-range positions return CmnUtil.EmptyString rather than throwing.
		if ( columnIndex < 0 || columnIndex >= columnIndexes.size())
			name = CmnUtil.EmptyString;
		else
			name = columnIndexes.get(columnIndex);
		
		return name;
	}
	
	public boolean columnExists(String columnName){
		return CmnUtil.IsNullOrEmpty(columnName) ? false : columnIndexes.contains(columnName);
	}
}
