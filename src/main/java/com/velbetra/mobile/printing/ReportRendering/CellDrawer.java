/*
 * Renders report cells into a fixed-size character grid for text output, with a parallel attribute
 * grid that marks underline spans. Callers size cells with calculateCellHeight, draw them with
 * drawCell and collect the page with getPageData, while startNewPage replaces both grids. In
 * drawCell, text is wrapped, aligned and written first, then borders and corners overwrite the
 * cell edges. Underlines and upper lines are stored as a start marker and an end marker in the
 * attribute grid. setUpperlined merges a new span with spans already on the row, and
 * postUnderlineUpdate joins or extends spans before the page is handed out.
 */
package com.velbetra.mobile.printing.ReportRendering;

import android.graphics.Rect;

import com.velbetra.mobile.printing.Helpers.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CellDrawer implements IReportDrawer {
	
	private int pageWidth;
	private int pageHeight;
	/**
	 * Text grid indexed [row][column]; a zero char means an empty position.
	 */
	private char[][] page;
	/**
	 * Same shape as page; holds the '#' start and '$' end markers of underline spans, which
	 * postUnderlineUpdate later adjusts.
	 */
	private char[][] charAttr;
	/**
	 * Set when an upper line is placed on row 0; postUnderlineUpdate then clears vertical border
	 * characters from that row.
	 */
	private boolean isUnderlinedFirstString = false;
	/**
	 * Marks an upper line for the rectangle as an underline span on the row above its top, merging
	 * it with an existing span it overlaps. For example, with an existing span 5..9, a cell with
	 * left 3 and right 8 hits the left-overlap case: '#' is written at 3 and the old start at 5 is
	 * cleared, giving span 3..9. A rectangle inside a span changes nothing, and one overlapping no
	 * span adds a new span.
	 */
	private void setUpperlined(Rect rectangle)
	{
		if (rectangle == null || rectangle.top < 0 || rectangle.top >= pageHeight)
			return;
		Rect myRect = new Rect();
		myRect.left = rectangle.left;
		myRect.right = rectangle.right;
		myRect.bottom = rectangle.bottom;
		// Row 0 has no row above it, so the span goes on row 0 itself and the flag records this.
		if (rectangle.top == 0) {
			myRect.top = rectangle.top + 1;
			isUnderlinedFirstString = true;
		} else {
			myRect.top = rectangle.top;
		}
		// Collect start ('#') / end ('$') markers of existing underline intervals in the row above
		ArrayList<Integer> inxArray = new ArrayList<Integer>();
		// Starts are taken only at an even count and ends only at an odd count, so the list
		// alternates start, end and each pair j, j+1 is one span.
		for (int i = 0; i < pageWidth; i++) {
			if (charAttr[myRect.top - 1][i] == (char) (35) && inxArray.size() % 2 == 0)
				inxArray.add(i);
			if (charAttr[myRect.top - 1][i] == (char) (36) && inxArray.size() % 2 == 1)
				inxArray.add(i);
		}
		if (inxArray.size() == 0) {
			setAttr(myRect.top - 1, myRect.left, (char) (35));
			setAttr(myRect.top - 1, myRect.right - 1, (char) (36));
		} else {
			for (int j = 0; j + 1 < inxArray.size(); j += 2) {
				if (myRect.left >= inxArray.get(j) && myRect.right - 1 <= inxArray.get(j + 1))
					return;
				// The new span covers the old one, so the new markers are written and the old ones
				// erased.
				if (myRect.left < inxArray.get(j) && myRect.right - 1 > inxArray.get(j + 1)) {
					setAttr(myRect.top - 1, myRect.left, (char) (35));
					setAttr(myRect.top - 1, myRect.right - 1, (char) (36));
					setAttr(myRect.top - 1, inxArray.get(j), (char) (0));
					setAttr(myRect.top - 1, inxArray.get(j + 1), (char) (0));
					return;
				}
				if (myRect.left < inxArray.get(j) && myRect.right - 1 <= inxArray.get(j + 1)
						&& myRect.right - 1 >= inxArray.get(j)) {
					setAttr(myRect.top - 1, myRect.left, (char) (35));
					setAttr(myRect.top - 1, inxArray.get(j), (char) (0));
					return;
				}
				if (myRect.left >= inxArray.get(j) && myRect.left <= inxArray.get(j + 1)
						&& myRect.right - 1 > inxArray.get(j + 1)) {
					setAttr(myRect.top - 1, myRect.right - 1, (char) (36));
					setAttr(myRect.top - 1, inxArray.get(j + 1), (char) (0));
					return;
				}
			}
			// No span overlapped, so the new one is added alongside the others.
			setAttr(myRect.top - 1, myRect.left, (char) (35));
			setAttr(myRect.top - 1, myRect.right - 1, (char) (36));
		}
	}
    
	/**
	 * Writes outside the grid are silently dropped, so cells clipped by the page edge do not
	 * throw.
	 */
	private void set(int h, int w, char v)
	{
		if (h < pageHeight && w < pageWidth && h >= 0 && w >= 0)
			this.page[h][w] = v;
	}
    
	private void setAttr(int h, int w, char v)
	{
		if (h < pageHeight && w < pageWidth && h >= 0 && w >= 0)
			this.charAttr[h][w] = v;
	}
    
	/**
	 * Returns 0 outside the grid, the same value as an empty position.
	 */
	private char get(int h, int w)
	{
		if (h < pageHeight && w < pageWidth && h >= 0 && w >= 0)
			return this.page[h][w];
		else
			return 0;
	}
    
	public CellDrawer(int pageWidth, int pageHeight)
	{
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.page = new char[pageHeight][pageWidth];
		this.charAttr = new char[pageHeight][pageWidth];
	}
    
	@Override
	public void startNewPage() {
		this.page = new char[pageHeight][pageWidth];
		this.charAttr = new char[pageHeight][pageWidth];
		isUnderlinedFirstString = false;
	}
    
	/* (non-Javadoc)
	 * @see com.velbetra.mobile.printing.ReportRendering.IReportDrawer#calculateCellHeight(com.velbetra.mobile.printing.ReportRendering.Cell)
	 */
	@Override
	public int calculateCellHeight(Cell cell)
	{
		int height = cell.BorderTop + cell.BorderBottom;
		// An upperlined cell at the top of the page needs one extra row for the upper line
		if (cell.Upperlined && cell.cellRect.top == 0) {
			height++;
		}
		int width = cell.cellRect.width() - cell.BorderLeft - cell.BorderRight;
		// Wraps with the same width and separator as drawCell, so the computed height matches the
		// rows drawn.
		String txt = StringUtils.wrap(cell.getText(), width, "\r", true);
		String txt1 = txt.replace("\r", "");
		int numberOfCarriageReturns = txt.length() - txt1.length();
		
		// Wrapped lines are the carriage-return count plus one, so there is at least one text row.
		// For example, text wrapped to 3 lines with top and bottom borders of 1 gives 2 + 1 + 2 =
		// 5.
		return numberOfCarriageReturns + 1 + height;
	}
	
	/* (non-Javadoc)
	 * @see com.velbetra.mobile.printing.ReportRendering.IReportDrawer#drawCell(com.velbetra.mobile.printing.ReportRendering.Cell)
	 */
	@Override
	public void drawCell(Cell cell) {
		int alignHor = 0;
		int alignVert = 0;
		Rect rFont = new Rect();
		// Inner text area: the cell rectangle minus its borders.
		rFont.left = cell.cellRect.left + cell.BorderLeft;
		// An upperlined cell at the top of the page starts its text one row lower,
		// leaving the first row for the upper line
		if (cell.Upperlined && cell.cellRect.top == 0) 
			rFont.top = cell.cellRect.top + cell.BorderTop + 1;
		else
			rFont.top = cell.cellRect.top + cell.BorderTop;
		rFont.right = cell.cellRect.right - cell.BorderRight;
		rFont.bottom = cell.cellRect.bottom - cell.BorderBottom;
        
		String txt = StringUtils.wrap(cell.getText(), rFont.width(), "\r", true);
		int i = 0;
		List<String> arr = StringUtils.separateByLines(txt);
		for (String tmp : arr) {
			alignHor = 0;
			alignVert = 0;
			// 2 = right-aligned
			if (cell.HAlign == 2)
				alignHor = rFont.width() - tmp.length();
			// 1 = centered
			if (cell.HAlign == 1)
				alignHor = (rFont.width() - tmp.length()) / 2;
			// 2 = bottom-aligned
			if (cell.VAlign == 2)
				alignVert = rFont.height() - arr.size();
			for (int j = 0; j < tmp.length(); j++)
			{
				this.set(rFont.top + alignVert + i, rFont.left + alignHor + j, tmp.charAt(j));
			}
			i++;
		}
		// Draw upper line if no top border is drawn
		if (cell.Upperlined && cell.BorderTop == 0) {
			setUpperlined(cell.cellRect);
		}
		// Borders come after the text so they overwrite text at the cell edges; the top border
		// skips the first and last columns, which the corner step fills.
		if (cell.BorderTop > 0)
			for (int j = 1; j < cell.cellRect.width() - 1; j++)
				this.set(cell.cellRect.top, cell.cellRect.left + j, '\u2500');
		if (cell.BorderLeft > 0)
			for (int j = 0; j < cell.cellRect.height(); j++)
				this.set(cell.cellRect.top + j, cell.cellRect.left, '\u2502');
		if (cell.BorderBottom > 0)
			for (int j = 0; j < cell.cellRect.width(); j++)
				this.set(cell.cellRect.bottom - 1, cell.cellRect.left + j, '\u2500');
		if (cell.BorderRight > 0)
			for (int j = 0; j < cell.cellRect.height(); j++)
				this.set(cell.cellRect.top + j, cell.cellRect.right - 1, '\u2502');
		// Without a bottom border, an underline is recorded as a span across the cell's bottom
		// row.
		if (cell.Underlined && cell.BorderBottom == 0)
		{
			setAttr(cell.cellRect.bottom - 1, cell.cellRect.left, (char) (35));
			setAttr(cell.cellRect.bottom - 1, cell.cellRect.right - 1, (char) (36));
		}
		// Corners of the border
		if (cell.BorderTop > 0 && cell.BorderLeft > 0)
			this.set(cell.cellRect.top, cell.cellRect.left, (char) (42));
		if (cell.BorderTop > 0 && cell.BorderRight > 0)
			this.set(cell.cellRect.top, cell.cellRect.right - 1, (char) (42));
		if (cell.BorderBottom > 0 && cell.BorderLeft > 0)
			this.set(cell.cellRect.bottom - 1, cell.cellRect.left, (char) (42));
		if (cell.BorderBottom > 0 && cell.BorderRight > 0)
			this.set(cell.cellRect.bottom - 1, cell.cellRect.right - 1, (char) (42));
	}
	
	
	/* (non-Javadoc)
	 * @see com.velbetra.mobile.printing.ReportRendering.IReportDrawer#getPageData()
	 */
	@Override
	public Object getPageData() {
		// The handle receives these same arrays, not copies, so drawing again before startNewPage
		// would change the returned page.
		postUnderlineUpdate();
		return new TextPageHandle(this.page, this.charAttr, this.pageWidth, this.pageHeight);
	}
	
	/**
	 * Clears vertical border characters from row 0 when an upper line occupies it, then walks each
	 * row from column 1, comparing each column with its neighbours. An end marker before an empty
	 * last column moves into it. An end, one empty column and a start are all erased so the spans
	 * join. An end before an empty column that is next to a vertical line moves into that column.
	 * An end directly followed by a start is erased with it.
	 */
	private void postUnderlineUpdate() {
		if (isUnderlinedFirstString && get(0, 0) == '\u2502')
			set(0, 0, (char) 0);
		for (int i = 0; i < this.pageHeight; i++)
			for (int j = 1; j < this.pageWidth; j++) {
				if (i == 0 && isUnderlinedFirstString && this.page[i][j] == '\u2502')
					this.page[i][j] = 0;
				if (j == this.pageWidth - 1 && this.charAttr[i][j] == 0 && this.charAttr[i][j - 1] == (char) (36)) {
					this.charAttr[i][j] = (char) (36);
					this.charAttr[i][j - 1] = 0;
				} else {
					if (this.charAttr[i][j] == 0 && this.charAttr[i][j - 1] == (char) (36) &&
							this.charAttr[i][j + 1] == (char) (35)) {
						// Example: '$' at 4, column 5 empty, '#' at 6; both markers are cleared,
						// leaving one span.
						this.charAttr[i][j - 1] = 0;
						this.charAttr[i][j + 1] = 0;
					} else {
						if (this.charAttr[i][j] == 0 && this.charAttr[i][j - 1] == (char) (36) &&
								(this.charAttr[i][j + 1] == '\u2502' || this.page[i][j + 1] == '\u2502'))
						{
							// Example: '$' at 4, column 5 empty, vertical line at 6; '$' moves to
							// 5, so the underline reaches the border.
							this.charAttr[i][j] = (char) (36);
							this.charAttr[i][j - 1] = 0;
						}
						else {
							if (j != this.pageWidth - 1 && this.charAttr[i][j] == (char) (36) && this.charAttr[i][j + 1] == (char) (35)) {
								this.charAttr[i][j] = 0;
								this.charAttr[i][j + 1] = 0;
							}
						}
					}
				}
			}
	}
	
	/**
	 * Result of getPageData: the character and attribute grids with their width and height.
	 */
	public class TextPageHandle {
		public char[][] page;
		public char[][] attr;
		public int width;
		public int height;
		public boolean isUnderlinedFirstString = false;
        
		public TextPageHandle(char[][] page, char[][] attr, int w, int h)
		{
			this.width = w;
			this.height = h;
			this.page = page;
			this.attr = attr;
		}
        
		public TextPageHandle(char[][] page, char[][] attr, int w, int h, boolean first)
		{
			this (page, attr, w, h);
			this.isUnderlinedFirstString = first;
		}
	}
}
