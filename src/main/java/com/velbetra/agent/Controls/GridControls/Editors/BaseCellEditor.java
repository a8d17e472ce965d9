package com.velbetra.agent.Controls.GridControls.Editors;

import Common.CmnUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.NumberKeyListener;
import android.view.View;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.DataItem.ColumnInfo;

import java.util.HashMap;

/**
 * Base for grid cell editors. The flow is: initialize binds a cell and builds the dialog, edit
 * opens it, a button routes through onFinishEdit to store the result, applyEditedValue writes back
 * only on Apply, and onEditEnded resets. Subclasses override createDialog and the inner* hooks.
 */
public class BaseCellEditor {

	static final public int DIALOG_RESULT_Apply = 0;			// Dialog was closed with Apply
	static final public int DIALOG_RESULT_Cancel = 1;			// Dialog was closed with Cancel
	static final public int DIALOG_RESULT_Abort = 2;			// Dialog was closed with Abort
	/**
	 * Negative values mean the dialog is not closed. isInitialized treats every value above
	 * NotInitialized (-2) as initialized, so Initialized and all closed results count.
	 */
	static final public int DIALOG_RESULT_Initialized = -1;		// Dialog is created and initialized, but not closed
	static final public int DIALOG_RESULT_NotInitialized = -2;	// Dialog is not created and not initialized, but not closed
	
	protected int editorType;			// Type of editor
	protected IMnGrid _grid;			// Parent grid
	protected ColumnInfo columnInfo;	// MasterColumn info of grid column
	protected ColumnInfo describeColumnInfo;	// columnInfo by which an instance of a specialized editor is created
	protected int rowIndex;				// MasterRow index of grid row
	protected AlertDialog dialog = null;			// Dialog window
	protected int dialogResult = DIALOG_RESULT_NotInitialized;	// Dialog result
	protected OnGridBeforeCloseEditDialogListener onGridBeforeCloseEditDialogListener = null; 	// Handler called before the edit dialog closes
	
	// Apply button handler (dialog button)
	protected DialogInterface.OnClickListener onApplyButtonDialogOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			onApplyClick();
		}
	};
	
	// Apply button handler (view button)
	protected View.OnClickListener onApplyButtonViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onApplyClick();
		}
	};
	
	// Cancel button handler (dialog button)
	protected DialogInterface.OnClickListener onCancelButtonDialogOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			onCancelClick();
		}
	};
	
	// Cancel button handler (view button)
	protected View.OnClickListener onCancelButtonViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onCancelClick();
		}
	};
	
	private DialogInterface.OnDismissListener onDialogDismissListener;		// Dialog dismiss event handler
	
	/**
	 * Event handler for dialog dismissal.
	 * @param listener - event handler
	 */
	public void setOnDialogDismissListener(DialogInterface.OnDismissListener listener) {
		
		onDialogDismissListener = listener;
		
	}
	
	/**
	 * Event handler called before the edit dialog closes.
	 * @param listener - event handler
	 */
	public void setOnGridBeforeCloseEditDialogListener(OnGridBeforeCloseEditDialogListener listener) {
		
		onGridBeforeCloseEditDialogListener = listener;
		
	}
	

	/**
	 * BaseCellEditor constructor
	 * @param _grid - parent grid
	 * @param editorType - editor type
	 */
	public BaseCellEditor(IMnGrid _grid, int editorType) {

		this._grid = _grid;
		this.columnInfo = null;
		this.describeColumnInfo = null;
		this.editorType = editorType;
		
		if (_grid != null) {
			
			dialogResult = DIALOG_RESULT_NotInitialized;
			
		}
		
	}

	/**
	 * Create specialized editor instance
	 * @param parentGrid - parent grid
	 * @param editorType - editor type
	 * @return Specialized instance of editor, or null if the editor type is unknown
	 */
	public static BaseCellEditor createByType(IMnGrid parentGrid, int editorType) {
		
		BaseCellEditor result = null;
		
		// Any type not listed yields null, so callers must check the result.
		switch (editorType) {
		
			case GridFieldExFactory.EDITOR_TYPE_Text:
				result = new TextEditor(parentGrid, editorType);
				break;
	
			case GridFieldExFactory.EDITOR_TYPE_Date:
				result = new DateEditor(parentGrid);
				break;
	
			case GridFieldExFactory.EDITOR_TYPE_Combo:
				result = new ComboEditor(parentGrid);
				break;
				
			case GridFieldExFactory.EDITOR_TYPE_Link:
				result = new LinkCellEditor(parentGrid);
				break;
				
			case GridFieldExFactory.EDITOR_TYPE_CheckBox:
				result = new CheckBoxEditor(parentGrid);
				break;					
	
			// 2006 and 2007 share TextEditor with 2001. The type passed in is what
			// getAcceptedChars switches on.
			case GridFieldExFactory.EDITOR_TYPE_IntEdit:
			case GridFieldExFactory.EDITOR_TYPE_DecEdit:
				result = new TextEditor(parentGrid, editorType);
				break;					

			case GridFieldExFactory.EDITOR_TYPE_InlineTextEdit:
			case GridFieldExFactory.EDITOR_TYPE_InlineIntEdit:
			case GridFieldExFactory.EDITOR_TYPE_InlineDecEdit:
				result = new InlineTextEditor(parentGrid, editorType);
				break;
			
		}
		
		return result;
		
	}
	
	/**
	 * Initialize editor.
	 * @param cell - the cell for which the editor is being created
	 * @param describeColumnInfo - column on the basis of which the instance is created
	 * @return Initialization result (success/failed)
	 */
	public boolean initialize(IGridCell cell, ColumnInfo describeColumnInfo) {

		// Reset first, so any early return leaves isInitialized false.
		dialogResult = DIALOG_RESULT_NotInitialized;
			
		// The cell must not be null. It needs column info, its mapping name must exist in the
		// grid's data item, and its row index must be in 0..rowsCount-1. Otherwise false is
		// returned and columnInfo and rowIndex are left as they were.
		if (_grid != null && cell.getColumnInfo() != null){
			
			if (_grid.getDataItem().isColumnExist(cell.getMappingName())){
				
				if (cell.getRowIndex() >= 0 && cell.getRowIndex() < _grid.getRowsCount()) {
		    	    
					this.columnInfo = cell.getColumnInfo();
					// A null argument falls back to the cell's column, so subclasses can always
					// read describeColumnInfo.
					this.describeColumnInfo = describeColumnInfo == null ? cell.getColumnInfo() : describeColumnInfo;
	    	    	this.rowIndex = cell.getRowIndex();

	    	    	
	    	    	// The dialog is created before innerInitialize because subclass initialization
	    	    	// uses it, for example ComboEditor sets its title.
	    	    	this.dialog = createDialog();
	    	    	if (this.dialog != null) {
	    	    		// The wrapper reads the field when the dismiss happens, so a listener set
	    	    		// after initialize is still called. A null listener is skipped.
	    	    		this.dialog.setOnDismissListener(
	    	    			new DialogInterface.OnDismissListener()
	    	    			{
	    	    	    		public void onDismiss(DialogInterface dialog) {
	    	    	    			if (onDialogDismissListener != null)
	    	    	    				onDialogDismissListener.onDismiss(dialog);
	    	    	    		}
	    	    	    	}
	    	    		);
	    	    	}

	    	    	
	    	    	// Perform editor initialization
	    	    	dialogResult = innerInitialize(cell) ? DIALOG_RESULT_Initialized : dialogResult;
	    	    	
	    	    	// If innerInitialize fails, dialogResult stays NotInitialized and edit() does
	    	    	// nothing.
	    	    	return dialogResult == DIALOG_RESULT_Initialized;
					
	    	    }
				
			}
			
		}

		return false;
	}
	
	/**
	 * Editor initialization. To be performed in child classes
	 * @param cell - the cell for which the editor is being initialized
	 * @return Initialization result (success/failed)
	 */
	protected boolean innerInitialize(IGridCell cell) {
		
		// The default reports failure, so an editor that does not override this can never be
		// opened.
		return false;
		
	}
	
	/**
	 * Creating a dialog. To be performed in child classes
	 * @return Created dialog, or null if the editor has no dialog
	 */
	protected AlertDialog createDialog() {
		
		return null;
		
	}

	/**
	 * Getting the description of a column, on the basis of which an instance of a child editor was created
	 * @return Description of a column, on the basis of which an instance of a child editor was created
	 */
	public ColumnInfo getDescribeColumnInfo(){
		
		return describeColumnInfo;
		
	}
	
	/**
	 * Getting editor initialization status
	 * @return true if the editor is initialized, otherwise false
	 */
	public boolean isInitialized() {
		
		return dialogResult > DIALOG_RESULT_NotInitialized;
		
	}
	
	/**
	 * Getting the result of the editor operation
	 * @return - Results of the editor operation  (Apply (0), Cancel (1), Abort(2))
	 */
	public int getResult() {
		
		return dialogResult;
		
	}
	
	
	/**
	 * Get edit value. To be performed in child classes
	 * @return editing value
	 */
	public Object getValue() {
		
		return null;
		
	}
	
	/**
	 * Set the edit value. To be performed in child classes
	 * @param value - set value
	 */
	public void setValue(Object value) {

	}
	
	/**
	 * Getting the description of a column, 
	 * @return Description of a column
	 */
	public ColumnInfo getColumnInfo(){
		
		return columnInfo;
		
	}

	/**
	 * Getting the MappingName of a column
	 * @return MappingName of a column
	 */
	public String getMappingName(){
		
		return columnInfo == null ? null : columnInfo.Name;
		
	}
	
	/**
	 * Get the index of the row on which the editor dialogue is raised
	 * @return - Index of the row on which the editor dialogue is raised
	 */
	public int getRowIndex() {
		
		return rowIndex;
		
	}
	

	/**
	 * Get parent grid
	 * @return Parent grid
	 */
	public IMnGrid getParentGrid() {

		return _grid;
		
	}
	
	/**
	 * Get the type of editor
	 * @return Editor type
	 */
	public int getEditorType() {

		return editorType;
		
	}
	
	/**
	 * Restore edit value and results for inline editors. To be performed in relevant child editors classes
	 * @param cell - grid cell, where editor is display
	 */
	public void restoreInlineEdit(IGridCell cell) {
		
	}
	
	/**
	 * Open editor if it is initialized
	 */
	public void edit(IGridCell cell) {
		
		// Does nothing if initialize failed or onEditEnded has run since.
		if (isInitialized()) {
			
			innerEdit(cell);
			
		}
		
	}
	
	/**
	 * Open editor. To be performed in child classes
	 * @param cell
	 */
	protected void innerEdit(IGridCell cell) {

	}
	
	/**
	 * Process editor shutdown
	 * @param result - Editor closed with result (Apply (0), Cancel (1), Abort(2))
	 * @return true - Editor closed successfully, false - Editor preserved
	 */
	private boolean onFinishEdit(int result) {
		
		// Without a listener, closing always proceeds. A listener may veto by returning false.
		boolean bCloseDialog = onGridBeforeCloseEditDialogListener == null;
		if (!bCloseDialog){
			
			// Abort is reported to the listener as Apply.
			int dialogResultLocal = result == BaseCellEditor.DIALOG_RESULT_Abort ? BaseCellEditor.DIALOG_RESULT_Apply : result;
			
            bCloseDialog = onGridBeforeCloseEditDialogListener.onGridBeforeCloseEditDialog(this, dialogResultLocal);

        }

		// For type 2004 the listener's answer becomes the result: Apply if allowed, Cancel if
		// vetoed. The editor closes either way.
		if (this.editorType == GridFieldExFactory.EDITOR_TYPE_Link) {
			
			result = bCloseDialog ? BaseCellEditor.DIALOG_RESULT_Apply : BaseCellEditor.DIALOG_RESULT_Cancel;
			
		} else if (result == BaseCellEditor.DIALOG_RESULT_Abort){
			
			// An allowed Abort becomes Apply. A vetoed Abort stays Abort but still closes.
			result = bCloseDialog ? BaseCellEditor.DIALOG_RESULT_Apply : BaseCellEditor.DIALOG_RESULT_Abort;
			
		} else if (!bCloseDialog){
			
			// Only Apply or Cancel on other types can be vetoed. The dialog then stays open and
			// dialogResult is unchanged.
			return false;
			
		}
		
		// Stored before any dismiss listener runs, so the listener can read getResult.
		this.dialogResult = result;

		if (dialog == null) {

			// Editors without a dialog get no dismiss event, so the listener is called directly
			// with null. This path requires a listener to have been set.
			onDialogDismissListener.onDismiss(null);

		} else {
    	
			if (dialog.isShowing()){
				dialog.dismiss();
			}
			// The reference is dropped, so the next initialize creates a new dialog.
			dialog = null;

		}
		
		return true;
	
	}
	
	

	/**
	 * Processing of the dialog closure
	 */
	protected void onCloseDialog() {
		
		
	}
	
	
	/**
	 * Apply edit value to original data (for editor window)
	 */
	public void applyEditedValue() {
		
		// Only Apply writes back, including an Abort that the listener allowed.
		if(dialogResult == BaseCellEditor.DIALOG_RESULT_Apply){
			
			innerApplyEditedValue();
			
		}
		
	}

	/**
	 * Apply edit value to original data. To be performed in child classes
	 */
	protected void innerApplyEditedValue() {

	}

	/**
	 * Do at the end of edit
	 */
	public void onEditEnded() {
		
		// isInitialized is false until the next initialize. A rowIndex of -1 marks no row.
		// describeColumnInfo is kept.
		dialogResult = DIALOG_RESULT_NotInitialized;
		columnInfo = null;
		rowIndex = -1;
		
	}	

	
	
	
	/**
	 * Process the button Apply event
	 * @return Close editor or not
	 */
	public boolean onApplyClick() {

        return onFinishEdit(BaseCellEditor.DIALOG_RESULT_Apply);
        
	}

	/**
	 * Process the button Cancel event
	 * @return Close editor or not
	 */
	public boolean onCancelClick() {

        return onFinishEdit(BaseCellEditor.DIALOG_RESULT_Cancel);

	}	
	
	/**
	 * Process edit abort
	 * @return Close editor or not
	 */
	protected boolean onAbortEdit() {

        return onFinishEdit(BaseCellEditor.DIALOG_RESULT_Abort);

	}
	
	
	
	/**
	 * Processing actions on a column of type "Action"
	 * @param columnActionString - Action value
	 * @return Dictionary with results of parsing the value of the cell
	 */
	protected static HashMap<String, String> parsColumnAction(String columnActionString) {
		
		// The format is "key:value" entries separated by commas. For example "Default:New, Flag"
		// gives {Default=New, Flag=""}. Keys and values are trimmed, entries with two or more
		// colons are dropped, and a repeated key keeps its last value. Null or empty input gives
		// an empty map.
		HashMap<String, String> dict = new HashMap<String, String>();
        if (!CmnUtil.IsNullOrEmpty(columnActionString)) {
            
            String[] arrRules = columnActionString.split(",");
            for (String strRule : arrRules) {
            
                String[] args = strRule.split(":");
                if (args.length <= 2) {

                    dict.put(args[0].trim(), args.length > 1 ? args[1].trim() : CmnUtil.EmptyString);
                    
                }
            
            }

        }

        return dict;

	}
	
	
	/**
	 *  Allowable symbols (as amount of float/integer) fo current editor type
	 * @return Array of accepted symbols
	 */
	protected char[] getAcceptedChars(){
		
		// 2006 and 2009 allow digits and signs. 2007 and 2010 also allow '.'. Any other type gets
		// an empty array, and the key listener then accepts no character.
		char[] acceptedChars;
		
		switch(editorType) {
		
		case GridFieldExFactory.EDITOR_TYPE_IntEdit:
		case GridFieldExFactory.EDITOR_TYPE_InlineIntEdit:
			acceptedChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '+' };
			break;
		case GridFieldExFactory.EDITOR_TYPE_DecEdit:
		case GridFieldExFactory.EDITOR_TYPE_InlineDecEdit:
			acceptedChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '+', '.' };
			break;
		default:
			acceptedChars = new char[] {};
        
		}
		
		return acceptedChars;
		
	}

	// Numbers keyboard listener
	protected class BaseNumberKeyListener extends NumberKeyListener {
		private char[] _acceptedChars;				// Allowed characters
		private boolean _allowDecimal = false;		// Wether number has decimal digits
		
		
		protected BaseNumberKeyListener(char[] acceptedChars, boolean isAllowDecimal)
		{
			_acceptedChars = acceptedChars;
			_allowDecimal = isAllowDecimal;
		}
		
		
		/**
		 * Set the flag that the value can have several digits after the decimal point
		 * @param isAllowDecimal
		 */
		protected void setAllowDecimal(boolean isAllowDecimal) {
			_allowDecimal = isAllowDecimal;
		}
		
		/**
		 * Get the value of the flag of the possibility of setting multiple decimal digits
		 * @return
		 */
		protected boolean isAllowDecimal() {
			
			return _allowDecimal;

		}

		/**
		 * Set allowed characters. Have to call this method before rendering the data in the cell
		 * @param acceptedChars
		 */
		protected void setAcceptedChars(char[] acceptedChars)
		{
			_acceptedChars = acceptedChars;
		}
		

		@Override
		protected char[] getAcceptedChars() {
			
			return _acceptedChars;

		}
		
		@Override
		public int getInputType() {
			int res = android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED;
			
			if (_allowDecimal) res |= android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
			
			return res;
		}
		
	}
	
}
