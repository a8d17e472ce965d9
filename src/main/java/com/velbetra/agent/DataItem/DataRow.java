/*
 * Holds one row's values in an array indexed by column, and converts each written value by the
 * type that the owning collection's column reports, so reads return Date, Integer, Double or
 * String rather than raw text. Access by name finds the index through the shared columns and then
 * uses get or set. DataTable hands each fetched cell to set as a string, so the fast parsers below
 * run while rows load. They fall back to the library parsers on input they do not handle.
 */
package com.velbetra.agent.DataItem;

import BradeRio.onSyncCommands.params.DbNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/// <summary>
/// Строка данных (значения в порядке колонок)
/// </summary>
public class DataRow {
	private Object[] itemArray;
	private int rowIndex = -2;
	private DataRowCollection parentCollection;

	/**
	 * Rows are made through DataRowCollection.newRow; the row keeps the collection, so column
	 * types are looked up on each set.
	 */
	protected DataRow(DataRowCollection dataRowCollection, int columnsCount) {
		parentCollection = dataRowCollection;
		itemArray = new Object[columnsCount];
	}

	public Object get(int columnIndex) {
		if (columnIndex < 0 || columnIndex > itemArray.length)
			throw new ArrayIndexOutOfBoundsException();
		
		return itemArray[columnIndex];
	}
	
	public void set(int columnIndex, Object value) {
		if (columnIndex < 0 || columnIndex > itemArray.length)
			throw new ArrayIndexOutOfBoundsException();

		// Null and DbNull both store a plain null, so readers see one form of missing value.
		if (value == null || value instanceof DbNull){
			itemArray[columnIndex] = null;
		} else {
			// The column type picks the conversion; an unknown type leaves the previous cell value
			// in place.
			int columnType = parentCollection.columns.get(columnIndex).getType();
			String strValue = value.toString();
			switch (columnType) {
			case 3: // дата/время
				// A Date is kept as is; an empty string becomes null before it can reach the
				// substring calls in the parser.
				itemArray[columnIndex] = value instanceof Date ? value 
					: strValue.length() == 0 ? null : DateTimeParseFast(strValue);
				break;
			case 0: // целое
				itemArray[columnIndex] = strValue.length() == 0 ? null : parseInt(strValue);
				break;
			case 2: // дробное
				itemArray[columnIndex] = strValue.length() == 0 ? null : parseDouble(strValue);
				break;
			case 1: // строка
				itemArray[columnIndex] = strValue;
				break;				
			default:
				break;
			}
		}
	}
    
    // разбор даты вида yyyy-MM-dd[ HH:mm:ss]
    public static Date DateTimeParseFast(String rawValue)
    {
        Date d;
        // Reads fixed positions only, so input must be yyyy-MM-dd or begin with yyyy-MM-dd
        // HH:mm:ss, and the separator characters are not checked; 2021-03-05 gives new Date(121,
        // 2, 5) in local time.
        int year = Integer.parseInt(rawValue.substring(0, 4));
        int month = Integer.parseInt(rawValue.substring(5, 7));
        int day = Integer.parseInt(rawValue.substring(8, 10));
        
        if (rawValue.length() <= 10)
        {
        	d = new Date(year - 1900, month - 1, day, 0, 0, 0);
        }
        else
        {
            int hour = Integer.parseInt(rawValue.substring(11, 13));
            int min = Integer.parseInt(rawValue.substring(14, 16));
            int sec = Integer.parseInt(rawValue.substring(17, 19));
            
            d = new Date(year - 1900, month - 1, day, hour, min, sec);
            // If local time moved the hour, for example 2 was asked and 3 came back, the date is
            // rebuilt with hour 2 + (2 - 3) = 1.
            if (hour != d.getHours()){
            	d = new Date(year - 1900, month - 1, day, hour + (hour - d.getHours()), min, sec);
            }
        }
        
        return d;
    }	
	
	/// <summary>
	/// Получение значения по имени столбца-колонки
	/// </summary>
	/// <param name="columnName">имя колонки-столбца</param>
	/// <returns>значение, по имени поля из строки данных</returns>
	public Object getByName(String columnName) {
		Object value = null;
		if (parentCollection.columns != null) {
			int index = parentCollection.columns.getColumnIndex(columnName);
			if (index >= 0) {
				value = get(index);
			}
		}
		return value;
	}
	
	public Map<String, Object> getRowMap(){
		Map<String, Object> rowMap = new HashMap<String, Object>();
		
		for (DataColumn col : parentCollection.columns){
			rowMap.put(col.getName(), get(col.index));
		}
		
		return rowMap;
	}
    
	/// <summary>
	/// Задание значения по имени столбца-колонки
	/// </summary>
	/// <param name="columnName">имя колонки-столбца</param>
	/// <param name="value">значение по имени поля из строки данных</param>
	public void setByName(String columnName, Object value) {
		if (parentCollection.columns != null) {
			int index = parentCollection.columns.getColumnIndex(columnName);
			if (index >= 0) {
				set(index, value);
			}
		}
	}
	
	public int getRowIndex(){
		// The position is looked up in the parent list on each call, so it follows inserts and
		// removals: -1 if the row is not in that list, -2 without a collection.
		return parentCollection != null ? parentCollection.indexOf(this) : -2;
	}
	
	public void clear(){
		for (int i = 0; i < itemArray.length; i++){
			itemArray[i] = null;
		}
	}
    
	public int getColumnsCount(){
		return parentCollection != null && parentCollection.columns != null ? parentCollection.columns.size() : 0;
	}

	/**
	 * Maps each column name to its converted value, so two rows with equal values give equal
	 * DataKey strings.
	 */
	public DataKey getRowAsKey() {
		DataKey rowAsKey = new DataKey();
		for (int i = 0; i < getColumnsCount(); i++){
			String name = parentCollection.columns.get(i).getName(); 
			rowAsKey.set(name, getByName(name));
		}
		return rowAsKey;
	}
	
	public boolean isColumnExists(String columnName){
		return parentCollection != null && parentCollection.columns != null ? parentCollection.columns.getColumnIndex(columnName) >=0 :false;
	}

	public static double parseDouble(String s) {
		String s1 = s.trim();

		int len = s1.length();
		// Scans right to left, adding the digits into one long r while mul counts places; at the
		// separator f takes the current mul, so 12.5 gives r = 125, f = 10 and then 12.5. Dot and
		// comma both count as separator, and a blank string gives 0.
		long r = 0;
		long f = 1;
		int c = 1;
		boolean neg = false;

		long mul = 1;
		boolean sep = false;
		for (int i = len - 1; i >= 0; i -= 1, c += 1) {
			long t = s1.charAt(i) - '0';
			switch ((int) t) {
			// A sign is taken only as the first character; anywhere else the library parser
			// decides.
			case '+' - '0':
				if (i > 0)
					return Double.parseDouble(s1); // знак не в начале строки
				continue;
			case '-' - '0':
				if (i > 0)
					return Double.parseDouble(s1); // знак не в начале строки
				neg = true;
				continue;
			case ',' - '0':
			case '.' - '0':
				if (sep)
					return Double.parseDouble(s1); // второй разделитель
				sep = true;
				f = mul;
				continue;
			default:
				break;
			}

			if (t < 0 || t > 9)
				return Double.parseDouble(s1); // нецифровой символ

			if (t > 0)
				r += t * mul;
			mul *= 10;
		}

		return (neg) ? (double) r / (-f) : (double) r / f;
	}

	/**
	 * Uses the same right-to-left scan, but any separator goes to Integer.parseInt, which throws
	 * NumberFormatException for it.
	 */
	public static int parseInt(String s) {
		String s1 = s.trim();
		int len = s1.length();
		int r = 0;
		int mul = 1;
		int c = 1;
		boolean neg = false;

		for (int i = len - 1; i >= 0; i -= 1, c += 1, mul *= 10) {
			int t = s1.charAt(i) - '0';
			switch (t) {
			case '+' - '0':
				if (i > 0)
					return Integer.parseInt(s1); // знак не в начале строки
				continue;
			case '-' - '0':
				if (i > 0)
					return Integer.parseInt(s1); // знак не в начале строки
				neg = true;
				continue;
			case ',' - '0':
			case '.' - '0':
				return Integer.parseInt(s1); // разделитель в целом числе
			default:
				break;
			}

			if (t < 0 || t > 9)
				return Integer.parseInt(s1); // нецифровой символ

			if (t > 0) {
				// c counts places; more than ten digits, or a sum above Integer.MAX_VALUE, goes to
				// Integer.parseInt, which still accepts -2147483648.
				if (c > 10 || r + (long) t * mul > Integer.MAX_VALUE)
					return Integer.parseInt(s1); // выход за диапазон int
				r += t * mul;
			}
		}

		return (neg) ? (r * -1) : r;
	}

}
