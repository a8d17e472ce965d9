/*
 * Lays out a report template onto pages and hands each finished page to an output. render first
 * measures the fixed zones in measure mode, then draws them in draw mode: header, page header,
 * data rows, page totals, document totals and footer. Every table goes through the same steps:
 * fill cells from the data provider, place them in cellMatrix, set their left and right edges, set
 * the row height and advance currentTop, then draw. Data rows are paginated. When a row no longer
 * fits above the page totals, the page is closed with its totals and saved, and a new page starts
 * with the page header.
 */
package com.velbetra.mobile.printing.ReportRendering;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.velbetra.mobile.printing.BitmapMemoryHack;
import com.velbetra.mobile.printing.DataProvider;
import com.velbetra.mobile.printing.DummyDataSource;
import com.velbetra.mobile.printing.Helpers.ProgressDialogMultiThreadsController;
import com.velbetra.mobile.printing.PrinterOutput.EpsonFxWriter;
import com.velbetra.mobile.printing.PrinterOutput.IPrinterWriter;
import com.velbetra.mobile.printing.ReportTemplate;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Set;

public class ReportRenderer {

	private final ReportTemplate reportTemplate;
	private DataProvider dataProvider;
	private final IReportDrawer cellDrawer;
	private IReportOutput reportOutput;
	private Context context;
	/**
	 * Multiplier for template lengths; the width and height code multiplies by it and then divides
	 * by 10.
	 */
	private final float pixPerMm;

	private int pageHeaderHeight;
	private int headerHeight;
	private int footerHeight;
	private int pageTotalsHeight;
	private int documentTotalsHeight;
	private int firstPageRow;
	private int pageIndex;

	/**
	 * Vertical pixel position where the next row starts on the current page; the row height
	 * calculation advances it.
	 */
	private int currentTop = 0;
	/**
	 * Index of the data-provider row read when filling cells; static tables reset it to 0.
	 */
	private int dataSourceRow;
	/**
	 * Row index into cellMatrix; for data rows it keeps growing across data rows until a new page
	 * resets it.
	 */
	private int currentRowIndex;
	
	private int renderMode;
	private final int RENDER_MODE_MEASURE = 0;
	private final int RENDER_MODE_DRAW = 1;

	/**
	 * Replaced by the template height in the constructor.
	 */
	private int pageHeight = 1000;
	/**
	 * Set once a row reaches the space kept for page totals, document totals and footer; it is
	 * acted on only at the last data row.
	 */
	private boolean triggerNewPage;
	private final String LOG_TAG_RENDER = "MnPrinting_RENDERING";

	/**
	 * Grid of matrix rows by template columns; each slot holds the cell that covers it, or null.
	 */
	Cell[][] cellMatrix;

	private ProgressDialogMultiThreadsController _progressDialogController;

	private Table currentTable;


	public ReportRenderer(final ReportTemplate reportTemplate,
			DataProvider dataProvider, IReportDrawer cellDrawer,
			IReportOutput reportOutput, Context context) {
		_progressDialogController = null;
		this.reportTemplate = reportTemplate;
		this.dataProvider = dataProvider;
		this.cellDrawer = cellDrawer;
		this.reportOutput = reportOutput;
		this.context = context;
		final int pixPerInch = reportTemplate.Resolution * 100;
		// Integer division happens before the float store: Resolution 203 gives pixPerInch 20300
		// and pixPerMm 79.
		pixPerMm = pixPerInch / 254;
		pageHeight = reportTemplate.Height;
	}

	private void updateDataProviderPosition(){
		dataProvider.setPagePosition(firstPageRow, dataSourceRow);
	}
	
	private void updateDataProviderCountPages(){
		dataProvider.setCountPages(pageIndex);
	}
	
	public void render(ProgressDialogMultiThreadsController progressDialogController) throws OutOfMemoryError, IOException {
		_progressDialogController = progressDialogController;

		
		renderMode = RENDER_MODE_MEASURE;
		Log.d(LOG_TAG_RENDER, "Measuring report zones");
		
		// Zones are measured in measure mode, so cells are filled and sized but not drawn. Data
		// rows are not measured here because their space is decided row by row.
		headerHeight = calcHeight(Table.TABLE_TYPE_HEADER);
		pageHeaderHeight = calcHeight(Table.TABLE_TYPE_PAGE_HEADER);
		pageTotalsHeight = calcHeight(Table.TABLE_TYPE_PAGE_TOTALS);
		documentTotalsHeight = calcHeight(Table.TABLE_TYPE_DOCUMENT_TOTALS);
		footerHeight = calcHeight(Table.TABLE_TYPE_FOOTER);
		Log.d(LOG_TAG_RENDER, "headerHeight: " + headerHeight);
		Log.d(LOG_TAG_RENDER, "pageHeaderHeight: " + pageHeaderHeight);
		Log.d(LOG_TAG_RENDER, "pageTotalsHeight: " + pageTotalsHeight);
		Log.d(LOG_TAG_RENDER, "documentTotalsHeight: " + documentTotalsHeight);
		Log.d(LOG_TAG_RENDER, "footerHeight: " + footerHeight);
		
		
		renderMode = RENDER_MODE_DRAW;
		Log.d(LOG_TAG_RENDER, "Start report drawing");
		
		Log.d(LOG_TAG_RENDER, "Drawing TABLE_TYPE_HEADER");
		processStaticTable(reportTemplate.getTableByType(Table.TABLE_TYPE_HEADER));
		if (_progressDialogController != null)
			_progressDialogController.setProgress(10);
		
		Log.d(LOG_TAG_RENDER, "Drawing TABLE_TYPE_PAGE_HEADER");
		processStaticTable(reportTemplate.getTableByType(Table.TABLE_TYPE_PAGE_HEADER));
		if (_progressDialogController != null)
			_progressDialogController.setProgress(20);
		
		Log.d(LOG_TAG_RENDER, "Drawing TABLE_TYPE_PAGE_ROWS");
		processTableRows(reportTemplate.getTableByType(Table.TABLE_TYPE_PAGE_ROWS));
		if (_progressDialogController != null)
			_progressDialogController.setProgress(60);
		// After the row loop dataSourceRow equals the row count, so the provider sees the last
		// page span from firstPageRow to the end before page totals are filled.
		updateDataProviderPosition();
		
		Log.d(LOG_TAG_RENDER, "Drawing TABLE_TYPE_PAGE_TOTALS");
		processStaticTable(reportTemplate.getTableByType(Table.TABLE_TYPE_PAGE_TOTALS));
		if (_progressDialogController != null)
			_progressDialogController.setProgress(70);
		
		Log.d(LOG_TAG_RENDER, "Drawing TABLE_TYPE_DOCUMENT_TOTALS");
		processStaticTable(reportTemplate.getTableByType(Table.TABLE_TYPE_DOCUMENT_TOTALS));
		if (_progressDialogController != null)
			_progressDialogController.setProgress(80);
		
		Log.d(LOG_TAG_RENDER, "Drawing TABLE_TYPE_FOOTER");
		processStaticTable(reportTemplate.getTableByType(Table.TABLE_TYPE_FOOTER));
		if (_progressDialogController != null)
			_progressDialogController.setProgress(90);
		
		Log.d(LOG_TAG_RENDER, "Saving data");
		// The last page is saved here; earlier pages are saved by startNewPage.
		reportOutput.savePage(cellDrawer.getPageData(), pageIndex);
		if (_progressDialogController != null)
			_progressDialogController.setProgress(100);
		if (!BitmapMemoryHack.isNoHack(context))
			BitmapMemoryHack.bitmapFactory.freeAll();
	}

	
	/**
	 * Sums the heights of all tables of one type by running each from top 0 and reading how far
	 * currentTop moved. Resetting currentTop afterwards means drawing later starts at the top of
	 * the page.
	 */
	private int calcHeight(int tableType) {
		int result = 0;
		final List<Table> tableSet = reportTemplate.getTableByType(tableType);
		for (Table table : tableSet) {
			currentTop = 0;
			processStaticTable(table);
			result += currentTop;
			currentTop = 0;
		}
		return result;
	}

	private void processStaticTable(List<Table> tableSet) {
		for (Table table : tableSet) {
			processStaticTable(table);
		}
	}

	/**
	 * Static tables always read data row 0 and get a matrix with one row per template row.
	 */
	private void processStaticTable(Table table) {
		currentRowIndex = 0;
		dataSourceRow = 0;
		currentTable = table;
		cellMatrix = new Cell[table.rowSet.size() * 1][table.columnSet.size()];
		for (Row row : table.rowSet) {
			processRow(row);
			currentRowIndex++;
		}
	}

	private void processTableRows(List<Table> tableSet) throws OutOfMemoryError, IOException {
		for (Table table : tableSet) {
			processTableRows(table);
		}
	}

	/**
	 * Lays out a page-rows table once per data row, copying the template rows each time so the
	 * template keeps its own cells.
	 */
	private void processTableRows(Table table) throws OutOfMemoryError, IOException {
		currentRowIndex = 0;
		dataSourceRow = 0;
		currentTable = table;
		firstPageRow = 0;
		pageIndex = 0;

		int countRows = 1;
		if (table.TableType == Table.TABLE_TYPE_PAGE_ROWS)
			countRows = dataProvider.getRowCount(table.DataSource);

		// The matrix holds every template row for every data row, because currentRowIndex keeps
		// counting across data rows until a page break.
		cellMatrix = new Cell[table.rowSet.size() * countRows][table.columnSet.size()];

		// Only a page-rows table produces rows here; other types leave just an empty matrix.
		if (table.TableType != Table.TABLE_TYPE_PAGE_ROWS)
			return;

		for (int i = 0; i < countRows; i++) {
			
			for (Row row : table.rowSet) {
				Row rowAsTemplate = row;
				row = row.createCopy();
				// On the last data row, if earlier rows already ran into the space kept for
				// document totals and footer, the row goes to a new page instead, so the closing
				// sections land after it.
				if (triggerNewPage && i == countRows - 1) {
					startNewPage(table, countRows, rowAsTemplate);
				} else if (!processPageRow(row)) {
					startNewPage(table, countRows, rowAsTemplate);
				}
				currentRowIndex++;
			}

			dataSourceRow++;
			if (_progressDialogController != null)
				_progressDialogController.setProgress(20+i*40/countRows);
		}
	}

	/**
	 * Closes the current page and reruns the pending template row at the top of the next one.
	 */
	private void startNewPage(Table table, int countRows, Row rowAsTemplate) throws OutOfMemoryError, IOException {
		// processStaticTable resets dataSourceRow to 0, so the current data row is saved here and
		// restored before the row is redone.
		final int oldRow = dataSourceRow;

		Log.d(LOG_TAG_RENDER, "Completing page");
		// The provider must know which rows are on this page before the page totals are filled
		// from it.
		updateDataProviderPosition();
		processStaticTable(reportTemplate.getTableByType(Table.TABLE_TYPE_PAGE_TOTALS));
		reportOutput.savePage(cellDrawer.getPageData(), pageIndex);
		
		pageIndex++;
		updateDataProviderCountPages();
		Log.d(LOG_TAG_RENDER, "Starting new page");

		
		// The row being moved becomes the first row of the new page.
		firstPageRow = oldRow;
		
		cellDrawer.startNewPage();
		currentTop = 0;
		processStaticTable(reportTemplate.getTableByType(Table.TABLE_TYPE_PAGE_HEADER));
		// A fresh matrix and row index drop the slots the rejected row already took on the old
		// page.
		cellMatrix = new Cell[table.rowSet.size() * countRows][table.columnSet.size()];
		currentRowIndex = 0;
		triggerNewPage = false;
		dataSourceRow = oldRow;
		currentTable = table;
		// A new copy is used because the rejected copy already carries matrix positions and edges
		// from the old page.
		processPageRow(rowAsTemplate.createCopy());
	}

	/**
	 * Lays out one data row and reports whether it fit above the page totals. Example with
	 * pageHeight 1000, pageTotalsHeight 50, documentTotalsHeight 80 and footerHeight 70: a row
	 * ending past 800 sets triggerNewPage, and one ending past 950 is rejected.
	 */
	private boolean processPageRow(Row row) {
		boolean result = true;
		int oldCurrentTemp = currentTop;

		fillWithData(row);
		placeCellsInMatrix(row);
		calculateCellWidth();
		calculateRowHeight(row);

		if (currentTop > pageHeight - pageTotalsHeight - documentTotalsHeight - footerHeight) {
			triggerNewPage = true;
		}

		if (currentTop > pageHeight - pageTotalsHeight) {
			// Restoring currentTop undoes the height of the rejected row, which is not drawn.
			currentTop = oldCurrentTemp;
			result = false;
		} else {
			if (renderMode == RENDER_MODE_DRAW)
				drawCellRow();
		}

		return result;
	}

	/**
	 * Lays out a row with no page check, as static tables need, and draws it in draw mode.
	 */
	private void processRow(Row row) {
		fillWithData(row);
		placeCellsInMatrix(row);
		calculateCellWidth();
		calculateRowHeight(row);
		
		if (renderMode == RENDER_MODE_DRAW)
			drawCellRow();
	}

	/**
	 * Page totals ask the provider for a total by the cell's total type; all other tables read the
	 * value at dataSourceRow. Formatted text is committed once all fields of a cell are set.
	 */
	private void fillWithData(Row row) {
		for (Cell cell : row.cells) {
			for (String fieldName : cell.getFields()) {
				Object val;
				if(currentTable.TableType==Table.TABLE_TYPE_PAGE_TOTALS){
					val = dataProvider.getTotalPageFieldValue(currentTable.DataSource, fieldName, cell.getCellTotalType());
				} else {
					val = dataProvider.getFieldValue(currentTable.DataSource, dataSourceRow, fieldName);
				}
				
				cell.setValue(fieldName, val);
			}
			cell.commitFormattedText();
		}
	}



	/**
	 * Sets horizontal edges for the current matrix row. A cell starting in this row gets its top
	 * and left edges at its first column, then its right edge grows by each covered column's
	 * width. Cells continuing from an earlier row keep their edges but still move currentLeft.
	 * Example: Width 300 with pixPerMm 79 adds 300 * 79 / 10 = 2370 pixels.
	 */
	private void calculateCellWidth() {
		int currentLeft = 0;
		int currentColIndex = 0;

		for (int i = 0; i < currentTable.columnSet.size(); i++) {

			Cell currentCell = cellMatrix[currentRowIndex][i];
			if (currentCell == null)
				continue;
			if (currentCell.StartedRow == currentRowIndex) {
				if (currentCell.IndexInRow == i) {
					currentCell.cellRect.top = currentTop;
					currentCell.cellRect.left = currentLeft;
					currentCell.cellRect.right = currentLeft;
				}
				currentCell.cellRect.right += (currentTable.columnSet
						.get(currentColIndex).Width * pixPerMm / 10);
			}

			currentLeft = currentCell.cellRect.right;
			currentColIndex++;
		}
	}

	/**
	 * Row height starts from the template height, e.g. Height 50 with pixPerMm 79 gives 395, and
	 * grows to fit the tallest single-row cell. A cell spanning rows counts only in its last row,
	 * minus the height it already covers since its top, so earlier rows are not stretched for it.
	 */
	private int calculateRowHeight(Row row) {
		int maxHeight = (int) ((row.Height * pixPerMm)) / 10;

		for (int i = 0; i < currentTable.columnSet.size(); i++) {
			Cell currentCell = cellMatrix[currentRowIndex][i];
			if (currentCell == null)
				continue;

			if (currentCell.RowSpan == 1) {
				maxHeight = Math.max(maxHeight,
						cellDrawer.calculateCellHeight(currentCell));
			} else if (currentRowIndex == (currentCell.StartedRow + currentCell.RowSpan - 1)) {
				maxHeight = Math.max(maxHeight, cellDrawer
						.calculateCellHeight(currentCell)
						- (currentTop - currentCell.cellRect.top));
			}
		}

		for (int i = 0; i < currentTable.columnSet.size(); i++) {
			Cell currentCell = cellMatrix[currentRowIndex][i];
			if (currentCell == null)
				continue;
			if (currentCell.RowSpan == 1) {
				currentCell.cellRect.bottom = currentCell.cellRect.top
						+ maxHeight;
			} else if (currentRowIndex == (currentCell.StartedRow + currentCell.RowSpan - 1)) {
				// Spanning cells end where their last spanned row ends.
				currentCell.cellRect.bottom = currentTop + maxHeight;
			}
		}

		currentTop += maxHeight;

		return maxHeight;
	}

	/**
	 * Spanning cells are drawn once, in their last row and from their first column, when their
	 * full height is known.
	 */
	private void drawCellRow() {
		for (int i = 0; i < currentTable.columnSet.size(); i++) {
			Cell currentCell = cellMatrix[currentRowIndex][i];
			if (currentCell == null)
				continue;
			if ((currentCell.RowSpan == 1)
					|| ((currentRowIndex == (currentCell.StartedRow + currentCell.RowSpan - 1)) && currentCell.IndexInRow == i)) {
				cellDrawer.drawCell(currentCell);
			}
		}
	}

	/**
	 * Puts each cell of the row into the first free slot, skipping slots held by cells spanning
	 * down from earlier rows. Cells past the last column are dropped.
	 */
	private void placeCellsInMatrix(Row row) {
		int currentMatrixPosition = 0;

		for (Cell cell : row.cells) {

			while ((currentMatrixPosition < currentTable.columnSet.size())
					&& (cellMatrix[currentRowIndex][currentMatrixPosition] != null)) {
				currentMatrixPosition++;
			}

			if (currentMatrixPosition >= currentTable.columnSet.size()) {
				break;
			}

			if (cellMatrix[currentRowIndex][currentMatrixPosition] == null) {
				cell.StartedRow = currentRowIndex;
				cell.IndexInRow = currentMatrixPosition;
				// rows spanned by the cell in its first column
				for (int m = currentRowIndex; m < currentRowIndex
						+ cell.RowSpan; m++) {
					cellMatrix[m][currentMatrixPosition] = cell;
				}
				// columns spanned by the cell in the current row
				for (int mm = currentMatrixPosition; mm < currentMatrixPosition
						+ cell.ColSpan
						&& mm < currentTable.columnSet.size(); mm++) {
					// Column spans are clipped at the table width.
					cellMatrix[currentRowIndex][mm] = cell;
				}

				currentMatrixPosition += cell.ColSpan;
			}
		}
	}

	public class ReportStarter {
		/**
		 * Builds a report with an Epson FX writer, dummy data and no progress controller, then
		 * renders it.
		 */
		public void Start() throws IOException {

			ReportXmlStructureBuilder reportFromFile = new ReportXmlStructureBuilder(
					null);
			IReportDrawer cellDrawer = new CellDrawer(
					reportFromFile.reportTemplate.Width,
					reportFromFile.reportTemplate.Height);
			final IPrinterWriter writer = new EpsonFxWriter();
			final IReportOutput reportOutput = new ReportOutputText(null,
					writer);
			ReportRenderer renderer = new ReportRenderer(
					reportFromFile.reportTemplate, new DummyDataSource(),
					cellDrawer, reportOutput, null);
			renderer.render(null);
		}
	}

}
