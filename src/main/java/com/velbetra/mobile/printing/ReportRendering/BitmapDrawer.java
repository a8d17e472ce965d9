/*
 * Renders report cells into one in-memory RGB_565 page bitmap. The constructor builds black stroke
 * paints and a text paint scaled to the resolution, then opens a white page through resetCanvas.
 * calculateCellHeight and drawCell both lay the text out with the same width, margin and
 * alignment, so a height measured first matches what is drawn later. startNewPage replaces the
 * bitmap with a new white page, so a caller must take getPageData's bitmap before moving on.
 */
package com.velbetra.mobile.printing.ReportRendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.velbetra.mobile.printing.BitmapMemoryHack;

import java.io.IOException;

public class BitmapDrawer implements IReportDrawer {
	private Canvas canvas;
	private Bitmap paintBmp;
	private int width;
	private int height;
	private int resolution;
	private Context context;
	/**
	 * Indexed by border width; slots 1 to 9 get a paint of that stroke width and slot 0 stays
	 * unset, so cell border values must be 1 to 9.
	 */
	private Paint[] linePaint;
	private final int margin;
	private final float fontScale;

	public BitmapDrawer(int width, int height, int resolution, Context context) {
		this.width = width;
		this.height = height;
		this.resolution = resolution;
		this.context = context;
		linePaint = new Paint[10];
		for (int w = 1; w < 10; w++) {
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setStrokeWidth(w);
			p.setStyle(Style.STROKE);
			linePaint[w] = p;
		}
		
		// Text sizes are given at 150 dpi; at 300 dpi the scale is 2.0 and the default size
		// becomes 25 * 2 = 50.
		fontScale = (float) (resolution / 150.0);
				
		textPaint = new TextPaint(); 
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(25 * fontScale);

		textPaint.setAntiAlias(false);
       
		resetCanvas();
		margin = 4;
	}

	/**
	 * Releases the previous page bitmap, recycling it or handing it back to BitmapMemoryHack, then
	 * creates a new one, so a bitmap returned earlier by getPageData can no longer be used.
	 */
	private void resetCanvas() {
		if(paintBmp != null)
		{
			if(BitmapMemoryHack.isNoHack(context))
				paintBmp.recycle();
			else
				BitmapMemoryHack.bitmapFactory.free(paintBmp);
			System.gc();
			System.runFinalization();
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			paintBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		else
			paintBmp = BitmapMemoryHack.bitmapFactory.createBitmap(width, height, Bitmap.Config.RGB_565);
		
		// The page is filled with white so that black lines and text print on a blank background.
		canvas = new Canvas(paintBmp);
		// clear canvas
		canvas.drawRGB(255, 255, 255);
	}

	private TextPaint textPaint;

	@Override
	public int calculateCellHeight(Cell cell) {
		textPaint.setTextSize(cell.FontSize * fontScale);
		StaticLayout sl = new StaticLayout(cell.getText(), textPaint, cell
				.cellRect.width()
				- margin * 2, getAlignByCell(cell),1,0,false);
		return sl.getHeight() + margin * 2;
	}

	@Override
	public void startNewPage() throws IOException {
		resetCanvas();
	}

	@Override
	public void drawCell(Cell cell) {
		textPaint.setTextSize(cell.FontSize * fontScale);

		StaticLayout sl = new StaticLayout(cell.getText(), textPaint, cell
				.cellRect.width()
				- margin * 2, getAlignByCell(cell),1,0,false);
		Rect rect = cell.cellRect;

		// draw borders
		if (cell.BorderTop > 0) {
			canvas.drawLine(rect.left, rect.top, rect.right, rect.top,
					linePaint[cell.BorderTop]);
		}
		if (cell.BorderLeft > 0) {
			canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom,
					linePaint[cell.BorderLeft]);
		}
		if (cell.BorderRight > 0) {
			canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom,
					linePaint[cell.BorderRight]);
		}
		if (cell.BorderBottom > 0) {
			canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom,
					linePaint[cell.BorderBottom]);
		}

		// draw text
		canvas.save();
		// Middle centres the layout in the full cell height: a 60-pixel cell with a 30-pixel
		// layout is shifted down by 15, with no margin applied.
		if (cell.VAlign == cell.V_ALIGN_MIDDLE) {
			canvas.translate(rect.left + margin, rect.top
					+ (rect.height() - sl.getHeight()) / 2);
		}
		else if (cell.VAlign == cell.V_ALIGN_BOTTOM) {
			// Bottom places the layout one margin above the bottom edge.
			canvas.translate(rect.left + margin, rect.top + rect.height()- sl.getHeight() - margin);
		}
		else {
			canvas.translate(rect.left + margin, rect.top + margin);
		}
		sl.draw(canvas);
		canvas.restore();
	}

	/**
	 * Maps the cell's horizontal alignment to a layout alignment, with right mapped to
	 * ALIGN_OPPOSITE; any unknown value falls back to left alignment.
	 */
	private Alignment getAlignByCell(Cell cell) {
		if (cell.HAlign == cell.ALIGN_CENTER) {
			return Alignment.ALIGN_CENTER;
		} else if (cell.HAlign == cell.ALIGN_LEFT) {
			return Alignment.ALIGN_NORMAL;
		} else if (cell.HAlign == cell.ALIGN_RIGHT) {
			return Alignment.ALIGN_OPPOSITE;
		}
		return Alignment.ALIGN_NORMAL;
	}

	@Override
	public Object getPageData() {
		return paintBmp;
	}
}
