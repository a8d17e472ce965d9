package com.velbetra.mobile.printing;

import static org.junit.Assert.assertEquals;

import com.velbetra.mobile.printing.ReportRendering.Cell;
import com.velbetra.mobile.printing.ReportRendering.CellDrawer;

import org.junit.Test;

/** Report cells that write amounts in Russian words, and cells whose text wraps. */
public class AmountInWordsTest {

	private static String moneyCell(Object value) {
		return cell("tm.2f", value);
	}

	private static String cell(String format, Object value) {
		Cell cell = new Cell();
		cell.setText("${Sum}");
		cell.setFormat(format);
		cell.setValue("Sum", value);
		cell.commitFormattedText();
		return cell.getText();
	}

	@Test
	public void moneyFormatWritesRoublesAndKopecks() {
		assertEquals("Двадцать один рубль двадцать одна копейка", moneyCell(21.21));
		assertEquals("Двенадцать тысяч триста сорок пять рублей шестьдесят семь копеек", moneyCell(12345.67));
		assertEquals("Две тысячи два рубля ноль копеек", moneyCell(2002));
	}

	@Test
	public void aFractionThatRoundsToAWholeUnitCountsIt() {
		// Without a precision in the format the value is written as it is.
		assertEquals(cell("tm", 11.0), cell("tm", 10.999));
		assertEquals(cell("tw", 2.0), cell("tw", 1.9996));
	}

	@Test
	public void emptyThousandsAreNotNamed() {
		assertEquals("Один миллион рублей ноль копеек", moneyCell(1000000));
		assertEquals("Два миллиарда рублей одиннадцать копеек", moneyCell(2000000000.11));
	}

	@Test
	public void cellHeightCountsWrappedLines() {
		Cell cell = new Cell();
		cell.setText("Итого к оплате сто рублей");
		cell.commitFormattedText();
		cell.cellRect.set(0, 0, 12, 1);
		// Inner width 10: "Итого к" / "оплате сто" / "рублей", plus the top and bottom borders.
		assertEquals(5, new CellDrawer(40, 20).calculateCellHeight(cell));
	}
}
