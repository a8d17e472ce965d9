/*
 * Base activity for file-picking forms that adds the form engine's parameter loading, toolbars,
 * result handling and report printing to the file explorer. The constructor loads shared
 * parameters into formContext. onCreate then merges any key passed in by the calling form, reads
 * CloseOnFileSelected and ParameterForSelectedFile from the context, and builds the FormManager
 * through a fixed order of hooks. When the explorer reports a selection, the chosen path is
 * written into formContext and the form returns success with its output stored for the caller.
 * Cancel and back paths warn about unsaved changes first, and results go to the parent activity
 * when there is one.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;
import Common.Print.ReportBuilder;

import SyncClient.LogHelper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.TopBar;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.DefaultMenuBuilder;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.FileExplorer.FileExplorer;

import java.io.File;

public class MnBaseFileExplorerForm extends FileExplorer implements IMnBaseForm{


	/**
	 * Context key that receives the selected file's absolute path; a ParameterForSelectedFile
	 * value in the context replaces it.
	 */
	private String SelectedFileParamName = "SelectedFile";
	/**
	 * When false, onFileSelectionFinished does nothing, so the form stays open after a pick.
	 */
	private boolean closeOnFileSelected = true;
	protected FormManager formManager;
	
	private TopBar bottomBar;
	private TopBar topBar;
	
	private DefaultMenuBuilder _menuBuilder = new DefaultMenuBuilder(this);
	
	/**
	 * Set from the ReturnToMainForm intent extra; when true, both success and cancel bring up the
	 * main form instead of finishing with a result.
	 */
	private boolean returnToMainForm;
	
    protected TextView formCaption; 
	
	protected MADataContext formContext = new MADataContext();
	
	protected int layoutId = R.layout.fe_main_activity;
	
	public MnBaseFileExplorerForm()
	{
		super();
		
		try {
			fillMnPars();
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
		}
	}


	/**
	 * Runs the Pars.Get data item and copies its scalar fields into formContext. The constructor
	 * only logs failures, so the form can start without these values.
	 */
	private void fillMnPars() throws Exception
	{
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
	        // A caller sets ParametersPassed to a positive value when it has stored this form's
	        // input key in the application context, under the name derived from this class.
	        int isParametersPassed = getIntent().getIntExtra("ParametersPassed", 0);
	        returnToMainForm = getIntent().getBooleanExtra("ReturnToMainForm", false);
	        
	        String inputParamsName = CmnUtil.getInputFormParamsFieldName(this.getClass());
	        
	        if ((isParametersPassed > 0) && VelbetraApplication.Current().getContext().IsProperty(inputParamsName)) {
	            DataKey key = (DataKey)VelbetraApplication.Current().getContext().get(inputParamsName);
	            formContext.setKey(key);
	        }
	        
	        bottomBar = (TopBar)findViewById(R.id.bottom_toolbar);
	        if (bottomBar != null)
	        {
	        	bottomBar.setFitToScreenMode(false);
	        	bottomBar.setFillEmptySpaceMode(true);
	        	
	        	// The menu is built only when the layout has a bottom toolbar.
	        	_menuBuilder.buildMenu(bottomBar);
	        	   	
	        }
	        
	        topBar = (TopBar)findViewById(R.id.top_toolbar);
	        if (topBar != null)
	        {
	        	topBar.setFitToScreenMode(false);
	        	topBar.setFillEmptySpaceMode(true);
	        	
	        	
	        }
	        
	        formCaption = (TextView)findViewById(R.id.formCaption);

	        if (formContext.IsProperty("CloseOnFileSelected") && !CmnUtil.IsNullOrEmpty(formContext.get("CloseOnFileSelected"))) {
	        	// Any value other than "0", compared case-insensitively, keeps closing enabled:
	        	// "1" or "yes" give true, and "0" gives false.
	        	closeOnFileSelected = !formContext.get("CloseOnFileSelected").toString().equalsIgnoreCase("0");
	        }
	        
	        if (formContext.IsProperty("ParameterForSelectedFile") && !CmnUtil.IsNullOrEmpty(formContext.get("ParameterForSelectedFile"))) {
	        	SelectedFileParamName = formContext.get("ParameterForSelectedFile").toString();
	        }
	        
        	// Order matters here. The FormManager exists before the hooks run, onCreatingView and
        	// onResolveView set up views before buildHierarchy maps them, saved state is restored
        	// onto that hierarchy, and onCreated runs last. Any exception is shown and logged
        	// without finishing the form.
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
        // Saves form element state so that onRestoreInstanceState in onCreate can bring it back.
        formManager.onSaveInstanceState(outState);
    }


	protected void onCreated()
	{
		
	}
	
	protected void onResolveView() {
		
	} 

	protected void onCreatingView(Bundle savedInstanceState) {
		
	} 
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			
			// Request code 2 means the child closed the chain: its result code is passed up and
			// this form finishes too, unwinding one more level. For other codes, a positive result
			// lets formManager.returnForm handle the child's output.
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
		
	
	/**
	 * Stores the form's output for the caller and finishes with result 1. When ReturnToMainForm
	 * was set, nothing is stored and the main form is brought forward instead.
	 */
	protected void returnSuccess() throws MAException {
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
		// With modified items a warning dialog is shown. Its callback cancels on any selection,
		// because the result argument is not read.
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
		// An activity embedded in a parent sets the result on that parent instead of on itself.
		if (getParent() != null)
		{
			getParent().setResult(resultCode);
		}
		else
		{
			setResult(resultCode);
		}
		
	}
		
	
	/**
	 * True when the FormManager reports no modified items.
	 */
	public boolean canReturn() {
		return !formManager.hasModifiedItems();
	}
	
	protected boolean execCheckMethod(String methodName, MADataContext localCtx) throws Exception
	{
		// Runs the named data item with localCtx as a validation query. No rows gives false with
		// no message, and IsValid above zero gives true. Otherwise each %Field% placeholder in the
		// localized Message is replaced by that row field's visible text and the message is
		// alerted. Example: "Stock is %Qty%" with row Qty 3 becomes "Stock is " followed by the
		// visible text of 3.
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
			
    			// The status fields themselves are not substituted into the message.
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
		
		// Null when the view belongs to no form element.
		return fe==null ? null : fe.getDataItem();		
	}
	
	protected boolean checkIsFieldNull(String fieldName, String message)
	{
		// Returns true when the field has a non-empty value. Otherwise it shows message, looked up
		// as a resource key, and returns false.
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

		// Back first pops fragments pushed by the explorer; only with an empty back stack does it
		// cancel the form.
		int count = mFragmentManager.getBackStackEntryCount();
		if (count > 0) {
			super.onBackPressed();
		} else {
			returnCancel();
		}

	}
	
	private void returnMainForm() {
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing main form in the task,
		// so the main form becomes the top screen.
		Intent myIntent = new Intent(this, MnBaseForm.getMainFormClass())
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);		
	}
	
	protected void createContextMenuReport(String reportTemplate, FormElement element) throws Exception
	{

		
		// Puts the selected row's key into formContext so the report can read its fields.
		currentRowToContext(element);

		ReportBuilder rb = new ReportBuilder(reportTemplate, formContext, this);
		rb.createReportAndView(formManager);
	}
	protected void currentRowToContext(FormElement element) {
		
		// The element must be a FormElementActionLinkGrid; any other type makes the cast throw
		// ClassCastException.
		FormElementActionLinkGrid actionLink = (FormElementActionLinkGrid)element;
		formContext.setKey(actionLink.getRowKey());
	}
	
	// форма печати отчета
	public void onPrintReport(FormElement element) throws Exception
	{
		// The report id comes first from the element's ReportId property, then from a context
		// value named ElementId plus "ReportId"; for element grdOrders that is grdOrdersReportId.
		String reportId = CmnUtil.EmptyString;
		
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

    @Override
    protected void onFileSelectionFinished(int result, File file) {
	    try {
		    // With closing disabled the selection is ignored here. Result 0 cancels. Any other
		    // result stores the path, or null when no file came back, and returns success.
		    if(closeOnFileSelected) {
			    if (result == 0) {
					returnCancel();
			    } else {
				    formContext.set(SelectedFileParamName, file == null ? null : file.getAbsolutePath());
					returnSuccess();
			    }
		    }
	    } catch (Exception ex) {
		    // Failures from returnSuccess, such as storing output, are shown and logged.
		    CmnUtil.showAlertMessage(this, ex.getMessage());
		    LogHelper.ExceptionWrite(ex);
	    }
    }
}
