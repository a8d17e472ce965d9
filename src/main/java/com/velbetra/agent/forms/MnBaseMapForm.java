/*
 * Base activity for map forms that gives a Google Maps MapActivity the same form-engine lifecycle
 * as the other base forms. Shared parameters load in the constructor. onCreate merges the caller's
 * input key and sets up the layout, toolbars and FormManager, and results flow back through
 * setResultCode. It also handles file viewing: onCreated clears the temp file cache and creates a
 * FileViewer, onViewFile builds a file key, download parameters and an online method name from the
 * selected grid row, and onDestroy unbinds the viewer. Subclasses customise it through the view
 * hooks and three overridable file lookups.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;
import Common.FileViewer;
import Common.Print.ReportBuilder;

import SyncClient.LogHelper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.TopBar;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.DefaultMenuBuilder;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.FormEngine.FormElementCustomGrid;
import com.velbetra.agent.FormEngine.FormElementGrid;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;

public class MnBaseMapForm extends MapActivity implements IMnBaseForm{

	
	
	/**
	 * Read in onCreate, so a subclass must change it before then, for example in its field
	 * initializer or constructor, to skip the default bottom menu.
	 */
	public boolean useDefaultMenuBuilder = true;
	protected FormManager formManager;
	
	private TopBar bottomBar;
	private TopBar topBar;
	
	private DefaultMenuBuilder _menuBuilder = new DefaultMenuBuilder(this);
	
	private boolean returnToMainForm;
	
    protected TextView formCaption = null; 
	
	protected MADataContext formContext = new MADataContext();
	
	/**
	 * Passed to setContentView in onCreate, so a subclass can assign another layout before that
	 * runs.
	 */
	protected int layoutId = R.layout.generic_map_form;
	
	/**
	 * Created in onCreated and unbound in onDestroy; onViewFile downloads and opens files through
	 * it.
	 */
	private FileViewer _fileViewer;
	private Button btnFilterApply;
	private Button btnFilterReset;
	
	public MnBaseMapForm()
	{
		super();
		
		try {
			fillMnPars();
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
		}
	}


	private void fillMnPars() throws Exception
	{
		// Loads Pars.Get into formContext at construction; failures are only logged.
		DataItem di = formContext.getDataItem("Pars.Get");
		di.refresh();
		di.scalarToContext();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		try
		{
			CmnUtil.setSaveScheduleMessageShownFlag(false);
	        int isParametersPassed = getIntent().getIntExtra("ParametersPassed", 0);
	        returnToMainForm = getIntent().getBooleanExtra("ReturnToMainForm", false);
	        
	        String inputParamsName = CmnUtil.getInputFormParamsFieldName(this.getClass());
	        
	        // Merges the input key that the calling form stored in the application context, but
	        // only when ParametersPassed is positive.
	        if ((isParametersPassed > 0) && VelbetraApplication.Current().getContext().IsProperty(inputParamsName)) {
	            DataKey key = (DataKey)VelbetraApplication.Current().getContext().get(inputParamsName);
	            formContext.setKey(key);
	        }
	        
	        // Android requires window features to be requested before setContentView, so this call
	        // must stay ahead of the next one.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
		       
	        setContentView(layoutId);
	        
	        bottomBar = (TopBar)findViewById(R.id.bottom_toolbar);
	        if (bottomBar != null)
	        {
	        	bottomBar.setFitToScreenMode(false);
	        	bottomBar.setFillEmptySpaceMode(true);

	        	// The default menu is built only when the bottom toolbar exists and
	        	// useDefaultMenuBuilder is true.
	        	if (useDefaultMenuBuilder) {
		        	_menuBuilder.buildMenu(bottomBar);
	        	}
	        }
	        

	        
	        topBar = (TopBar)findViewById(R.id.top_toolbar);
	        if (topBar != null)
	        {
	        	topBar.setFitToScreenMode(false);
	        	topBar.setFillEmptySpaceMode(true);
	        	
	        	
	        		        }
	        	        
	        formCaption = (TextView)findViewById(R.id.formCaption);

	        
        	// onCreatingView and onResolveView run before buildHierarchy so that their views are
        	// part of it. Saved state is restored afterwards, and onCreated runs last. An
        	// exception shows an alert and is logged without finishing the activity.
        	formManager = new FormManager(this, formContext); 	
        	onCreatingView(savedInstanceState);
        	
        	onResolveView();
        	formManager.buildHierarchy();
        	formManager.onRestoreInstanceState(savedInstanceState);
        	
	        onCreated();

			
		}
		catch(Exception e)
		{
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // formManager stays null when onCreate failed before creating it; the check keeps saving
        // state from throwing.
        if (formManager != null) {
            formManager.onSaveInstanceState(outState);
        }
    }


	/**
	 * Creates the viewer that onViewFile uses after emptying the file cache. Overrides must call
	 * this to keep file viewing working.
	 */
	protected void onCreated()
	{		// clear temp files cache
		FileViewer.clearFileCache();
		
    	_fileViewer = new FileViewer(this);
	}
	
	protected void onResolveView() {
		
	} 

	protected void onCreatingView(Bundle savedInstanceState) {
		
	} 

		
	@Override
	protected void onDestroy() {
		// The viewer is null when onCreated never ran, for example after an exception in onCreate.
		if (_fileViewer != null) {
			_fileViewer.unbindService();	
		}
		
		super.onDestroy();
	} 
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			
			// Request code 2 passes the child's result up and finishes this form as well. For
			// other codes, a positive result lets formManager.returnForm handle the child's
			// output.
			if (requestCode == 2) {
				setResultCode(resultCode);
				Log.d("FormManager", "form removed from stack: " + this.getClass().getSimpleName());
				finish();
			} 
			else {
				if (resultCode > 0) {
					formManager.returnForm();
				}				
			}
		}
		catch(Exception e)
		{
			LogHelper.ExceptionWrite(e);
		}

	} 
		
	
	protected void returnSuccess() throws MAException {
		// Finishes with result 1 after storing output, unless ReturnToMainForm was set, in which
		// case the main form is brought forward.
		if (returnToMainForm) {
			returnMainForm();
		} else {
			formManager.storeOutputResult();
			setResultCode(1);
			finish();
		}
	}

	@Override
	public void returnCancel()
	{
		// Unsaved changes raise a warning whose callback cancels on any selection.
		if (!canReturn()) {
			CmnUtil.showAlertDialog(this, formManager.str("dbr_unsavedWarning"), new CmnUtil.DialogCallback() {
				
				@Override
				public void onDialogSelect(boolean result) {
					doReturnCancel();
				}
			});
			
		} else {
			doReturnCancel();
		}
	}
		
	protected void doReturnCancel() {
		if (returnToMainForm) {
			returnMainForm();
		} else {
			setResultCode(0);
			finish();
		}
	}

	protected void setResultCode(int resultCode)
	{
		// An embedded activity reports its result through its parent.
		if (getParent() != null)
		{
			getParent().setResult(resultCode);
		}
		else
		{
			setResult(resultCode);
		}
		
	}
		
	
	public boolean canReturn() {
		return !formManager.hasModifiedItems();
	}
	
	protected boolean execCheckMethod(String methodName, MADataContext localCtx) throws Exception
	{
		// Validation query. No rows gives false silently, and IsValid above zero gives true.
		// Otherwise the %Field% placeholders in the localized Message are filled from the row's
		// other fields, the message is shown, and false is returned.
		DataItem checkItem = formContext.getDataItem(methodName);
		checkItem.refresh(localCtx);
		
		if (checkItem.getRowsCount()==0){
			return false;
		}
    	
    	Integer isValid = (Integer)checkItem.getField("IsValid");
    	String message = formManager.str((String)checkItem.getField("Message"));
    	if (isValid > 0) {
    		return true;
    	}
    	else
    	{
    		for(DataKey.KeyItem keyItem: checkItem.getRowAsKey().getKeyItems())
    		{
			
    			if (keyItem.key.equals("IsValid") || keyItem.key.equals("Message")){
    				continue;
    			}
			
    			Object value = keyItem.value;
    			String valueString = CmnUtil.ValueToVisibleString(this, value);
    			
    			message = message.replace("%"+keyItem.key+"%",valueString);
    		}
    		CmnUtil.showAlertMessage(this, message);
    		
    	}
    	return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}
	
	protected DataItem getFormElementItem(View elementView)
	{
		FormElement fe = formManager.getElementByView(elementView);
		
		return fe==null ? null : fe.getDataItem();		
	}
	
	protected boolean checkIsFieldNull(String fieldName, String message)
	{
		// True only when the field value is non-null and its text is non-empty; otherwise the
		// message resource is alerted.
		if (formContext.get(fieldName)!=null && !CmnUtil.IsNullOrEmpty(formContext.get(fieldName).toString()))
		{
			return true;
		}
		else
		{
			CmnUtil.showAlertMessage(this, this.formManager.getRP().getStringValue(message));
			return false;
		}
	}
	

	public FormManager getFormManager() {
		return formManager;
	}



	public MADataContext getFormContext() {
		return formContext;
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes through returnCancel, so unsaved changes are warned about first.
		returnCancel();
	}
	
	private void returnMainForm() {
		// CLEAR_TOP brings an existing main form to the top, closing the activities above it.
		Intent myIntent = new Intent(this, MnBaseForm.getMainFormClass())
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);		
	}
	
	protected void createContextMenuReport(String reportTemplate, FormElement element) throws Exception
	{
		currentRowToContext(element);

		ReportBuilder rb = new ReportBuilder(reportTemplate, formContext, this);
		rb.createReportAndView(formManager);	
	}
	
	// устанавливает верныный ключ в контекст формы
	protected void currentRowToContext(FormElement element) {
		
		// Only FormElementActionLinkGrid elements are accepted; any other type fails the cast.
		FormElementActionLinkGrid actionLink = (FormElementActionLinkGrid)element;
		formContext.setKey(actionLink.getRowKey());
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; false reports that no route is shown.
		return false;
	}
	// форма печати отчета
	public void onPrintReport(FormElement element) throws Exception
	{
		String reportId = CmnUtil.EmptyString;
		
		// The element's ReportId wins. Otherwise the context value named ElementId plus "ReportId"
		// is used, so element mapGrid reads mapGridReportId.
		if (!CmnUtil.IsNullOrEmpty(element.extProperties.get("ReportId"))) {
			reportId = element.extProperties.get("ReportId").toString();
		} else if (!CmnUtil.IsNullOrEmpty(formContext.get(element.ElementId + "ReportId"))) {
			reportId = formContext.get(element.ElementId + "ReportId").toString();
		}
		
		if (CmnUtil.IsNullOrEmpty(reportId)) {
			CmnUtil.showAlertMessage(this,formManager.str("dbr_ReportIdNotSet"));
			return;
		}
		
		ReportBuilder rb = new ReportBuilder(reportId, formContext, this);
		rb.createReportAndView(formManager);
	}
	
    public void onViewFile(FormElement element) throws Exception {
    	// если не переопределен метод возврата ключа текущего файла для просмотра
    	DataKey keyOfFile = getKeyForFileView(element);
    	// параметры для загрузки файла
    	DataKey dataForDownload = getDataForDownloadFile(element);
    	// имя метода загрузки файла на устройство
    	String onlineMethod = getOnlineDownloadMethod(element);
    	
		// The default method name is never empty, so this check only fires when an override of
		// getOnlineDownloadMethod returns empty.
		if (CmnUtil.IsNullOrEmpty(onlineMethod)) {
		    CmnUtil.showAlertMessage(this, "Online method for download not found");
			return;
		}
		
		// An empty key means no usable grid cell was selected.
		if (keyOfFile == null || keyOfFile.size() == 0) {
		    CmnUtil.showAlertMessage(this, "File key is empty");
			return;
    	}
		
		// Download parameters may be empty, because getDataForDownloadFile returns an empty key
		// for anything but a FormElementGrid.
		_fileViewer.downloadAndView(dataForDownload, keyOfFile, onlineMethod);
    }

    // переопределяется в потомке если отличается простое получение ключа записи в грид с файлом для загрузки
	protected DataKey getKeyForFileView(FormElement element) {
		DataKey commandKey;
		// For both grid element types, a selected row inside the data range plus a selected column
		// gives a copy of that row's key with ColumnId added; row 2 and column Photo give row 2's
		// key with ColumnId=Photo. Anything else gives an empty key, which onViewFile rejects.
		if (element instanceof FormElementGrid || element instanceof FormElementCustomGrid) {
	    	IMnGrid grid = (IMnGrid)element.getView();
			int selectedRowIndex = grid.getSelectedRowIndex();
			String selectedColumnName = grid.getSelectedColumnName();
			if (selectedRowIndex >= 0 && selectedRowIndex < grid.getDataItem().getRowsCount() && !CmnUtil.IsNullOrEmpty(selectedColumnName)) {
				commandKey = new DataKey(grid.getDataItem().getKey(selectedRowIndex));
				commandKey.set("ColumnId", selectedColumnName);
			} else {
				commandKey = new DataKey();				
			}
		} else {
			commandKey = new DataKey();
		}
		
		return commandKey;
	}

	// переопределяется в потомке если отличается простое получение ключа записи в грид с файлом для загрузки
	protected DataKey getDataForDownloadFile(FormElement element) {
		DataKey key;
		// Only FormElementGrid is handled here, and no column selection is needed: the whole
		// selected row is copied as the key.
		if (element instanceof FormElementGrid) {
			IMnGrid grid = (IMnGrid)element.getView();
			int selectedRowIndex = grid.getSelectedRowIndex();
			if (selectedRowIndex >= 0 && selectedRowIndex < grid.getDataItem().getRowsCount()) {
				key = new DataKey(grid.getDataItem().getRowAsKey(selectedRowIndex));
			} else {
				key = new DataKey();				
			}
		} else {
			key = new DataKey();
		}
		
		return key;
	} 
	
	protected String getOnlineDownloadMethod (FormElement element) {
		// The element property FileDownloadCommand overrides the default FileDownload.
		String onlineCommand = element.extProperties.get("FileDownloadCommand");
		if (CmnUtil.IsNullOrEmpty(onlineCommand)) {
			onlineCommand = "FileDownload";
		}
		return onlineCommand; 
	} 
	
}
