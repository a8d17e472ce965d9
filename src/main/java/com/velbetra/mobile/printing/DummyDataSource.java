/*
 * Fixed test data: every source reports 68 rows and every page total is 222.
 */
package com.velbetra.mobile.printing;

import com.velbetra.mobile.printing.NumberToWords.BaseNumbers;
import com.velbetra.mobile.printing.NumberToWords.RussianNumberWords;

public class DummyDataSource implements DataProvider {

    private final BaseNumbers bn = new BaseNumbers();

    private int firstRowOnPageIndex;
    private int lastPageRow;
    private int countPages;

    @Override
    public int getRowCount(final String dataSourceName) {
        return 68;
    }

    @Override
    public Object getFieldValue(final String dataSourceName, final int dataSourceRow, final String fieldName) {

        // Field names match ignoring case. WareName gives the source name plus the row number in
        // Russian words; TotalPageQuantity gives the span last set by setPagePosition; any other
        // field gives (row+1)*10/3, so row 2 gives 10.0.
        if(fieldName.equalsIgnoreCase("WareName"))
            return dataSourceName + " " + bn.formatNumberInWords(new RussianNumberWords(), dataSourceRow, true, true);
        else if(fieldName.equalsIgnoreCase("TotalPageQuantity")){

            return (double) (lastPageRow - firstRowOnPageIndex);
        }
        else
            return  ((dataSourceRow + 1.0) * 10) / 3.0;
    }

    @Override
    public Object getTotalPageFieldValue(String dataSourceName, String fieldName, int totalType) {
        return 222 ;
    }

    @Override
    public void setPagePosition(int firstRowOnPageIndex, int dataSourceRow) {
        this.firstRowOnPageIndex = firstRowOnPageIndex;
        this.lastPageRow = dataSourceRow;
    }

    @Override
    public void setCountPages(int countPages) {
        this.countPages = countPages + 1;
    }

}
