package com.velbetra.agent.DataItem;

import Common.CmnUtil;

import jsqlite.TableResult;

public class DataTable extends TableResult {
	private DataColumnCollection columns = new DataColumnCollection();
	private DataRowCollection rows = new DataRowCollection(columns);
	private String[] declaredTypes; //данные о типах колонок из полей колонок
	public String[] nativeTypes; //данные о типах колонок из БД

	public DataColumnCollection Columns() {
		return columns;
	}

	public DataRowCollection Rows() {
		return rows;
	}

	@Override
	public void columns(String coldata[]) {
		// The array is sized here and read by types(), so columns() must run before types().
		declaredTypes = new String[coldata.length];
		// заполнили типы и выравнили coldata
		parseColumnsForDeclaredTypes(coldata);
		
		for (String colName : coldata) {
			columns.addColumn(colName);
		}
	}

	/// <summary>
	/// парсинг массива coldata для выдергивания декларированных типов(для колонок VARCHAR(8))
	/// и для производства выравнивания coldata(после распарсивания вида name_type_ в coldata остаётся name)
	/// </summary>
	private void parseColumnsForDeclaredTypes(String[] coldata) {
		int firstPos;
		int lastPos;
		
		// A name like "name_VARCHAR(8)_" records the type "VARCHAR(8)" and becomes "name". With
		// "name__VARCHAR(8)_" the type is recorded but the name is kept whole.
		for (int i = 0; i < coldata.length; i++) {
			lastPos = coldata[i].length();
			if (coldata[i].charAt(lastPos - 1) != '_') {
				continue;
			}
			
			for (int j = lastPos - 2; j > 0; j--) {
				if (coldata[i].charAt(j) == '_') {
					firstPos = j;
					if (firstPos < lastPos - 2) {
						declaredTypes[i] = coldata[i].substring(firstPos + 1, lastPos - 1);
					} else {
						// заведомо неверно объявленный тип колонки, без значения. например "field_"
						break;
					}
					
					// перед типом стоит ещё один '_' - имя колонки не обрезаем
					if (coldata[i].charAt(j - 1) == '_') {
						break;
					}

					// обрезаем суффикс с типом из имени колонки
					coldata[i] = coldata[i].substring(0, firstPos);
					break;
				}
			}
		}
	}

	@Override
	public void types(String types[]) {
		nativeTypes = types;
		for (int i = 0; i < types.length; i++) {
			DataColumn col = columns.get(i);
			// A declared type taken from the column name takes precedence over the type the
			// database reports.
			if (declaredTypes[i] != null) {
				col.setType(CmnUtil.getColumnTypeByName(declaredTypes[i], col.getName()));
			} else {
				col.setType(CmnUtil.getColumnTypeByName(types[i], col.getName()));
			}
		}
	}

	@Override
	public boolean newrow(String recvArray[]) {
		if (recvArray != null) {
			DataRow row = rows.newRow();
			for (int i = 0; i < recvArray.length; i++) {
				if (recvArray[i] != null) {
					// Null cells are skipped and stay null in the new row.
					row.set(i, recvArray[i]);
				}
			}
			rows.add(row);
		}
		return false;
	}
}
