/*
 * Supplies report data by source and field name: row counts, per-row values and page totals, and
 * receives the page's row range and page count.
 */
package com.velbetra.mobile.printing;

public interface DataProvider {
    int getRowCount(String dataSourceName);
    Object getFieldValue(String dataSourceName, int dataSourceRow, String fieldName);
    Object getTotalPageFieldValue(String dataSourceName, String fieldName, int totalType);
    void setPagePosition(int firstRow, int lastRow);
    void setCountPages(int countPages);
}
