/*
 * Holds a column width parsed from a string, defaulting to 10 for null.
 */
package com.velbetra.mobile.printing.ReportRendering;

public class Column {
	public int Width;
	
	public void setWidth(String width) {
		if (width == null) {
			this.Width = 10;
		}
		else
			this.Width = Integer.parseInt(width);
	}
}
