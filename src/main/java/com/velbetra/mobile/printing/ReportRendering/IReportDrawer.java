package com.velbetra.mobile.printing.ReportRendering;

import java.io.IOException;

/**
 * The type returned by getPageData depends on the implementation; CellDrawer returns a
 * TextPageHandle holding its grids.
 */
public interface IReportDrawer {

	/**
	 * Callback that is called for each new page creation
	 */
	public abstract void startNewPage() throws IOException;

	/**
	 * Calculates height of cell in characters
	 * @param cell Cell to render
	 * @return Heigh of cell in characters
	 */
	public abstract int calculateCellHeight(Cell cell);

	/**
	 * Draws specified cell content on page
	 * @param cell Cell to draw
	 */
	public abstract void drawCell(Cell cell);

	/**
	 * Returns rendered content of current page
	 * @return Page data
	 */
	public abstract Object getPageData();

}
