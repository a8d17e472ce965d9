package com.velbetra.mobile.printing.ReportRendering;

import java.util.List;

/**
 * ReportOutputBitmap casts pageData to Bitmap; ReportOutputText passes it to the writer unchanged.
 */
public interface IReportOutput {

	/**
	 * Saves the rendered page data.
	 * @throws OutOfMemoryError 
	 */
	public void savePage(Object pageData, int pageIndex) throws OutOfMemoryError;

	/**
	 * Returns handles to saved pages
	 * @return Page handles
	 */
	public List<PageHandle> getPageHandles();
}
