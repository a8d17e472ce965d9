/*
 * Lets the user add or edit one ware row (SKU) for a scheduled audit. The ware is chosen by typing
 * into an auto-complete search, by a barcode scan broadcast or by a ware handed back from another
 * form, and the user then enters an inter-company, production and expiration dates and a quantity.
 * onResolveView reads the mode flags and the edit row, and onCreated fills and locks fields for
 * edit or read-only use. The add button or home item runs checkRequiredFields, which stores the
 * checked values in fields that onSaveSKU sends to the Exists and then Insert or Update data
 * methods. Typed text goes through AutoCompleteListAdapter, which throttles searches with a timer
 * and shows names from the shared WareSearchResult, whose row positions map a picked item back to
 * its WareId.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetra.agent.R;
import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.HandlerTimer;
import com.velbetra.agent.Helpers.IHandlerTimerListener;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.AuditWorksite.DateEditorDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScheduleAuditAddSKU extends MnBaseForm {
	
	/**
	 * Created in onResolveView anchored on the production date box; showDateDialogForEditText
	 * re-anchors it before showing, so one dialog serves both date fields.
	 */
	private DateEditorDialog dateEditorDialog;
	
	//data method names
	private final String SKU_INSERT_METHOD = "CRMJobScheduleWareQA.Insert";
	private final String SKU_UPDATE_METHOD = "CRMJobScheduleWareQA.Update";
	private final String SKU_EXISTS_METHOD = "CRMJobScheduleWareQA.Exists";
	/**
	 * Queried with a SearchPattern built by createSearchString; its rows are read for WareName and
	 * WareId, and for IsDecimalQuantity when that column exists.
	 */
	private final String SKU_SEARCH_WARE_METHOD = "CRMJobScheduleWareQA.FindWare";
	
	private ImageButton btnScanBarcode;
	private ImageButton btnSetExpirationDate;
	private ImageButton btnSetProductionDate;
	private ComboBox cbInterCompany;
	private TextView lblExpirationDate;
	private TextView lblInterCompany;
	private TextView lblProductionDate;
	private TextView lblSKU;
	private TextView lblQuantity;
	private EditText tbExpirationDate;
	private EditText tbProductionDate;
	private AutoCompleteTextView tbSKUSelector;
	private EditText tbQuantity;
	
	private RelativeLayout btnAddSKU;
	private RelativeLayout btnCancel;
	
	private TextView lblCancel;	
	private TextView lblAddSKU;	
	
	/**
	 * The values below are set by checkRequiredFields after validation and read by onSaveSKU; the
	 * two dates hold strings from CmnUtil.DateToSQLString.
	 */
	private String interCompanyId;
	private String productionDate;
	private String expirationDate;
	/**
	 * Stays null when the quantity box is empty or not a decimal string, and keeps a value from an
	 * earlier check in that case.
	 */
	private Double quantity;
	/**
	 * Set by a dropdown pick, a scan, a ware handed back through OutputFormParams or the edit row;
	 * saving is refused while it is empty.
	 */
	private String wareId;
	
	//constants
	private String ACTION_CONTENT_NOTIFY = "android.intent.action.CONTENT_NOTIFY";

	/**
	 * Null while unregistered; onResume creates and registers a receiver, and onPause unregisters
	 * it and clears this field.
	 */
	private DataReceiver dataReceiver = null;
	/**
	 * When false, the quantity is saved as an Integer truncated from the entered value.
	 */
	private boolean isDecimalQuantity = false; 
	
	public ScheduleAuditAddSKU() {
		layoutId = R.layout.schedule_audit_add_sku;
	}
	
	//barcode receiver
	private class DataReceiver extends BroadcastReceiver {
		
		String content = "";
		String result = "";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_CONTENT_NOTIFY)) {
				Bundle bundle = intent.getExtras();
				content = bundle.getString("CONTENT");
				result = bundle.getString("RESULT");

				try {
					// Only the text before the first line break is used as the barcode, so
					// trailing newlines or extra lines from the scanner do not reach the lookup.
					if (content.contains("\n")) {
						content = content.substring(0, content.indexOf("\n"));
					}
					DataKey wareInfo = getWareByScanBarCode(content);
					// When no ware matches, an alert names the code and updateSKUSelector(null)
					// then empties the selector text.
					if (wareInfo == null) {
						CmnUtil.showAlertMessage(context, String.format(MnGlobals.str("dbr_Scan_SearchBarCodeMessage"), content, MnGlobals.str("dbr_Scan_BarcodeNotFound")));
					}
					updateSKUSelector(wareInfo);
				} catch (Exception e) {
					CmnUtil.showAlertMessage(ScheduleAuditAddSKU.this, e.toString());
					LogHelper.ExceptionWrite(e);
				}
			}
		}
	}
	
	
	@Override
	public void onResolveView() {
		formActionBar.hide();
		
		btnScanBarcode = (ImageButton) findViewById(R.id.btnScanBarcode);
		btnSetExpirationDate = (ImageButton)findViewById(R.id.btnSetExpirationDate);
		btnSetProductionDate = (ImageButton)findViewById(R.id.btnSetProductionDate);
		cbInterCompany = (ComboBox)findViewById(R.id.cbInterCompany);
		lblExpirationDate = (TextView)findViewById(R.id.lblExpirationDate);
		lblInterCompany = (TextView)findViewById(R.id.lblInterCompany);
		lblProductionDate = (TextView)findViewById(R.id.lblProductionDate);
		lblSKU = (TextView)findViewById(R.id.lblSKU);
		lblQuantity = (TextView)findViewById(R.id.lblQuantity);
		tbExpirationDate = (EditText)findViewById(R.id.tbExpirationDate);
		tbProductionDate = (EditText)findViewById(R.id.tbProductionDate);
		tbSKUSelector = (AutoCompleteTextView)findViewById(R.id.tbSKUSelector);
		tbQuantity = (EditText)findViewById(R.id.tbQuantity);
		
		btnAddSKU = (RelativeLayout)findViewById(R.id.btnAddSKU);
		btnCancel = (RelativeLayout)findViewById(R.id.btnCancel);
		
		lblCancel = (TextView)findViewById(R.id.lblbtnCancel);
		lblAddSKU = (TextView)findViewById(R.id.lblbtnAddSKU);
		
		
		dateEditorDialog = new DateEditorDialog(this,tbProductionDate);
		
		// The adapter and pick listener are attached in every mode; edit and read-only modes later
		// disable the selector instead.
		initSKUSelector();
		// IsEditMode may be stored as the string "1" or "0" or as an Integer; any other value is
		// cast to Integer, and a failed cast is logged, leaving edit mode off.
		if (formContext.IsProperty("IsEditMode")) {
			_isEditMode = formContext.get("IsEditMode").equals("1");
			if(!_isEditMode && !formContext.get("IsEditMode").equals("0")){
				try {
					Integer isEditMode = (Integer) formContext.get("IsEditMode") ;
					_isEditMode = isEditMode == 1 ? true : false; 
				} catch (Exception e) {
					LogHelper.ExceptionWrite(e);
				}
			}
		}
		isReadOnly = CmnUtil.isFormReadOnly(formContext);
		
		// The row being edited, when present, also becomes the form context key.
		DataKey dk = (DataKey) formContext.get("SKUDataRow");
		if(dk != null){
			formContext.setKey(dk);
		}
		
		// Only a new entry checks that wares are available and changes the scanner settings; edit
		// and read-only modes skip both.
		if(!isReadOnly && !_isEditMode){
			checkWareQAFindBuff();
			try {
				//turn off the scanner's keyboard output so scans arrive via broadcast
				Uri CONTENT_URI = Uri.parse("content://com.winmate.QuickSetting.provider.general/QUICK_SETTING");
				// The cursor is only opened and closed; any failure in this block is logged and
				// the form still opens.
				Cursor cursor = getContentResolver().query(CONTENT_URI,null,null,null,null);
				if (cursor != null) {
					cursor.close();
				}
				String m_sSelectedID =  "1";
				ContentValues localContentValues = new ContentValues();
				localContentValues.put("data_output_is_keyboard", "false");  
				localContentValues.put("data_output_is_show_on_edit","false");
				
				// The update targets the settings row with _id 1 and sets both output flags to
				// false.
				String m_sWhereClause = "_id = "+ m_sSelectedID;
				getContentResolver().update(CONTENT_URI, localContentValues, m_sWhereClause , null);	
				
			} catch (Exception e) {
				LogHelper.ExceptionWrite(e);
			}
		}
	}
	
	/**
	 * Runs the Fill method, then Exists; an Exists value of "0" shows a dialog that finishes the
	 * form, so a new entry cannot go on without wares.
	 */
	private void checkWareQAFindBuff() {
		try {
			DataItem di = formContext.getDataItem("CRMJobScheduleWareQAFindBuff.Fill");
			di.refreshNonQuery();
			di = formContext.getDataItem("CRMJobScheduleWareQAFindBuff.Exists");
			di.refresh();
			if (di != null && di.getRowsCount() != 0) {
				Object existsResult = di.getDataRow(0).get(0);
				if (!CmnUtil.IsNullOrEmpty(existsResult) && existsResult.toString().equals("0")) {
					showMessageAboutNullSearchResult();
				}
			}
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	private void initSKUSelector() {
		if (tbSKUSelector != null) {
			// The adapter shares _searchResult with the click listener below, so a clicked
			// position indexes the same DataItem rows the list was built from.
			tbSKUSelector.setAdapter(new AutoCompleteListAdapter(this, R.layout.auto_complete_list_item, _searchResult));
			tbSKUSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	        		// WareId and the decimal flag come from the row at the clicked index; an
	        		// out-of-range position gives a null wareId, and checkRequiredFields then
	        		// refuses to save.
	        		wareId = _searchResult.getSelectedItemWareId(position);
	        		
	        		
	        		isDecimalQuantity = _searchResult.isDecimal(position); 
	        		if(isDecimalQuantity){
	        			// Decimal wares allow a fractional part in the box; others accept whole
	        			// numbers only.
	        			tbQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	        		}else{
	        			tbQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
	        		}
	        		
	        	}
	        }); 		
		}
	}
		
	/**
	 * Loads the SKUDataRow values into the fields; nothing is filled unless the row has a WareId.
	 */
	private void initFormValuesEditMode() {
		DataKey dataRow = (DataKey) formContext.get("SKUDataRow");
		if (dataRow != null) {
			Object value = dataRow.getValue("WareId");
			if (!CmnUtil.IsNullOrEmpty(value)) {
				wareId = value.toString();
				value = dataRow.getValue("WareName");
				if (!CmnUtil.IsNullOrEmpty(value)) {
					tbSKUSelector.setText(value.toString());
				}
				value = dataRow.getValue("ProductionDate");
				if (!CmnUtil.IsNullOrEmpty(value)) {
					Date dt = (Date)value;
					// Dates are shown as day.month.year without zero padding; getMonth is
					// zero-based and getYear counts from 1900, hence the adjustments.
					tbProductionDate.setText(dt.getDate() + "." + (dt.getMonth() + 1) + "." + (dt.getYear() + 1900));
				}
				value = dataRow.getValue("ExpirationDate");
				if (!CmnUtil.IsNullOrEmpty(value)) {
					Date dt = (Date)value;
					tbExpirationDate.setText(dt.getDate() + "." + (dt.getMonth() + 1) + "." + (dt.getYear() + 1900));
				}
				value = dataRow.getValue("Quantity");
				if (!CmnUtil.IsNullOrEmpty(value) && CmnUtil.isDecimalString(value)) {
					Double d = Double.parseDouble(value.toString());
					// isDecimalQuantity is set by picking a search result, or here when the saved
					// quantity has a fractional part, so that part is shown and saved as is.
					if (d % 1 != 0) {
						isDecimalQuantity = true;
						tbQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					}
					// With neither a fraction nor a decimal pick, the value is shown truncated to
					// an int, so 3.0 shows as 3.
					if(isDecimalQuantity){
						tbQuantity.setText(d.toString());
					}else{
						tbQuantity.setText("" + d.intValue());
					}
				}
				value = dataRow.getValue("InterCompanyId");
				// Each combo row's InterCompanyId field is compared with the stored value as text;
				// the first match is selected, and with no match the combo keeps its current
				// selection.
				if (!CmnUtil.IsNullOrEmpty(value) && cbInterCompany.getDataItem() != null && 
						cbInterCompany.getDataItem().isColumnExist("InterCompanyId")) {
					for (int i = 0; i < cbInterCompany.getDataItem().getRowsCount(); i++) {
						if (cbInterCompany.getDataItem().getField("InterCompanyId", i).equals(value.toString())) {
							cbInterCompany.setSelection(i);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the last search rows and two name lists: foundWareNameList is replaced by each search,
	 * and resultWareNameList is the list the adapter displays, swapped in by publishResults.
	 */
	private class WareSearchResult {
		
		public WareSearchResult() {
		}

		private ArrayList<String> resultWareNameList = new ArrayList<String>();
		private ArrayList<String> foundWareNameList = new ArrayList<String>();
		private DataItem _resultDataItem;
		
		public int getCount() {
			return resultWareNameList.size();
		}
		
		/**
		 * Returns null for a negative or out-of-range index, or when no search has run yet.
		 */
		public String getSelectedItemWareId(int selectedIndex) {
			String result = null;
			if (selectedIndex >= 0 && _resultDataItem != null && 
					_resultDataItem.getRowsCount() != 0 && selectedIndex < _resultDataItem.getRowsCount()) {
				result = (String)_resultDataItem.getDataRow(selectedIndex).getByName("WareId"); 
			}
			return result;
		}
		
		public DataItem getDataItem() {
			return this._resultDataItem;
		}
		
		/**
		 * Only an IsDecimalQuantity value equal to the string "1" counts; a missing column gives
		 * false.
		 */
		public boolean isDecimal(int selectedIndex) {
			boolean result = false;
			if (selectedIndex >= 0 && _resultDataItem != null && 
					_resultDataItem.getRowsCount() != 0 && selectedIndex < _resultDataItem.getRowsCount() && _resultDataItem.isColumnExist("IsDecimalQuantity")) {
				Object isDecimalValue = _resultDataItem.getDataRow(selectedIndex).getByName("IsDecimalQuantity");
				result = isDecimalValue != null && isDecimalValue.equals("1"); 
			}
			return result;
		}
		
		/**
		 * Builds a pattern from the typed text, runs the FindWare method with it in a fresh
		 * context and rebuilds foundWareNameList in row order; an exception shows an alert and
		 * keeps the previous list.
		 */
		public void getAutoCompleteResultList(String filter){
		   	  try
		   	  {	
		   		  	String SearchPattern = createSearchString(filter);
		   	  
			   	  	if(SearchPattern != null){
			   	  		
				   	  	MADataContext lcontext = new MADataContext();
		
				   	  	lcontext.set("SearchPattern",SearchPattern);
				   	  	
				   	  	_resultDataItem = formContext.getDataItem(SKU_SEARCH_WARE_METHOD);
						_resultDataItem.refresh(lcontext);
				   	  	if (_resultDataItem != null && _resultDataItem.getRowsCount() != 0){
				   	  		ArrayList<String> newList = new ArrayList<String>();
						    for(int i=0; i < _resultDataItem.getRowsCount(); i++)
						    {
						    	Object wareName= _resultDataItem.getDataRow(i).getByName("WareName");
						    	// An empty name is added as null rather than skipped, so list
						    	// positions stay aligned with the DataItem rows.
						    	newList.add(!CmnUtil.IsNullOrEmpty(wareName) ? wareName.toString() : null);
						    }
						    foundWareNameList = newList;
				   	  	}else{
				   	  		// With no rows the found list becomes empty, so the published dropdown
				   	  		// is empty too.
				   	  		foundWareNameList = new ArrayList<String>();
				   	  	}			   	  	
			   	  	}  
		   	  }
		   	  catch (Exception e) {
		   		CmnUtil.showAlertMessage(ScheduleAuditAddSKU.this, e.toString());
				LogHelper.ExceptionWrite(e);
			  }

		 	}		
	}
	
	/**
	 * Shared by the adapter and the pick listener; both must use this one instance for position
	 * lookups to match.
	 */
	WareSearchResult _searchResult = new WareSearchResult();
	
	
	/**
	 * Wraps the search in a Filter and reads items from the shared WareSearchResult instead of the
	 * ArrayAdapter's own storage.
	 */
	public class AutoCompleteListAdapter extends ArrayAdapter<String> implements Filterable, IHandlerTimerListener {

		/**
		 * A search runs only once elapsedTime, advanced by timer ticks, has reached this value.
		 */
		private int timeout = 200;
		private int elapsedTime = 0;
		
		private HandlerTimer _timer = new HandlerTimer("FilterResultTimer", this);
		
		@Override
		public Filter getFilter() {
			if (filter == null){
				filter = new Filter() {
					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						FilterResults filterResults = null;
						//throttle searches: run only after the timeout has elapsed
						if (isTimeout()) {
							// Resetting here starts a new wait, so further keystrokes inside the
							// window are not searched; while waiting the method returns null and
							// publishResults invalidates the list.
							elapsedTime = 0;
							filterResults = new FilterResults();
							// Empty input yields results with no values and a count of zero, which
							// also invalidates the list.
							if (constraint != null && constraint.length() != 0) {
								if (searchResult == null) {
									searchResult = new WareSearchResult();
								}
								searchResult.getAutoCompleteResultList(constraint.toString());
								filterResults.count = searchResult.foundWareNameList.size();
								// The new list is handed to the adapter in publishResults, on the
								// UI thread, where getCount and getItem read it.
								filterResults.values = searchResult.foundWareNameList;
							}
						}
						return filterResults;
					}
		
					@Override
					protected void publishResults(CharSequence contraint, FilterResults results) {
						if (results != null && results.values != null) {
							// When results or its values are null, the previous list is kept.
							searchResult.resultWareNameList = (ArrayList<String>) results.values;
						}
						if (results != null && results.count > 0) {
							notifyDataSetChanged();
						} else {
							notifyDataSetInvalidated();
						}
					}};
			}
			return filter;
		}
		
		
		
		/**
		 * Stops the timer started in the constructor; the form's onDestroy calls this for the
		 * adapter attached to the selector.
		 */
		public void onDestroy() {
			_timer.stop();
		}
		
		public AutoCompleteListAdapter(Context context, int textViewResourceId, WareSearchResult searchResult) {
			super(context, textViewResourceId);
			this.searchResult = searchResult;
			// The timer repeats from construction until onDestroy, and each tick feeds onTimer.
			_timer.startWithRepeat(100);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
		
		@Override
		public int getCount() {
			if (searchResult.resultWareNameList == null || searchResult.resultWareNameList.size() == 0) {
				return 0;
			}
			return searchResult.resultWareNameList.size();
		}
		
		@Override
		public String getItem(int index) {
			// Out-of-range indexes log an error and return an empty string rather than throwing.
			if (searchResult.resultWareNameList != null && searchResult.resultWareNameList.size() > index) {
				return searchResult.resultWareNameList.get(index);
			} 
			else {
				Log.e("FilterError", "Empty string");
				return CmnUtil.EmptyString;
			}
		}
		
		private Filter filter;
		private WareSearchResult searchResult;
		
		private boolean isTimeout() {
			return timeout <= elapsedTime;
		}
		
		private void updateElapsedTimer(int tick) {
			elapsedTime += tick;
		}

		@Override
		public void onTimer(HandlerTimer timer) {
			// Each tick adds the timer's timeout to elapsedTime, which keeps growing until a
			// search resets it.
			updateElapsedTimer(timer.getTimeout());
		}
	}
	
	private void registerReceiver() {
		// Registers at most once; a second call while registered does nothing.
		if (this.dataReceiver == null) {
			dataReceiver = new DataReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_CONTENT_NOTIFY);
			registerReceiver(dataReceiver, intentFilter);
		}
	}

	private void unregisterReceiver() {
		if (dataReceiver != null){
			unregisterReceiver(dataReceiver);
		}
		dataReceiver = null;
	}
	
	/**
	 * Looks up a ware through the WareByBarCode method in a fresh context and returns the first
	 * row as a key, or null when no row matches.
	 */
	public static DataKey getWareByScanBarCode(String barCode) throws Exception{
		MADataContext localContext = new MADataContext();
		localContext.set("BarCode", barCode);
		DataItem dt = localContext.getDataItem("CRMJobScheduleWareQAFindBuff.WareByBarCode");
		dt.refresh(localContext);
		if(dt != null && dt.getRowsCount() != 0){
			return dt.getRowAsKey(0);
		}
		return null;
	}
	

	/**
	 * Relies on _isEditMode and isReadOnly from onResolveView; in those modes the fields are
	 * filled from the edit row and locked, and the add label reads as save.
	 */
	@Override
	public void onCreated() {
		if (btnAddSKU != null) {
			btnAddSKU.setOnClickListener(this.onAddClickListener);
		}
		if (btnCancel != null) {
			btnCancel.setOnClickListener(this.onCancelClickListener);
		}
		if (isReadOnly || _isEditMode) {
			initFormValuesEditMode();
			setEnabledForFields();
			
			if(lblAddSKU != null){
				lblAddSKU.setText(MnGlobals.str("save"));
			}
		}
	}
	
	/**
	 * Edit and read-only modes lock everything but the quantity, which gets focus with the cursor
	 * at its end; read-only also disables the quantity and hides the soft keyboard.
	 */
	private void setEnabledForFields() {
		
		if (_isEditMode  || isReadOnly) {
			
			cbInterCompany.setEnabled(false);
			tbSKUSelector.setEnabled(false);
			btnScanBarcode.setEnabled(false);
			btnSetExpirationDate.setEnabled(false);
			btnSetProductionDate.setEnabled(false);
			tbQuantity.requestFocus();
			int position = tbQuantity.length();
			Editable etext = tbQuantity.getText();
			Selection.setSelection(etext, position);
		}
		if(isReadOnly){
			tbQuantity.setEnabled(false);
			InputMethodManager inputManager = (InputMethodManager)
					this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(inputManager!=null){		
				inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				
				View view = this.getCurrentFocus();
				if(view!=null){
					inputManager.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		}
	}
	
	private View.OnClickListener onAddClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			OnReturnSuccessResult();
		}
	};
	
	private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			returnCancel();
		}
	};
		
	/**
	 * The home item saves like the add button rather than cancelling, so leaving by home still
	 * validates and stores the row.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			OnReturnSuccessResult();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * A null key or empty WareId clears the text and closes the dropdown; otherwise wareId is set
	 * and the name is shown, or the WareId when the name is empty.
	 */
	private void updateSKUSelector(DataKey wareInfo) {
		if (wareInfo == null) {
			tbSKUSelector.setText(CmnUtil.EmptyString);
			tbSKUSelector.dismissDropDown();
			return;
		}
		Object value = wareInfo.getValue("WareId");
		if (CmnUtil.IsNullOrEmpty(value)) {
			tbSKUSelector.setText(CmnUtil.EmptyString);
			tbSKUSelector.dismissDropDown();
		} else {
			wareId = value.toString();
			value = wareInfo.getValue("WareName");
			if (CmnUtil.IsNullOrEmpty(value)) {
				tbSKUSelector.setText(wareId);
			} else {
				tbSKUSelector.setText(value.toString());
			}
		}
	}
	
	@Override
	public void onResume() {
		// Pairs with onPause, so scans are received only while the form is resumed.
		registerReceiver();
		super.onResume();
		try {
            // A ware chosen on a barcode form is read from the application's OutputFormParams; it
            // is applied only when it carries a WareId, and is cleared once applied.
            DataKey p = (DataKey)VelbetraApplication.Current().getContext().get("OutputFormParams");            
            if (p != null) {
                Object value = p.getValue("WareRowFromBarCodeForm");
                if (value != null && value instanceof DataKey && !CmnUtil.IsNullOrEmpty(((DataKey)value).getValue("WareId"))) {
                	DataKey wareDataKeyValue = (DataKey)value;
                	updateSKUSelector(wareDataKeyValue);
                	wareDataKeyValue.clear();
                }
            }               		
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}	
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Stops the adapter's repeating timer so it does not outlive the form.
		if ( tbSKUSelector != null && tbSKUSelector.getAdapter() != null && 
				tbSKUSelector.getAdapter() instanceof AutoCompleteListAdapter) {
			((AutoCompleteListAdapter)tbSKUSelector.getAdapter()).onDestroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Exceptions thrown during validation or saving, including a missing view, are shown as
	 * alerts; the form returns success only when the save succeeds.
	 */
	private void OnReturnSuccessResult(){
		try {
			if(isSuccessSaveSKU()){			
				returnSuccess();
			}
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}
	
	/**
	 * Creates the dialog only if none exists, then anchors it to the given box before showing it.
	 */
	private void showDateDialogForEditText(EditText editText){
		try {
			if(dateEditorDialog == null){
				dateEditorDialog = new DateEditorDialog(this, editText);
			}
			dateEditorDialog.setAnchorView(editText);
			dateEditorDialog.onShowDialog();
			
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}
	
	/**
	 * The FormElement argument is not used; the two date handlers differ only in the target box.
	 */
	public void onSetProductionDate(FormElement fe){
		showDateDialogForEditText(tbProductionDate);
	}
	
	public void onSetExpirationDate(FormElement fe){
		showDateDialogForEditText(tbExpirationDate);
	}
	
	/**
	 * Compares only the year fields, ignoring month and day: with the current year as Y, years
	 * from Y-10 to Y+1 pass, so Y+2 or Y-11 fail.
	 */
	private boolean checkProductionDate (Date valueDate) {
		Date curDate = Calendar.getInstance().getTime();
		if ((valueDate.getYear() - curDate.getYear() <= 1) && //Максимум - 1 год с текущей даты
			(curDate.getYear() - valueDate.getYear() <= 10)) //Минимум - 10 лет до текущей даты
			return true;
		else
			return false;
	}
	
	/**
	 * Also year-based: a year more than 20 before the current one fails, so an expiration may lie
	 * in the past by up to 20 years.
	 */
	private boolean checkExpirationDate (Date valueDate) {
		Date curDate = Calendar.getInstance().getTime();
		if ((valueDate.getYear() + 1900 <= 2049) && //Максимум - 2049 год
			(curDate.getYear() - valueDate.getYear() <= 20))
			return true;
		else
			return false;
	}
	
	
	/**
	 * Checks company, ware, production date, expiration date and quantity in that order, stopping
	 * at the first failure with an alert; on success the fields onSaveSKU reads are filled, so
	 * this must run first.
	 */
	private boolean checkRequiredFields() throws Exception{
		if(tbProductionDate == null || cbInterCompany == null || tbSKUSelector == null){
			throw new IllegalArgumentException("FormElement not init");
		}
		
		int iCompanyId = cbInterCompany.getSelectedIndex();
		interCompanyId = cbInterCompany.getDataItem().getDataRow(iCompanyId).getByName("InterCompanyId").toString(); 
		if(CmnUtil.IsNullOrEmpty(interCompanyId)){
			CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_AddSKU_EmptyCompany"));
			return false;
		}
		
		if(CmnUtil.IsNullOrEmpty(wareId)){
			CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_AddSKU_EmptyWare"));
			return false;
		}
		
		String valueString = tbProductionDate.getText().toString();
		if(CmnUtil.IsNullOrEmpty(valueString)){
			CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_AddSKU_EmptyProductionDate"));
			return false;
		}
        try {
        	// The text is normalised by DateEditorDialog.getCorrectDateString before Date.parse;
        	// any exception shows the date format alert.
        	valueString = DateEditorDialog.getCorrectDateString(valueString);       			
        	Date valueDate = new Date(Date.parse(valueString));
        	if (!checkProductionDate(valueDate)) {
        		CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_AddSKU_errorIncorrectProductionDate"));
    			return false;
			}
        		
        	productionDate = CmnUtil.DateToSQLString(valueDate);			
	        
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_AddSKU_ErrorDateFormat"));
			return false;
		}	
        
		// The expiration date is optional: an empty box skips it, and expirationDate keeps any
		// earlier value.
		valueString = tbExpirationDate.getText().toString();
		if(!CmnUtil.IsNullOrEmpty(valueString)){
			try {
				valueString = DateEditorDialog.getCorrectDateString(valueString);
				Date valueDate = new Date(Date.parse(valueString));
				if (!checkExpirationDate(valueDate)) {
					CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_AddSKU_errorIncorrectExpirationDate"));
		    		return false;
		    	}
		    	expirationDate = CmnUtil.DateToSQLString(valueDate);			    	
				
			} catch (Exception e) {
				CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_AddSKU_ErrorDateFormat"));
				return false;
			}	
		}
		
		Editable valueDouble = tbQuantity.getText();
		// Quantity is optional; text that is not a decimal string is ignored rather than rejected.
		if(!CmnUtil.IsNullOrEmpty(valueDouble) && CmnUtil.isDecimalString(valueDouble)){
			quantity = Double.parseDouble(valueDouble.toString());
		}
		return true;
		
	}
		
	private boolean _isEditMode = false;
	private boolean isReadOnly = false;
	
	/**
	 * Read-only mode reports success without saving, so the save button just closes the form.
	 */
	private boolean onSaveSKU() throws Exception {
		if(isReadOnly){
			return true;
		}
		// Company, production date and ware must all be set; otherwise false is returned and the
		// caller shows the add error.
		if(!CmnUtil.IsNullOrEmpty(interCompanyId) && 
				!CmnUtil.IsNullOrEmpty(productionDate)  &&
				!CmnUtil.IsNullOrEmpty(wareId)){
			MADataContext localContext = new MADataContext();
			
			localContext.set("ProductionDate",productionDate);
	        localContext.set("ExpirationDate",expirationDate);
	        localContext.set("InterCompanyId",interCompanyId);
	        localContext.set("WareId",wareId);
	        
	        if(isDecimalQuantity){
		        localContext.set("Quantity", quantity);
	        }else{
	        	// Whole-number wares send the quantity truncated, so 2.7 is sent as 2; a null
	        	// quantity is sent as null.
	        	localContext.set("Quantity", quantity != null ? Integer.valueOf(quantity.intValue()) : null);
	        }
	        
			DataItem dataItem = formContext.getDataItem(SKU_EXISTS_METHOD);
			dataItem.refresh(localContext);
			// When Exists returns no rows or an empty first value, the method falls through to
			// false.
			if (dataItem != null && dataItem.getRowsCount() != 0) {
				Object existsResult = dataItem.getDataRow(0).get(0);
				if (!CmnUtil.IsNullOrEmpty(existsResult)) {
					// In edit mode the record is updated even when Exists reports it. Outside edit
					// mode only a result of "0" lets the insert run.
					if (existsResult.toString().equals("0") || _isEditMode) {
						dataItem = formContext.getDataItem(_isEditMode ? SKU_UPDATE_METHOD : SKU_INSERT_METHOD);
						dataItem.refreshNonQuery(localContext);
						return true;
					}
					else {
						//такая запись по данному товару уже существует
						CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_Audit_SKUCreateExistsError"));
						// The caller shows its generic add error after this specific one, since
						// false is returned.
						return false;
					}	
				} 
			}
		}
		return false;
	}	
		
	/**
	 * Returns true only when validation passes and onSaveSKU succeeds (always in read-only mode);
	 * a failed save shows the generic add error.
	 */
	private boolean isSuccessSaveSKU() throws Exception {
		if (checkRequiredFields()) {
			boolean result = onSaveSKU();
			if (!result) {
				CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_Audit_SKUAddError"));
				return false;
			}
			else
				return true;
		}
		return false;
	}
	
	//builds a LIKE pattern: escapes '%' and joins words with wildcards
	private String createSearchString(String rawString) {
		// Returns null for empty input, and getAutoCompleteResultList then skips the search.
		if(CmnUtil.IsNullOrEmpty(rawString))
			  return null;
			
		String resultString = null;
		if ( rawString.contains("%")) {
			rawString = rawString.replace("%", "\\%");
		}
		// Padding with spaces and collapsing repeats turns "ab  cd" into " ab cd ", which becomes
		// "%ab%cd%"; "5%" becomes "%5\%%".
		resultString = " " + rawString + " ";
		while (resultString.contains("  ")) {
			resultString = resultString.replace("  ", " ");
		}
		resultString = resultString.replace(" ", "%");
		
		return resultString;
	}
	
	/**
	 * The dialog's callback finishes the form whatever value isPress has.
	 */
	private void showMessageAboutNullSearchResult() {
		CmnUtil.showAlertNonCancelableMessage(this, MnGlobals.str("dbr_Audit_SKUForOutletNotFound"),new CmnUtil.DialogCallback() {
			
			@Override
			public void onDialogSelect(boolean isPress) {
				ScheduleAuditAddSKU.this.finish();
			}
		});
	}
	
	
}
