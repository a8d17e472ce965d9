/*
 * Implements IReportOutput for pages rendered as bitmaps, writing a scaled preview,
 * preview_<index>.png, and printer data, page_<index>.pcl, into outputPath. savePage casts the
 * page to a Bitmap and sets Scale from MaxPreviewDimension. storePrinterData then rotates
 * landscape pages to portrait, writes the preview and passes the same bitmap to the
 * IPrinterWriter. A PageHandle with both paths is kept for each page that saves without an
 * IOException, and getPageHandles returns these handles.
 */
package com.velbetra.mobile.printing.ReportRendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.velbetra.mobile.printing.BitmapMemoryHack;
import com.velbetra.mobile.printing.PrinterOutput.IPrinterWriter;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReportOutputBitmap implements IReportOutput {
	public android.graphics.Bitmap.CompressFormat CompressFormat = Bitmap.CompressFormat.PNG;
	/**
	 * JPEG compression quality (will be ignored if PNG format selected)
	 */
	public int Quality = 10;
	/**
	 * Scaling factor for preview drawing 
	 */
	public float Scale = 0.5f;
	public int MaxPreviewDimension = 12800;
	private String outputPath;
	private IPrinterWriter printerDataWriter;
	private Context context;
	ArrayList<PageHandle> pageHandles = new ArrayList<PageHandle>();

	public ReportOutputBitmap(String outputPath, IPrinterWriter printerDataWriter, Context context) {
		this.outputPath = outputPath;
		this.printerDataWriter = printerDataWriter;
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velbetra.mobile.printing.ReportRendering.IReportOutput#savePage(java.lang.Object, int)
	 */
	@Override
	public void savePage(Object pageData, int pageIndex) throws OutOfMemoryError {
		try {
			// pageData must be a Bitmap; any other type throws ClassCastException, which is not
			// caught here.
			Bitmap bmp = (Bitmap)pageData;
			int pageMaxDimension = Math.max(bmp.getWidth(), bmp.getHeight());
			// Only oversized pages shrink: a longer side of 16000 gives 12800/16000 = 0.8, and
			// 12800 or less gives 1.
			Scale = ((float)Math.min(MaxPreviewDimension, pageMaxDimension))/pageMaxDimension;
			PageHandle pageHandle = new PageHandle();
			pageHandle.pageIndex = pageIndex;
			storePrinterData(bmp, pageHandle);
			// Skipped when an IOException is thrown, so that page has no handle.
			pageHandles.add(pageHandle);

			System.gc();
			System.runFinalization();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velbetra.mobile.printing.ReportRendering.IReportOutput#getPageHandles()
	 */
	@Override
	public List<PageHandle> getPageHandles() {
		return pageHandles;
	}

	private void storePreviewBitmap(Bitmap paintBmp, PageHandle pageHandle)
			throws OutOfMemoryError, IOException {
		Log.d("MnPrint", "Start preview saving");
		Bitmap outBmp = paintBmp;
		if (Scale != 1)
		{
			outBmp = BitmapMemoryHack.bitmapFactory.createScaledBitmap(paintBmp, (int)(paintBmp.getWidth() * Scale), (int)(paintBmp.getHeight() * Scale), true);
		}
		BufferedOutputStream outStream = getPreviewOutputStream(pageHandle);
		// The finally releases a scaled copy and closes the stream even when compression throws.
		try {
			outBmp.compress(CompressFormat, Quality, outStream);
			outStream.flush();
		} finally {
			// Drop scaled bitmap
			if (outBmp != paintBmp)
			{
				if (BitmapMemoryHack.isNoHack(context))
					outBmp.recycle();
				else
					BitmapMemoryHack.bitmapFactory.free(outBmp);
				System.gc();
				System.runFinalization();
			}
			outStream.close();
		}
		Log.d("MnPrint", "Complete preview saving");
	}

	private void storePrinterData(Bitmap paintBmp, PageHandle pageHandle)
			throws OutOfMemoryError, IOException {
		Log.d("MnPrint", "Begin printer raw creating");
		BufferedOutputStream outStream = getPrinterDataOutputStream(pageHandle);
		try {
			// A landscape page is rotated 90 degrees, so 3000x2000 becomes 2000x3000 before both
			// outputs are written.
			if(paintBmp.getWidth() > paintBmp.getHeight()) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				if (BitmapMemoryHack.isNoHack(context))
					paintBmp = Bitmap.createBitmap(paintBmp, 0, 0, paintBmp.getWidth(), paintBmp.getHeight(), matrix, true);
				else
					paintBmp = BitmapMemoryHack.bitmapFactory.createBitmap(paintBmp, 0, 0, paintBmp.getWidth(),
							paintBmp.getHeight(), matrix, true);
				storePreviewBitmap(paintBmp, pageHandle);
			} else {
				storePreviewBitmap(paintBmp, pageHandle);
			}

			// Building printer data
			printerDataWriter.create(outStream, paintBmp);
			// Recycles the rotated copy if there is one, otherwise the bitmap passed to savePage.
			paintBmp.recycle();
			System.gc();
			System.runFinalization();
			outStream.flush();
		} finally {
			outStream.close();
		}
		Log.d("MnPrint", "Complete printer raw creating");
	}

	private BufferedOutputStream getPreviewOutputStream(PageHandle pageHandle)
			throws IOException {
		String previewPath = outputPath;
		if (!previewPath.endsWith("/"))
			previewPath = previewPath + "/";
		// The path is stored in the handle, and an earlier file with the same index is
		// overwritten.
		String fullPath = previewPath + "preview_" + pageHandle.pageIndex + ".png";
		pageHandle.previewPath = fullPath;
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(fullPath, false));
		return stream;
	}

	private BufferedOutputStream getPrinterDataOutputStream(PageHandle pageHandle)
			throws IOException {
		String path = outputPath;
		if (!path.endsWith("/"))
			path = path + "/";
		// The raw file is opened before the preview is written, so both files exist for a page
		// while it is processed.
		String fullPath = path + "page_" + pageHandle.pageIndex + ".pcl";
		pageHandle.rawPath = fullPath;
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(fullPath, false));
		return stream;
	}
}
