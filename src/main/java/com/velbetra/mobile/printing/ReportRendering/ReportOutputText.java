/*
 * Writes each page as a text file named page_<index>.txt in outputPath by passing the page object
 * unchanged to the IPrinterWriter. A PageHandle is recorded per page with only rawPath set,
 * because no preview is produced.
 */
package com.velbetra.mobile.printing.ReportRendering;

import android.util.Log;

import com.velbetra.mobile.printing.PrinterOutput.IPrinterWriter;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReportOutputText implements IReportOutput {
	private final String outputPath;
	private final IPrinterWriter printerDataWriter;
	ArrayList<PageHandle> pageHandles = new ArrayList<PageHandle>();
	
	public ReportOutputText(String outputPath, IPrinterWriter printerDataWriter) {
		this.outputPath = outputPath;
		this.printerDataWriter = printerDataWriter;
	}
	
	/* (non-Javadoc)
	 * @see com.velbetra.mobile.printing.ReportRendering.IReportOutput#savePage(java.lang.Object, int)
	 */
	@Override
	public void savePage(Object pageData, int pageIndex) throws OutOfMemoryError {
		try {
			PageHandle pageHandle = new PageHandle();
			pageHandle.pageIndex = pageIndex;
			storePrinterData(pageData, pageHandle);
			// Added only when writing succeeded; an IOException is printed and the page gets no
			// handle.
			pageHandles.add(pageHandle);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void storePrinterData(Object pageData, PageHandle pageHandle)
			throws OutOfMemoryError, IOException {
		Log.d("MnPrint", "Begin printer raw creating");
		BufferedOutputStream outStream = getPrinterDataOutputStream(pageHandle);
		
		// The finally closes the file even when the writer throws.
		try {
			// Building printer data
			printerDataWriter.create(outStream, pageData);
			outStream.flush();
		} finally {
			outStream.close();
		}
		Log.d("MnPrint", "Complete printer raw creating");
	}
	
	private BufferedOutputStream getPrinterDataOutputStream(PageHandle pageHandle)
			throws IOException {
		String path = outputPath;
		if (!path.endsWith("/"))
			path = path + "/";
		// A missing trailing slash is added first, so both "out" and "out/" give "out/page_3.txt"
		// for page 3.
		String fullPath = path + "page_" + pageHandle.pageIndex +".txt";
		pageHandle.rawPath = fullPath;
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(fullPath, false));
		return stream;
	}
	
	/* (non-Javadoc)
	 * @see com.velbetra.mobile.printing.ReportRendering.IReportOutput#getPageHandles()
	 */
	@Override
	public List<PageHandle> getPageHandles() {
		return pageHandles;
	}

}
