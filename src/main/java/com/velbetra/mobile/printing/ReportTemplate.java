/*
 * Holds a report's page width, height, resolution and table list, defaulting to 1200 by 1700 at
 * 150, which the string setters overwrite only for non-null input.
 */
package com.velbetra.mobile.printing;

import com.velbetra.mobile.printing.ReportRendering.Table;

import java.util.ArrayList;
import java.util.List;

public class ReportTemplate {

	public List<Table> tableSet;
	public int Width;
	public int Height;
	public int Resolution;

	public ReportTemplate () {
		tableSet = new ArrayList<>();
		Width = 1200;
		Height = 1700;
		Resolution = 150;
	}

	/**
	 * Builds a new list of the tables whose TableType matches, in tableSet order; it is empty when
	 * none match.
	 */
	public List<Table> getTableByType(int TableType)
	{
		List<Table> output = new ArrayList<>();

		for (Table t:  tableSet)
			if (t.TableType==TableType) 
				output.add(t);

		return output;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text, leaving the previous
	 * width in place.
	 */
	public void setWidth(String Width) {
		if (Width != null)
			this.Width = Integer.parseInt(Width);
	}

	public void setHeight(String Height) {
		if (Height != null)
			this.Height = Integer.parseInt(Height);
	}

	public void setResolution(String Resolution) {
		if (Resolution != null)
			this.Resolution = Integer.parseInt(Resolution);
	}
}
