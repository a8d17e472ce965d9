/*
 * Holds the layout template for one grid cell: its type, the data column it maps to, its caption
 * (the mapping name by default) and a width. The width is either a percent, kept as a weight, or a
 * pixel count; each setter clears the other mode.
 */
package com.velbetra.agent.Controls.GridControls.Grid;

public class CellDescription {
	private int cellType;
	private String mappingName;
	private String caption;
	private int width;
	private float weight;
	private boolean isPercentWidth;

	public CellDescription(int cellType, String mappingName) {
		this.cellType = cellType;
		this.mappingName = mappingName;
		this.caption = mappingName;
		this.width = 0;
		// The default weight 1.0 reads back as 100 percent.
		this.weight = (float)1.0;
		this.isPercentWidth = true;
	}

	public void setPercentWidth(int width){
		this.width = 0;
		// E.g. setPercentWidth(25) stores weight 0.25, and getPercentWidth returns 25.
		this.weight = (float)width / (float)100.0;
		this.isPercentWidth = true;
	}

	public void setPixelWidth(int width){
		this.weight = 0;
		this.width = width;
		this.isPercentWidth = false;
	}

	public void setCaption(String caption){
		this.caption = caption;
	}
	
	public int getPercentWidth() {
		// Truncates, so a weight of 0.333 gives 33.
		return (int)(weight * 100);
	}
	
	public int getPixelWidth() {
		return width;
	}
	
	public int getType() {
		return cellType;
	}

	public String getMappingName() {
		return mappingName;
	}
	
	public String getCaption() {
		return caption;
	}

	public boolean isPercentWidth(){
		return this.isPercentWidth;
	}
}
