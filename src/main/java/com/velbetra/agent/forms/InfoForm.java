/*
 * Runs an info form whose grid shows info rows for editing and, on GPS location forms, saves or
 * deletes a client address geo location. onResolveView binds the views and hooks both the form and
 * an EditedCellsValueChecker into the grid's edit and refresh events. It also seeds the
 * SortByPlanogramm mode into the application and form contexts. While planogram sort is on, each
 * data refresh inserts a header row per package group carrying the group's summed facing quantity.
 * After an InfoValue edit is applied, the form works out whether every row has a value, writes
 * that flag through a statement and refreshes the selector elements.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeginCellEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorDescribeListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MADataObject;
import com.velbetra.agent.Helpers.VelbetraApplication;

public class InfoForm extends MnBaseForm implements OnGridRefreshedListener,OnGridGetCellEditorTypeListener, OnGridBeginCellEditListener, OnGridGetCellEditorDescribeListener
{
	
	private Grid dataGrid;
	private ComboBox cbInfoForm;
	private ComboBox cbInfoColumns;
	private TextView lblInfoFormFilterCaption;
	private TextView lblInfoColumnFilterCaption;
	private CustomGrid infoFormList;
	private CustomGrid infoFormColumns;
	private View tabletInfoSelector;
	private View phoneInfoSelector;
	/**
	 * Created in onResolveView and set as the grid's before-close-dialog and after-apply-edit
	 * listener, so edits pass through it before the form's own listener below runs.
	 */
	private EditedCellsValueChecker editedCellsValueChecker = null;
	
	/**
	 * These statement names are passed to the checker in onResolveView, so a subclass must change
	 * them before that call for the change to take effect.
	 */
	protected String UpdateValueMethod="InfoFormRow.Update";
	protected String InsertValueMethod="InfoFormRow.Add";

	/**
	 * Set when any cell edit begins and cleared only after an InfoValue edit is applied; canReturn
	 * reports false while it is set.
	 */
	private boolean bInEdit = false;
	
	/**
	 * Reacts only to the InfoValue column, so edits applied to other columns neither clear bInEdit
	 * nor re-run the filled check.
	 */
	private OnGridCellAfterApplyEditListener onGridCellAfterApplyEditListener = new OnGridCellAfterApplyEditListener(){

		@Override
		public void onGridCellAfterApplyEdit(BaseCellEditor editor)
		{
			if(editor.getMappingName().equalsIgnoreCase("InfoValue")){
				bInEdit=false;
				checkFilledInfoForm();	
			}
		}
			
	};
	
	public InfoForm()
	{
		// The layout whose views onResolveView looks up by id.
		this.layoutId = R.layout.info_form;
	}

	@Override
	public void onResolveView()
	{
		dataGrid = (Grid) findViewById(R.id.grid);
		cbInfoForm = (ComboBox) findViewById(R.id.info_form_filter);
		cbInfoColumns = (ComboBox) findViewById(R.id.info_column_filter);
		lblInfoFormFilterCaption = (TextView) findViewById(R.id.info_form_filter_caption);
		lblInfoColumnFilterCaption =  (TextView) findViewById(R.id.info_column_filter_caption);
		infoFormList = (CustomGrid) findViewById(R.id.info_form_list);
		infoFormColumns = (CustomGrid)findViewById(R.id.info_form_column_list);
		tabletInfoSelector = findViewById(R.id.tablet_info_selector);
		phoneInfoSelector = findViewById(R.id.filters);
		
		// The checker must exist before the grid listeners are registered below, because two of
		// them point to it.
		editedCellsValueChecker=new EditedCellsValueChecker(formManager,formContext,this,null,UpdateValueMethod,InsertValueMethod);
		editedCellsValueChecker.setOnGridCellAfterApplyEditListener(onGridCellAfterApplyEditListener);
		
		dataGrid.setOnGridGetCellEditorTypeListener(this);
		dataGrid.setOnGridGetCellEditorDescribeListener(this);
		dataGrid.setOnGridRefreshedListener(this);
		dataGrid.setOnGridBeforeCloseEditDialogListener(editedCellsValueChecker);
		dataGrid.setOnGridCellAfterApplyEditListener(editedCellsValueChecker);
		
		try
		{
			// The mode is kept in the application context so it carries over to later forms; a
			// missing value defaults to 0 (off) and is stored there before being copied into this
			// form's context.
			Object currentMode = VelbetraApplication.Current().getContext().get("SortByPlanogramm");
			if(currentMode==null)
			{
				currentMode = 0;
				VelbetraApplication.Current().getContext().set("SortByPlanogramm",currentMode);
			}
			formContext.set("SortByPlanogramm",currentMode);
		}
		catch(Exception exception)
		{
			CmnUtil.showAlertMessage(this, exception.toString());
			LogHelper.ExceptionWrite(exception);
		}
		
	}
	
	public void onEnablePlanogrammSort(FormElement formElement) throws Exception
	{
		onChangeSortType(1);
	}
	
	public void onDisablePlanogrammSort(FormElement formElement) throws Exception
	{
		onChangeSortType(0);
	}
	
	/**
	 * Both contexts are updated so the choice persists beyond this form, then the dataGrid element
	 * is refreshed so it reloads under the new mode.
	 */
	private void onChangeSortType(int sortType) throws Exception
	{	
		VelbetraApplication.Current().getContext().set("SortByPlanogramm",sortType);
		formContext.set("SortByPlanogramm", sortType);
		
		formManager.getElementByName("dataGrid").refresh();
	}
	
	private boolean isGPSInfoForm()
	{
		Object value=formContext.get("IsGPSLocation");
		
		if(value==null)
			return false;
		
		// Only the exact string "1" counts as a GPS form; a missing key or any other value means a
		// normal info form.
		if (value.toString().equals("1"))
			return true;
		else
			return false;
	}

	@Override
	public void onGridDataRefreshed()
	{
		// Headers are only built when planogram sort is allowed, the data has a PackageId column,
		// the current mode is "1" and there is at least one row.
		if (formContext.get("AllowPlanogrammSort") == null || formContext.get("AllowPlanogrammSort").toString().equals("0") || !dataGrid.getDataItem().isColumnExist("PackageId"))
			return;
		
		Object val = formContext.get("SortByPlanogramm");
		boolean isSortedByPlanogramm = false;
		if (val != null && val.toString().equalsIgnoreCase("1"))
			isSortedByPlanogramm = true;
		
		if (!isSortedByPlanogramm || dataGrid.getRowsCount()==0)
			return;
		
		String packId=null;
		String packName=null;
		int insertIndex=0;
		int counter=0;

		// Insert a header row before each package group with the total facing quantity of its rows
		for(int i=0;i<dataGrid.getRowsCount();i++)
		{
			DataRow dr=dataGrid.getDataItem().getDataRow(i);
			String curPackId=dr.getByName("PackageId").toString();
			// Row 0 always starts a group; for later rows a case-insensitive change of PackageId
			// closes the previous group.
			if (i==0 || !curPackId.equalsIgnoreCase(packId))
			{
				// A group whose facing quantities add up to 0 gets no header row.
				if (counter>0)
				{
					dataGrid.getDataItem().add(insertIndex);
					
					dataGrid.getDataItem().setField("RowName",packName);
					dataGrid.getDataItem().setField("FacingQuantity",counter);
					if (dataGrid.getDataItem().isColumnExist("ExtendedStyle"))
						dataGrid.getDataItem().setField("ExtendedStyle",2);
					
					// Inserting at the start of the previous group shifts the current row down by
					// one, so i is advanced to keep pointing at it. Example: rows A(FacingQuantity
					// 2), A(null), B(3) yield header A=3 at index 0, then B moves to index 3,
					// which becomes the next insertIndex.
					i++;
				}

				packId=dr.getByName("PackageId").toString();
				packName=dr.getByName("PackageName").toString();
				counter = 0;
				insertIndex=i;
			}
			// A row with no FacingQuantity counts as one facing; a non-numeric value makes
			// parseInt throw NumberFormatException out of this method.
			if(dr.getByName("FacingQuantity")==null)
				counter++;
			else
				counter=counter+Integer.parseInt(dr.getByName("FacingQuantity").toString());
		}

		// The last group is closed here, because the loop only inserts a header when a new package
		// starts.
		if (counter>0)
		{
			dataGrid.getDataItem().add(insertIndex);
			dataGrid.getDataItem().setField("RowName",packName);
			dataGrid.getDataItem().setField("FacingQuantity",counter);
			if (dataGrid.getDataItem().isColumnExist("ExtendedStyle"))
				dataGrid.getDataItem().setField("ExtendedStyle",2);
		}
		// add(int) leaves the visible rows that the grid's adapter counts as they were: they are
		// laid out again over the rows with their shelves.
		dataGrid.getDataItem().refreshPresentation();
	}

	@Override
	public void onGridViewRefreshed()
	{
        // The flag is cleared before saving, so a later view refresh does not save again until the
        // flag is set back to 1.
        if (isGPSInfoForm() && formContext.get("LocationDataChanged") != null && ((Integer)formContext.get("LocationDataChanged"))==1)
        {
        	formContext.set("LocationDataChanged", 0);
       	   	SaveGeoLocation(this, dataGrid, formContext);
       	   	try
       	   	{
       	   		dataGrid.refresh();
       	   	}
        	catch(Exception exception)
        	{
        		CmnUtil.showAlertMessage(this, exception.toString());
    			LogHelper.ExceptionWrite(exception);
        	}
        }
	}
	@Override
	public void onGridRefreshed()
	{
	}

	@Override
	public int onGridGetCellEditor(IGridCell gridCell)
	{
		// GPS location forms offer no cell editors; -1 means no editor in every branch here.
		if(isGPSInfoForm())
			return -1;
		
		int iRow=gridCell.getRowIndex();
		
		if(iRow<0 || iRow>=dataGrid.getDataItem().getRowsCount())
			return -1;
		
		DataRow dr=dataGrid.getDataItem().getDataRow(gridCell.getRowIndex());
	
		// Rows without an InfoTypeId get the explicit None editor type rather than -1.
		if (dr.getByName("InfoTypeId") == null)
			return GridFieldExFactory.EDITOR_TYPE_None;
		else if(gridCell.getMappingName().equalsIgnoreCase("InfoValue"))
		{
			// Valued rows get a combo only when both Type_Object and VirtualField columns exist
			// and are non-empty; rows that are not valued are edited as a checkbox.
			if (dr.getByName("IsValued") != null && dr.getByName("IsValued").toString().equalsIgnoreCase("1"))
			{
				if (dr.getByName("IsValued") != null && dr.getByName("IsValued").toString().equalsIgnoreCase("1") && dr.isColumnExists("Type_Object") && dr.isColumnExists("VirtualField"))
				{
					if(Common.CmnUtil.IsNullOrEmpty(dr.getByName("Type_Object"))==false && Common.CmnUtil.IsNullOrEmpty(dr.getByName("VirtualField"))==false)
						return GridFieldExFactory.EDITOR_TYPE_Combo;
					else
						return -1;
				}
				else
					return -1;
			}
			else
			{
				return GridFieldExFactory.EDITOR_TYPE_CheckBox;
			}
		}
		else
			return -1;
	}

	@Override
	public ColumnInfo onGridGetCellEditorDescribe(IGridCell gridCell, int iEditorType)
	{
		// Only the combo editor gets a description: the InfoValueCombo column's info, which
		// presumably supplies its choices; any other case returns null.
		if (iEditorType == GridFieldExFactory.EDITOR_TYPE_Combo && dataGrid != null && dataGrid.getDataItem() != null && dataGrid.getDataItem().isColumnExist("InfoValueCombo"))
		{
			return dataGrid.dataItem.getColumnInfo("InfoValueCombo");
		}
		
		return null;
	}
	
	/**
	 * Works as an upsert: the Update statement runs first, and Insert runs only when Update
	 * returns 0. The key is the grid's current row. Errors are shown and logged rather than
	 * thrown.
	 */
	protected static void SaveGeoLocation(Context ctx, IMnGrid dataGrid, MADataContext formContext)
	{
		int iRetVal = 0;
		
		MADataContext localContext = new MADataContext();
		
		if(dataGrid!=null)
			localContext.setKey(dataGrid.getDataItem().getRowAsKey());
		
		try
        {
			iRetVal = MADataObject.ExecuteNonQueryStatement("ClientAddressGeoLocation.Update", formContext, localContext);
            if (iRetVal == 0)
            	iRetVal = MADataObject.ExecuteNonQueryStatement("ClientAddressGeoLocation.Insert", formContext,localContext);
        }
        catch (Exception e)
        {
        	CmnUtil.showAlertMessage(ctx, e.toString());
			LogHelper.ExceptionWrite(e);
        }
	}
	
	public void onDeleteGeoLocation(FormElement fe) throws Exception
	{
		CmnUtil.showAlertDialog(this, formManager.str("dbr_calocation_deletequestion"), new CmnUtil.DialogCallback(){

			@Override
			public void onDialogSelect(boolean result)
			{
				if(result)
					DeleteGeoLocation(InfoForm.this, dataGrid, formContext);
			}
			
		});
	}

	/**
	 * Deletes the location keyed by the grid's current row, then refreshes the grid; an error
	 * shows an alert, is logged and skips the refresh.
	 */
	protected static void DeleteGeoLocation(Context ctx, IMnGrid dataGrid, MADataContext formContext)
	{
		MADataContext localContext = new MADataContext();
		localContext.setKey(dataGrid.getDataItem().getRowAsKey());
		
        try
        {
        	MADataObject.ExecuteNonQueryStatement("ClientAddressGeoLocation.Delete", formContext, localContext);
    		dataGrid.refresh();
        }
        catch (Exception e)
        {
        	CmnUtil.showAlertMessage(ctx, e.toString());
			LogHelper.ExceptionWrite(e);
        }
	}

	private void checkFilledInfoForm()
	{
		// The check only runs where the WorkReportInfoFormRow.Update method exists and the grid
		// has an InfoValue column.
		if(CmnUtil.isMethodExists("WorkReportInfoFormRow.Update")==false)
			return;
		
		if(dataGrid.getDataItem().isColumnExist("InfoValue")==false)
			return;
		
		DataItem dataItem = dataGrid.getDataItem();
		boolean bIsFilled = true;
		
		// The scan stops at the first empty InfoValue, so IsFilled is 1 only when every row has a
		// value; an empty grid counts as filled.
		for(int i=0;i<dataItem.getRowsCount();i++)
			if (CmnUtil.IsNullOrEmpty(dataItem.getField("InfoValue", i)))
			{
				bIsFilled = false;
				break;
			}
		
		DataItem di = formContext.getDataItem("WorkReportInfoFormRow.Update");
		
		MADataContext localContext = new MADataContext();
		localContext.set("IsFilled", bIsFilled?1:0);
		
		try
        {
        	di.refreshNonQuery(localContext);
        }
        catch(Exception exception)
        {
			CmnUtil.showAlertMessage(this, exception.toString());
			LogHelper.ExceptionWrite(exception);
        }
		
		// The four selector elements are refreshed even if the statement failed, so they show the
		// state after the attempt.
		formManager.refreshFormElement("infoFormList", true);
		formManager.refreshFormElement("cbInfoForm", true);
		formManager.refreshFormElement("infoFormColumns", true);
		formManager.refreshFormElement("cbInfoColumns", true);
	}
	
	@Override
	public boolean onGridBeginCellEdit(BaseCellEditor editor)
	{
		bInEdit = true;
		return true;
	}

	@Override
	public boolean canReturn()
	{
		// Returning is refused while a cell edit started in the grid has not yet been applied to
		// an InfoValue cell.
		return !bInEdit;
	}
}
