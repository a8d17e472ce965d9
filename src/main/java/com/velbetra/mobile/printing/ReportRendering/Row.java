/*
 * A template row: height and font size parsed from attribute strings and left unchanged when null,
 * plus its cells.
 */
package com.velbetra.mobile.printing.ReportRendering;

import java.util.ArrayList;
import java.util.List;

public class Row {
	public int Height;
	public int FontSize;
	public List<Cell> cells = new ArrayList<Cell>();

	public void setHeight(final String val) {
		if (val != null) {
			Height = Integer.parseInt(val);
		}
	}

	public void setFontSize(final String val) {
		if (val != null) {
			FontSize = Integer.parseInt(val);
		}
	}

	/**
	 * Copies the height and a copy of each cell; FontSize is not carried over.
	 */
	public Row createCopy(){
		Row newRow = new Row();
		newRow.Height = Height;
		for(Cell cell:cells){
			newRow.cells.add(cell.createCopy());
		}
		return newRow;
	}
}
