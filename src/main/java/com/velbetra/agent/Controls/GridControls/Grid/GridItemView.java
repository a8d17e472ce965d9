/*
 * Table of one grid entry: it holds the TableRows and keeps a map from view key to LabelCell so
 * GridItem can find and refill the cells later.
 */
package com.velbetra.agent.Controls.GridControls.Grid;

import Common.CmnUtil;

import android.content.Context;
import android.graphics.Color;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Hashtable;

public class GridItemView extends TableLayout {

	protected Hashtable<String, LabelCell> itemCells = new Hashtable<String, LabelCell>();

	public GridItemView(Context context) {
		super(context);
		// Cell margins leave gaps where this grey shows through.
		setBackgroundColor(Color.argb(255, 120, 120, 120)); // Grid line color showing between cell margins
	}
	
	public void addRow(TableRow row) {

		if(row != null) {
				this.addView(row);
		}
	}

	public void addCell(TableRow row, LabelCell cell, String viewKey) {

		// A cell with an empty mapping name is neither mapped nor shown; a repeated key replaces
		// the map entry, but the view is still added.
		if(row != null && cell != null && !CmnUtil.IsNullOrEmpty(cell.getMappingName())) {
			itemCells.put(viewKey, cell);
			row.addView(cell.getView());
		}
	}
	
	public LabelCell getGridCell(String cellViewKey) {
		// An empty key gives null without a lookup.
		return CmnUtil.IsNullOrEmpty(cellViewKey) ? null : itemCells.get(cellViewKey);
	}
	
	public Hashtable<String, LabelCell> getCells() {
		// The live map is returned, so callers see and change this view's own entries.
		return itemCells;
	}
}
