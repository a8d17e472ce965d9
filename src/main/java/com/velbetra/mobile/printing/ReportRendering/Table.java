/*
 * A report table: its columns, template rows, type code and data source name, filled from XML
 * attribute strings by the setters.
 */
package com.velbetra.mobile.printing.ReportRendering;

import java.util.ArrayList;

public class Table {
	public static final int TABLE_TYPE_UNKNOWN = 0;
	public static final int TABLE_TYPE_HEADER = 1;
	public static final int TABLE_TYPE_PAGE_HEADER = 2;
	public static final int TABLE_TYPE_PAGE_ROWS = 3;
	public static final int TABLE_TYPE_PAGE_TOTALS = 4;
	public static final int TABLE_TYPE_DOCUMENT_TOTALS = 5;
	public static final int TABLE_TYPE_FOOTER = 6;

	public ArrayList<Column> columnSet = new ArrayList<Column>();
	public ArrayList<Row> rowSet = new ArrayList<Row>();
	public int TableType = TABLE_TYPE_UNKNOWN;
	public String DataSource;

	/**
	 * Matches the type name ignoring case. A null or unrecognised name leaves TableType as it was,
	 * which for a new table is TABLE_TYPE_UNKNOWN.
	 */
	public void setType(final String typeStr) {
		if (typeStr != null) {
			if (typeStr.equalsIgnoreCase("HEADER")) {
				TableType = TABLE_TYPE_HEADER;
			} else if (typeStr.equalsIgnoreCase("PAGEHEADER")) {
				TableType = TABLE_TYPE_PAGE_HEADER;
			} else if (typeStr.equalsIgnoreCase("PAGEROW")) {
				TableType = TABLE_TYPE_PAGE_ROWS;
			} else if (typeStr.equalsIgnoreCase("PAGETOTALS")) {
				TableType = TABLE_TYPE_PAGE_TOTALS;
			} else if (typeStr.equalsIgnoreCase("DOCUMENTTOTALS")) {
				TableType = TABLE_TYPE_DOCUMENT_TOTALS;
			} else if (typeStr.equalsIgnoreCase("FOOTER")) {
				TableType = TABLE_TYPE_FOOTER;
			}
		}
	}

	/**
	 * A null name leaves DataSource unchanged.
	 */
	public void setDataSource(final String dataSrcStr) {
		if (dataSrcStr != null) {
			DataSource = dataSrcStr;
		}
	}

}
