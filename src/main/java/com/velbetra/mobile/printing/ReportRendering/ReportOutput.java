/*
 * Saves each rendered page bitmap as two files in outputPath: a preview image named
 * preview_<index>.png and printer data named page_<index>.pcl, which the PclWriter writes.
 * savePage computes the preview scale. storePrinterData then rotates a landscape bitmap to
 * portrait, has storePreviewBitmap write the preview and streams the same bitmap to the writer.
 * Each saved page adds a PageHandle with its index and both paths to the list that getPageHandles
 * returns. An IOException is printed and that page gets no handle, while an OutOfMemoryError
 * reaches the caller.
 */
package com.velbetra.mobile.printing.ReportRendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.velbetra.mobile.printing.BitmapMemoryHack;
import com.velbetra.mobile.printing.PrinterOutput.PclWriter;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReportOutput {
	public android.graphics.Bitmap.CompressFormat CompressFormat = Bitmap.CompressFormat.PNG;
	/**
	 * JPEG compression quality (will be ignored if PNG format selected)
	 */
	public int Quality = 10;
	/**
	 * Scaling factor for preview drawing 
	 */
	public float Scale = 0.5f;
	/**
	 * Upper bound in pixels for the longer side of a preview; savePage derives Scale from it.
	 */
	public int MaxPreviewDimension = 12800;
	private String outputPath;
	private PclWriter printerDataWriter;
	private Context context;	
	/**
	 * Handles in save order; getPageHandles returns this list itself, not a copy.
	 */
	ArrayList<PageHandle> pageHandles = new ArrayList<ReportOutput.PageHandle>();

	public ReportOutput(String outputPath, PclWriter printerDataWriter, Context context) {
		this.outputPath = outputPath;
		this.printerDataWriter = printerDataWriter;
		this.context = context;
	}
	
	/**
	 * Saves the rendered page bitmap as preview and printer data.
	 * @throws OutOfMemoryError 
	 */
	public void savePage(Bitmap pageBitmap, int pageIndex) throws OutOfMemoryError {
		try {
			int pageMaxDimension = Math.max(pageBitmap.getWidth(), pageBitmap.getHeight());
			// Scale shrinks only pages whose longer side exceeds the limit: a 25600-pixel side
			// gives 12800/25600 = 0.5, while any side up to 12800 gives 1 and no scaling. Every
			// call overwrites the field's initial value.
			Scale = ((float)Math.min(MaxPreviewDimension, pageMaxDimension))/pageMaxDimension;
			PageHandle pageHandle = new PageHandle();
			pageHandle.pageIndex = pageIndex;
			storePrinterData(pageBitmap, pageHandle);
			// Reached only after both files are written; an IOException skips it.
			pageHandles.add(pageHandle);
			
			System.gc();
			System.runFinalization();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns handles to saved pages
	 * @return Page handles
	 */
	public List<PageHandle> getPageHandles() {
		return pageHandles;
	}

	private void storePreviewBitmap(Bitmap paintBmp, PageHandle pageHandle)
			throws OutOfMemoryError, IOException {
		Log.d("MnPrint", "Start preview saving");
		Bitmap outBmp = paintBmp; 
		// A Scale of exactly 1 writes the page bitmap itself.
		if (Scale != 1)
		{
			outBmp = BitmapMemoryHack.bitmapFactory.createScaledBitmap(paintBmp, (int)(paintBmp.getWidth() * Scale), (int)(paintBmp.getHeight() * Scale), true);
		}
		BufferedOutputStream outStream = getPreviewOutputStream(pageHandle);
		outBmp.compress(CompressFormat, Quality, outStream);
		outStream.flush();
		outStream.close();
		// Drop scaled bitmap
		if (outBmp != paintBmp)
		{
			// Only a scaled copy is released here, because the page bitmap is still needed for the
			// printer data.
			if (BitmapMemoryHack.isNoHack(context))
				outBmp.recycle();
			else
				BitmapMemoryHack.bitmapFactory.free(outBmp);
			System.gc();
			System.runFinalization();
		}
		Log.d("MnPrint", "Complete preview saving");
	}

	private void storePrinterData(Bitmap paintBmp, PageHandle pageHandle)
			throws OutOfMemoryError, IOException {
		Log.d("MnPrint", "Begin printer raw creating");
		BufferedOutputStream outStream = getPrinterDataOutputStream(pageHandle);
		try {
		
		// Wider than tall: rotate 90 degrees so the preview and printer data are both portrait,
		// e.g. 3000x2000 becomes 2000x3000.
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
		// Recycles the rotated copy if rotation happened, otherwise the bitmap given to savePage,
		// which cannot be drawn after this.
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
		// Records the path in the handle and truncates any earlier file with the same page index.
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
		String fullPath = path + "page_" + pageHandle.pageIndex + ".pcl";
		pageHandle.rawPath = fullPath;
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(fullPath, false));
		return stream;
	}

	/**
	 * Stores handle for saved page
	 *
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

}
