/*
 * Checks and stores numeric values typed into grid cells whose mapping name starts with "iv" or is
 * "InfoValue". Before an edit dialog closes with result 0, the text is normalised and checked
 * against the row's IsValued, IsRequired, Length, Scale, MinValue and MaxValue columns, and a
 * leading "+" turns it into an increment of the stored value. An optional before-save check method
 * then runs. After any edit is applied, the value is saved with the update statement, falling back
 * to the insert statement. For "iv"/"InfoValue" cells, an after-save check method may then write
 * its violation rows back into the grid's data item. Listeners set through the setters run after
 * this class's own checks.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.content.Context;

import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.ComboEditor;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeforeCloseEditDialogListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MADataObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditedCellsValueChecker implements OnGridBeforeCloseEditDialogListener, OnGridCellAfterApplyEditListener
{
	private FormManager _formManager;
	private Context _context;
    private MnBaseForm _formForResult;
    private MADataContext formContext;
	
	/**
	 * Names of the data statements used to save the value: the update runs first, and the insert
	 * runs whenever the update affects no rows or has no name.
	 */
	private String UpdateValueMethod = "";
	private String InsertValueMethod = "";

	//Listeners
    private OnGridBeforeCloseEditDialogListener onGridBeforeCloseEditDialogListener = null;
    private OnGridCellAfterApplyEditListener onGridCellAfterApplyEditListener = null;
    
	
    public EditedCellsValueChecker(FormManager formManager, MADataContext formContext, Context context, MnBaseForm formForResult, String updateValueMethod, String insertValueMethod)
    {
		_formManager = formManager;
		_context = context;
		_formForResult = formForResult;
		this.formContext = formContext;
		
		UpdateValueMethod = updateValueMethod; 
		InsertValueMethod = insertValueMethod; 
    }
    
    
    
    //#region --- Event handlers (OnGridBeforeCloseEditDialogListener) ---
	@Override
    public boolean onGridBeforeCloseEditDialog(BaseCellEditor editor, int dialogResult)
    {
    	// Stays true for cells outside the iv/InfoValue set and for any dialog result other than
    	// 0, so those dialogs close without any checks.
    	boolean result = true;
    	String cellName = editor.getMappingName();
    	
		if (!CmnUtil.IsNullOrEmpty(cellName) && (cellName.startsWith("iv") || cellName.equals("InfoValue")))
		{
	        //when press 'OK'
			if (dialogResult == 0)
			{
			    IMnGrid grid = editor.getParentGrid();
				
    			// #.1 Checking edited Value
		    	boolean res = this.CheckEditedValue(grid, editor, dialogResult, cellName);
    			// A failed value check stops here, so neither the chained listener nor the
    			// before-save method runs.
    			if (!res)
    				result = false; 
    			else
				{
            		// call another Listener if need
            		if (onGridBeforeCloseEditDialogListener != null)
						if (!onGridBeforeCloseEditDialogListener.onGridBeforeCloseEditDialog(editor, dialogResult))
							return false;
            		
		            // #.2 Checking InfoValue by method before save
                    DataKey row = grid.getDataItem().getRowAsKey(editor.getRowIndex());

                    // The edited, trimmed value is put into the row key before the check method
                    // sees it, so the method checks the new value rather than the stored one.
                    row.set(cellName, editor.getValue() == null ? CmnUtil.EmptyString : editor.getValue().toString().trim());

                    result = this.CheckInfoValueByMethodBeforeSave(row);
				}
			}
		}
    	return result;
    }

    //#region --- Event handlers (OnGridCellAfterApplyEditListener) ---
	@Override
    public void onGridCellAfterApplyEdit(BaseCellEditor editor)
    {
		IMnGrid grid = editor.getParentGrid();
    	
    	// Nothing is saved or refreshed when the editor has no parent grid.
    	if (grid != null)
    	{
    		// #.1 Saving InfoValue
        	SaveInfoValue(grid, editor);
        	
    		// #.2 Executing the "Check by method after save" method
        	if (editor.getMappingName().equals("InfoValue") || editor.getMappingName().startsWith("iv"))
        	{
        		CheckInfoValueByMethodAfterSave(grid.getDataItem());
        		
        		// Storing result to parent form
        		if (_formForResult != null)
        		{
	                // Result code 1 is set before the output is stored; a storing error is shown
	                // and logged but not rethrown.
	                _formForResult.setResultCode(1);
	                
	                try
					{
						_formManager.storeOutputResult();
					}
					catch (Exception e)
					{
						CmnUtil.showAlertMessage(_context, e.toString());
						LogHelper.ExceptionWrite(e);
					}
        		}
        	}
        	
    		// call another Listener if need
    		if (onGridCellAfterApplyEditListener != null)
    			onGridCellAfterApplyEditListener.onGridCellAfterApplyEdit(editor);
        	
	    	
    		// #.3 Data grid refreshing
    		grid.refreshView();
		}
    }
    
    //#endregion
    
    
    
    //#region --- Service methods ---
    // ---------------------------------------------------------------------------------
	// Listeners
	// ---------------------------------------------------------------------------------
	public void setOnGridBeforeCloseEditDialogListener(OnGridBeforeCloseEditDialogListener listener)
	{
		onGridBeforeCloseEditDialogListener = listener;
	}
	
	public void setOnGridCellAfterApplyEditListener(OnGridCellAfterApplyEditListener listener)
	{
		onGridCellAfterApplyEditListener = listener;
	}
    
    
    //#region --- Help routines ---
    // ---------------------------------------------------------------------------------
	// help routines
	// ---------------------------------------------------------------------------------
    
    /***
     * Checking edited Value
     */
    private boolean CheckEditedValue(IMnGrid dataGrid, BaseCellEditor editor, int dialogResult, String cellName)
    {
    	boolean result = true;
    	
		//when press 'OK'
		if (dialogResult == 0)
		{
			// An empty mapping name rejects the value, although the event handler already filters
			// such cells out.
			if (CmnUtil.IsNullOrEmpty(cellName))
				return false;
			else
            {
	            //get current DataRow
				DataRow dr = dataGrid.getDataItem().getDataRow(editor.getRowIndex());
				
				//if cell valued
	            boolean IsValued = dr.getByName("IsValued").toString().equalsIgnoreCase("1");
	            // Rows whose IsValued is not "1" accept any value without validation.
	            if (!IsValued)
	            	return true;
	            
	            boolean AddValue = false;
				
				boolean IsRequired = dr.getByName("IsRequired").toString().equalsIgnoreCase("1");
				// Missing Length or Scale default to 20, and Scale is also capped at 20, which
				// bounds the digit count in the scale pattern.
				Integer Length = 20; if (dr.getByName("Length") != null) Length = (Integer)dr.getByName("Length");
				Integer Scale = 20;  if (dr.getByName("Scale") != null)  Scale = (Integer)dr.getByName("Scale");
				if (Scale > 20) 
					Scale = 20;
				// Missing bounds fall back to plus or minus Double.MAX_VALUE, so the range check
				// cannot reject a parsed finite number.
				Double MinValue = -Double.MAX_VALUE; if (dr.getByName("MinValue") != null) MinValue = (Double)dr.getByName("MinValue");
				Double MaxValue = Double.MAX_VALUE; if (dr.getByName("MaxValue") != null) MaxValue = (Double)dr.getByName("MaxValue");
				
				String virtualField = null;
				if (dr.isColumnExists("VirtualField") && !CmnUtil.IsNullOrEmpty(dr.getByName("VirtualField")))
					virtualField = dr.getByName("VirtualField").toString();
				
				String typeObject = null;
				if (dr.isColumnExists("Type_Object") && !CmnUtil.IsNullOrEmpty(dr.getByName("Type_Object")))
					typeObject = dr.getByName("Type_Object").toString();

				// A cell counts as a combo only when VirtualField starts with "FEnum" and
				// Type_Object is set; the editor must also be a ComboEditor for the branch below.
				boolean isComboBox = (virtualField != null && typeObject != null && virtualField.startsWith("FEnum"));
					
				String InfoValue;
				
				if (isComboBox && editor instanceof ComboEditor)
				{
					MADataContext context = new MADataContext();
					
					// The combo's update rules fill a fresh context, and the text comes from its
					// "InfoValueCombo" entry, or is empty when the rules set none.
					editor.getDescribeColumnInfo().Rules.applyUpdateRules((DataKey)editor.getValue(), context, _formManager);
						
					if (!CmnUtil.IsNullOrEmpty(context.get("InfoValueCombo")))
						InfoValue = context.get("InfoValueCombo").toString();
					else
						InfoValue = CmnUtil.EmptyString;
				}
				else 
				{
					if (editor.getValue() == null)
						InfoValue = CmnUtil.EmptyString;
					else
					{
						InfoValue = editor.getValue().toString().trim();
					}
				}
				
				// Accepts comma decimals and en dashes, so "1,5" becomes "1.5" and "–3" becomes
				// "-3" before the numeric pattern sees them.
				InfoValue = InfoValue.replace(",", ".");
				InfoValue = InfoValue.replace("\u2013", "-");
				
				// The normalised text goes back to the editor before any "+" is stripped, so a
				// failed check leaves "+..." in the editor.
				editor.setValue(InfoValue);
				// "+5" sets AddValue and validates "5"; a lone "+" is kept and then fails the
				// numeric pattern.
				if (InfoValue.startsWith("+") && InfoValue.length() > 1)
				{
					AddValue = true;
					
					InfoValue = InfoValue.substring(1);
				}
					
				// Validation
				if (!ValidateStringValue(dataGrid.getContext(), InfoValue, IsRequired, Length, Scale, MinValue, MaxValue))
				{
					result = false;
				}
				else
				{
					if (AddValue && InfoValue.length() > 0)
					{
						// Example: stored value 10 with typed "+2.5" sets the editor to the Double
						// 12.5; a stored value that is neither decimal nor integer counts as 0.
						Object val = dr.getByName(cellName); 
						
						double dbInfoValue = 0;
						if (!CmnUtil.IsNullOrEmpty(val))
						{
							if (CmnUtil.isDecimalString(val))
								dbInfoValue = Double.parseDouble(val.toString());
							else if (CmnUtil.isIntegerString(val))
								dbInfoValue = Integer.parseInt(val.toString());
						}
						
						editor.setValue(Double.parseDouble(InfoValue) + dbInfoValue);
					}
				}
            }
		}
			
    	return result;
    }

    /**
     * InfoValue checking by method before save
     */
    private boolean CheckInfoValueByMethodBeforeSave(DataKey row)
    {
        boolean result = true;

        // Runs only when both CheckMethod and CheckType are set; CheckType "0" is the before-save
        // case, while "1" is handled after saving.
        if (!CmnUtil.IsNullOrEmpty(row.getValue("CheckMethod")) && !CmnUtil.IsNullOrEmpty(row.getValue("CheckType")))
        {
            Object checkType = row.getValue("CheckType");

            if (checkType.toString().equals("0"))
            {
            	String checkMethod = row.getValue("CheckMethod").toString(); 
            	
                // A missing method only shows an alert and leaves the result true, so the dialog
                // still closes.
                if (!CmnUtil.isMethodExists(checkMethod))
                {
                    CmnUtil.showAlertMessage(_context, "Check method not exist.");
                }
                else
                {
	                MADataContext localContext = new MADataContext();
	                localContext.setKey(row);
	                
                	try
					{
                		// If the method throws, the error is logged and shown, and the result
                		// stays true.
                		result = CmnUtil.execCheckMethod(_context, checkMethod, _formManager, formContext, localContext);
					}
                	catch (Exception ex)
					{
                        LogHelper.ExceptionWrite(ex);
                        CmnUtil.showAlertMessage(_context, ex.getMessage());
					}
                }
            }
        }
        return result;
    }
    
	
	/**
	 * String validation for InfoValue
	 */
	private boolean ValidateStringValue(Context ctx, String text, boolean isRequired, Integer length, Integer scale, Double minValue, Double maxValue)
	{
        int textLength = text.length();

        // Empty text passes unless the row is required.
        if (textLength == 0)
        {
            if (isRequired == true)
            {
                CmnUtil.showAlertMessage(ctx, _formManager.str("dbr_InfoForm_ValueRequired"));
                return false;
            }
        }
        else
        {
            // #.1 Fractional separator -----
        	String ndSeparator = ".";
            
            // Accepts an optional leading minus and digits with at most one dot and at least one
            // digit: "12", "-.5" and "3." pass, while "1.2.3" and "+1" fail.
            String  wrkPattern = "^[-]?(\\d+[\\" + ndSeparator + "]?\\d*|\\d*[\\" + ndSeparator + "]?\\d+)$";

            Pattern pattern = Pattern.compile(wrkPattern);
            Matcher matcher = pattern.matcher(text);
            
            if(!matcher.matches())
            {
                CmnUtil.showAlertMessage(ctx, _formManager.str("dbr_NumericValueRequired"));
                return false;
            }

            // #.2 Min/Max values -----
            if (Double.parseDouble(text) < minValue)
            {
                CmnUtil.showAlertMessage(ctx, String.format(_formManager.str("dbr_InfoForm_MinValue"), minValue.toString()));
                return false;
            }
            if (Double.parseDouble(text) > maxValue)
            {
                CmnUtil.showAlertMessage(ctx, String.format(_formManager.str("dbr_InfoForm_MaxValue"), maxValue.toString()));
                return false;
            }

            // #.3 - Check scale
            Pattern patternDecSeparator = Pattern.compile("^[-|\\u2013]?\\d*([\\" + ndSeparator + "]?\\d{0," + scale + "})?$");
            Matcher matcher1 = patternDecSeparator.matcher(text);
            
            if (scale >= 0 && matcher1 != null && !matcher1.matches())
            {
                CmnUtil.showAlertMessage(ctx, String.format(_formManager.str("dbr_InfoForm_InvalidScale"), scale.toString()));
                return false;
            }

            // #.4 - Check length
            if (length > 0)
            {
                // Length counts digits only, since the minus sign and dot are subtracted: "-12.34"
                // has 6 characters, counts as 4, and fails when Length is 3. A Length of 0 or less
                // skips this check.
                int resultLength = textLength;
                Double dvalue = Double.parseDouble(text);

                if (dvalue < 0) 
                	resultLength--;

                if (text.indexOf('.') >= 0) 
                	resultLength--;

                if (resultLength > length)
                {
                    CmnUtil.showAlertMessage(ctx, String.format(_formManager.str("dbr_InfoForm_InvalidLength"), length.toString()));
                    return false;
                }
            }
        }
        return true;
	}


    /**
     * InfoValue check by method after save
     */
    public void CheckInfoValueByMethodAfterSave(DataItem infoFormItem) 
    {
        // Works on the data item's current row; its index is kept so that the finally block can
        // restore the cursor after gotoRow moves it.
        DataKey row = infoFormItem.getRowAsKey();
        
        int currentRowIndex = infoFormItem.getCurrentIndex();

        if (!CmnUtil.IsNullOrEmpty(row.getValue("CheckMethod")) && !CmnUtil.IsNullOrEmpty(row.getValue("CheckType")))
        {
            Object checkType = row.getValue("CheckType");
            // CheckType "1" marks the after-save case.
            if (checkType.toString().equals("1"))
            {
            	String checkMethod = row.getValue("CheckMethod").toString(); 
            	
                if (!CmnUtil.isMethodExists(checkMethod))
                {
                    CmnUtil.showAlertMessage(_context, "After save check method not exist.");
                }
                else
                {
                	MADataContext localContext = new MADataContext();
	                localContext.setKey(row);
	                
	                try
					{
	                	// run the check method, then read InfoTypeCheckRuleViolation.List
	                	formContext.getDataItem(checkMethod).refreshNonQuery(localContext);
						
	                	DataItem di = formContext.getDataItem("InfoTypeCheckRuleViolation.List");
	                	
	                	di.refresh(localContext);
	                	
		                // With no violations, this returns early; the finally block still restores
		                // the current row.
		                if (di.getRowsCount() == 0)
		                	return;
		                
		                //first fill key fields then columns which we need to set
		                DataKey rowKey = infoFormItem.getKey();
		                
		                DataKey updateData = new DataKey();
		                
		                String message = null;
		                
		                for (int i = 0; i < di.getRowsCount(); i++)
		                {
			                for (int j = 0; j < di.getColumnCount(); j++)
			                {
			                	String fieldName = di.getFieldName(j);

			                	if (rowKey.containsKey(fieldName))
			                		rowKey.set(fieldName, di.getField(j, i));
			                	else
			                		updateData.set(fieldName, di.getField(j, i));
			                	
			                	// Only the first non-empty MessageText becomes the alert text.
			                	if (message == null && fieldName.equalsIgnoreCase("MessageText"))
				            		if (!CmnUtil.IsNullOrEmpty(di.getField(j, i)))
				            			message = CmnUtil.getCheckErrorMessage(_formManager, di.getField(j, i).toString(), 
				            					di, formContext, localContext);
				            }
			                
			                // A violation whose key matches no row changes nothing; only columns
			                // that exist in the data item are written.
			                if (infoFormItem.gotoRow(rowKey))
			                {
			                	for (DataKey.KeyItem keyItem: updateData.getKeyItems())
			                	{
			                		if (infoFormItem.isColumnExist(keyItem.key))
			                			infoFormItem.setField(keyItem.key, keyItem.value);
			                	}
			                }
		                }
		                
	                	// #.2 Message
		                if (!CmnUtil.IsNullOrEmpty(message))
							CmnUtil.showAlertMessage(_context, message);
					}
	                catch (Exception ex)
					{
	                    LogHelper.ExceptionWrite(ex);
	                    CmnUtil.showAlertMessage(_context, ex.getMessage());
				    }
	                finally
	                {
	                	infoFormItem.gotoRow(currentRowIndex);
	                }
                }
            }
        }
    }
    
    
    /**
     * InfoValue saving
     */
    public void SaveInfoValue(IMnGrid dataGrid, BaseCellEditor editor)
    {
        MADataContext localContext = new MADataContext();
        // The context is keyed by the grid's current row, so the update and insert statements get
        // that row's fields.
        localContext.setKey(dataGrid.getDataItem().getRowAsKey());
        
        if (editor != null && editor instanceof ComboEditor)
        {
            localContext.set("InfoValue", localContext.get("InfoValueCombo"));
        }

        int rowsAffected = 0;

        try
		{
        	// When no update method is named, rowsAffected stays 0 and the insert always runs.
        	if (!CmnUtil.IsNullOrEmpty(UpdateValueMethod))
        		rowsAffected = MADataObject.ExecuteNonQueryStatement(UpdateValueMethod, formContext, localContext);

            if (rowsAffected == 0) 
            {
            	MADataObject.ExecuteNonQueryStatement(InsertValueMethod, formContext, localContext);
            }
			
            // GridRowStyle is reset to 0 only after the statements succeed; an exception skips
            // this step and is shown and logged.
            if (dataGrid.getDataItem().isColumnExist("GridRowStyle"))
            	dataGrid.getDataItem().setField("GridRowStyle", 0);
		}
        catch (Exception e)
		{
			CmnUtil.showAlertMessage(_context, e.toString());
			LogHelper.ExceptionWrite(e);
		}
    }

    
     
    
    //#endregion
}
