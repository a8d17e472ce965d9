package com.velbetra.mobile.printing.ReportRendering;

/**
 * The top-level handle used by IReportOutput. ReportOutput declares its own inner PageHandle
 * instead.
 */
public class PageHandle {
	public int pageIndex;
	/**
	 * Path to the preview image file.
	 */
	public String previewPath;
	/**
	 * Path to the generated printer data file.
	 */
	public String rawPath;	
}
