/*
 * Supplies data to the print renderer. On first use, a data source name is looked up in the base
 * context, refreshed with the current page's FirstPageRow and LastPageRow, and cached. Later calls
 * reuse the cached item without refreshing it. The provider returns field values, page-count
 * pseudo-fields and page totals computed over rows from the first page row up to, but not
 * including, the last page row. Errors are shown through the UIMessenger when one is given,
 * otherwise through an alert dialog. Call setPagePosition before a source is first loaded, because
 * its range is fixed at that refresh.
 */
package Common;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.mobile.printing.DataProvider;

import java.util.HashMap;

public class PrintReportDataProvider implements DataProvider {
	private int firstRowOnPageIndex;
	private int lastPageRow;
	
	private final String STR_COUNT_PAGES_FIELD_NAME = "ReportCountPages";
	private final String STR_COUNT_PAGES_FIELD_NAME_FOR_TRANSPORT_SECTION = "ReportCountPages1";
	private UIMessenger _uiMessenger = null;
	private Context _context;
	private MADataContext _baseContext;
	/**
	 * Holds the count passed to setCountPages plus one.
	 */
	private int countPages = 1;
	private HashMap<String, DataItem> _mapDataItem = new HashMap<String, DataItem>();

	public PrintReportDataProvider(Context context, MADataContext baseContext, UIMessenger uiMessenger){
		_baseContext = baseContext;
		_context = context;
		_uiMessenger = uiMessenger;
	}
	
	public int getFirstRowOnPageIndex(){
		return firstRowOnPageIndex;
	}
	
	public int getLastPageRow(){		
		return lastPageRow;
	}	
	
	/**
	 * Returns -1 when the name is empty or the source cannot be loaded.
	 */
	public int getRowCount(String dataSource) {
		int result = -1;
		
		if (CmnUtil.IsNullOrEmpty(dataSource))
			showMessage(MnGlobals.str("dbr_print_errorEmptyMethodName"));
		else if (checkDataItem(dataSource))
			result = _mapDataItem.get(dataSource).getRowsCount();

		return result;
	}

	public Object getFieldValue(String dataSource, int dataSourceRow, String fieldName) {
		Object result = null;
		// The page-count field names are matched ignoring case before any data source check. With
		// setCountPages(2), ReportCountPages gives 3 and ReportCountPages1 gives 4.
		if (fieldName != null && fieldName.equalsIgnoreCase(STR_COUNT_PAGES_FIELD_NAME))
			result = countPages;
		else if (fieldName != null && fieldName.equalsIgnoreCase(STR_COUNT_PAGES_FIELD_NAME_FOR_TRANSPORT_SECTION))
			result = countPages + 1;
		else if (CmnUtil.IsNullOrEmpty(dataSource))
			showMessage(MnGlobals.str("dbr_print_errorEmptyMethodName"));
		else if (CmnUtil.IsNullOrEmpty(fieldName))
			showMessage(MnGlobals.str("dbr_print_errorEmptyFieldName"));
		else if (dataSourceRow >= 0 && checkDataItem(dataSource)){
			DataItem di = _mapDataItem.get(dataSource);
			int countRow = di.getRowsCount();
			
			if (dataSourceRow < countRow){
				if(!di.isColumnExist(fieldName))
					showMessage(String.format(MnGlobals.str("dbr_print_errorNoFieldInMethod"), fieldName, dataSource));
				else		
					result = _mapDataItem.get(dataSource).getField(fieldName, dataSourceRow);
			}
		}
		
		return result;
	}

	public Object getTotalPageFieldValue(String dataSource, String fieldName, int typeCellTotal) {
		Object result = null;
		
		if (fieldName != null && fieldName.equalsIgnoreCase(STR_COUNT_PAGES_FIELD_NAME))
			result = countPages;
		else if (fieldName != null && fieldName.equalsIgnoreCase(STR_COUNT_PAGES_FIELD_NAME_FOR_TRANSPORT_SECTION))
			result = countPages + 1;
		else if (CmnUtil.IsNullOrEmpty(dataSource))
			showMessage(MnGlobals.str("dbr_print_errorEmptyMethodName"));
		else if (CmnUtil.IsNullOrEmpty(fieldName))
			showMessage(MnGlobals.str("dbr_print_errorEmptyFieldName"));
		else if (!checkDataItem(dataSource))
			return result;
		else if (!_mapDataItem.get(dataSource).isColumnExist(fieldName))
			showMessage(String.format(MnGlobals.str("dbr_print_errorNoFieldForSubtotalInMethod"), fieldName, dataSource));
		else
			switch (typeCellTotal) {
			// Codes other than 1 to 5 leave the result null.
			case 1: // sum
				result = getSum(dataSource, fieldName);
				break;
			case 2: // count
				result = getCount(dataSource, fieldName);
				break;
			case 3: // average
				result = getAverage(dataSource, fieldName);
				break;
			case 4: // max
				result = getMax(dataSource, fieldName);
				break;
			case 5: // min
				result = getMin(dataSource, fieldName);
				break;
			}		
		
		return result;
	}

	public void setPagePosition(int fistPageRowIndex, int lastRowPage) {
		firstRowOnPageIndex = fistPageRowIndex;
		lastPageRow = lastRowPage;		
	}

	public void setCountPages(int count) {
		countPages = count + 1;
	}
	
	private boolean isExistsDataItem(String dataSource){
		boolean result;
		
		// Recreates the cache if it is null, reporting the source as absent.
		if (_mapDataItem == null){
			_mapDataItem = new HashMap<String, DataItem>();
			result = false;
		}
		else
			result = _mapDataItem.containsKey(dataSource);
		
		return result;
	}
	
	private boolean addDataItem(String dataSource){
		boolean result = false;
		
		if (!CmnUtil.isMethodExists(dataSource))
			showMessage(String.format(MnGlobals.str("dbr_print_errorMethodNotFound"), dataSource));
		else{
			MADataContext localContext = new MADataContext();		
			// The page range is passed as context to the refresh so the data method can filter by
			// page.
			localContext.set("LastPageRow", lastPageRow);
			localContext.set("FirstPageRow", firstRowOnPageIndex);
			
			DataItem localDi = _baseContext.getDataItem(dataSource);
			
			try{
				localDi.refresh(localContext);
				
				if (localDi != null){
					_mapDataItem.put(dataSource, localDi);
					result = true;
				}
			} catch (Exception ex) {
				// On failure nothing is cached, so the next request for this source retries the
				// load.
				showMessage(ex.toString());
				LogHelper.ExceptionWrite(ex);			
			}	
		}
		
		return result;
	}
	
	private boolean checkDataItem(String dataSource){
		return isExistsDataItem(dataSource) || addDataItem(dataSource);
	}
	
	private void showMessage(String str){
		if (_uiMessenger != null)
			_uiMessenger.showMessage(str);
		else{
			try{
				CmnUtil.showAlertMessage(_context, str);
			}catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}	
		}
	}
	
	private DataItem checkTotalFieldDataAndParams(String dataSource, String fieldName){
    	DataItem result = _mapDataItem.get(dataSource);
    	
    	if (result == null || !result.isColumnExist(fieldName)){
    		showMessage(String.format(MnGlobals.str("dbr_print_errorNoDataInFieldForSubtotal"), fieldName));
    		
    		return null;
    	}
    	
    	// Requires 0 <= first <= last <= row count. For example, first 5 and last 3 is rejected
    	// with a message and null.
    	if (firstRowOnPageIndex < 0 || lastPageRow > result.getRowsCount() || firstRowOnPageIndex > lastPageRow){
    		showMessage(String.format(MnGlobals.str("dbr_print_errorIncorrectDataInSubTotalColumn"), fieldName));
    		
    		result = null;
    	}
    	
    	return result;
    }
    
    private Integer getCount(String dataSource, String fieldName){
		// Counts every row in the range, whether or not it has a value. First 10 and last 25 gives
		// 15.
		return checkTotalFieldDataAndParams(dataSource, fieldName) == null ? null : lastPageRow - firstRowOnPageIndex;
	}
	
    private Double getSum(String dataSource, String fieldName){
		DataItem localDi = checkTotalFieldDataAndParams(dataSource, fieldName);
		
		if (localDi == null)
			return null;
		
		Double result = 0.0;
		for(int i = firstRowOnPageIndex; i < lastPageRow; i++){
			Object val = localDi.getField(fieldName, i);
			
			// Empty or non-decimal values are skipped instead of failing the sum.
			if (!CmnUtil.IsNullOrEmpty(val) && CmnUtil.isDecimalString(val))
				result += Double.parseDouble(val.toString());
		}
		
		return result;
	}
	
	private Double getAverage(String dataSource, String fieldName){
		DataItem localDi = checkTotalFieldDataAndParams(dataSource, fieldName);
		
		if (localDi == null)
			return null;
		
		Double result = 0.0;
		
		// The divisor is the full range size, including skipped rows. Values 4, empty and 8 give
		// 12 / 3 = 4. An empty range returns 0.0.
		int countNotNullValue = lastPageRow - firstRowOnPageIndex;
		for(int i = firstRowOnPageIndex; i < lastPageRow; i++){
			Object val = localDi.getField(fieldName, i);
			
			if (CmnUtil.IsNullOrEmpty(val) || !CmnUtil.isDecimalString(val))
				continue;
			
			result += Double.parseDouble(val.toString());
		}
		
		result = countNotNullValue > 0 ? result / countNotNullValue : 0.0;
		
		return result;
	}
	
	private Double getMin(String dataSource, String fieldName){
		DataItem localDi = checkTotalFieldDataAndParams(dataSource, fieldName);
		
		if (localDi == null)
			return null;
		
		// Stays null, and is returned as null, when no row in the range holds a decimal value;
		// getMax works the same way.
		Double result = null;
		
		for(int i = firstRowOnPageIndex; i < lastPageRow; i++){
			Object val = localDi.getField(fieldName, i);
			
			if (CmnUtil.IsNullOrEmpty(val) || !CmnUtil.isDecimalString(val))
				continue;
			
			Double temp = Double.parseDouble(val.toString());
			
			if (result == null || temp < result)
				result = temp;
		}
		
		return result;
	}
	
	private Double getMax(String dataSource, String fieldName){
		DataItem localDi = checkTotalFieldDataAndParams(dataSource, fieldName);
		
		if (localDi == null)
			return null;
		
		Double result = null;
		for(int i = firstRowOnPageIndex; i < lastPageRow; i++){
			Object val = localDi.getField(fieldName, i);
			
			if (CmnUtil.IsNullOrEmpty(val) || !CmnUtil.isDecimalString(val))
				continue;	
			
			Double temp = Double.parseDouble(val.toString());
			
			if (result == null || temp > result)
				result = temp;
		}
		
		return result;
	}
}
