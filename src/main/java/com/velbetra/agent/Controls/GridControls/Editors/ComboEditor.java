/*
 * Lets a grid cell take its value from a list dataset shown in a dialog. The base initialize first
 * calls createDialog, which wires the adapter and the selection handler. innerInitialize then
 * loads the list through the column's exec rules and EditorMethod, optionally adds a default row,
 * binds the adapter and positions the list on the key that the sync rules derive from the grid
 * data. Picking a row moves the list cursor and takes the Apply path, and applying runs the
 * column's update rules from the list's current row into the grid data item.
 */
package com.velbetra.agent.Controls.GridControls.Editors;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboItemView;
import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ComboEditor extends BaseCellEditor {

	public ComboEditor(IMnGrid _grid) {

		super(_grid, GridFieldExFactory.EDITOR_TYPE_Combo);

	}

	
	/**
	 * The base initialize calls this before innerInitialize, so the dialog exists when the title,
	 * data and selection are set; dataAdapter and itemSelected are field initializers, so they are
	 * already assigned by then.
	 */
	@Override
	protected AlertDialog createDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(_grid.getContext());
		
		// A tap on an item both selects and applies through itemSelected, so the dialog has no
		// positive button; Cancel is the only way to close it without a choice.
		builder.setAdapter(dataAdapter, itemSelected);
		
		builder.setNegativeButton(MnGlobals.str("cancel"), onCancelButtonDialogOnClickListener);
		
		return builder.create();			

	}
	
	@Override
	protected boolean innerInitialize(IGridCell cell) {
		
		// The title falls back step by step, for example an empty describe header with a header of
		// Qty gives Qty, and if both headers are empty the column Name is used.
		String title = describeColumnInfo.getHdrText();
		
		if(CmnUtil.IsNullOrEmpty(title))
		{
			title = columnInfo.getHdrText();
			
			if(CmnUtil.IsNullOrEmpty(title))
			{
				title = columnInfo.Name;
			}
		}
		
		dialog.setTitle(title);
		
		// Make a data set for the drop-down list
		MADataContext listItemContext = new MADataContext();
		
		// The exec rules read the grid's data item into listItemContext, and the dataset named by
		// EditorMethod is then taken from that context.
		describeColumnInfo.Rules.applyExecRules(_grid.getDataItem(), listItemContext);
		listItem = listItemContext.getDataItem(describeColumnInfo.EditorMethod);
		
		try {
			
			listItem.refresh();
			
		} catch (Exception e) {
			
			// On failure the exception text is shown and logged, and returning false leaves the
			// editor not initialized, so edit will not open it.
			CmnUtil.showAlertMessage(_grid.getContext(), e.toString());
			LogHelper.ExceptionWrite(e);
			
			return false;
			
		}
		
		fillVisibleColumns();

		// Action is a comma list of key:value pairs. A Default key adds a placeholder row whose
		// key columns are null and whose visible columns show the resource string for the Default
		// value; hidden non-key columns are not set.
		HashMap<String, String> columnActions = parsColumnAction(describeColumnInfo.Action);
		if (columnActions.containsKey("Default")) {
			
			listItem.gotoRow(0);
			listItem.add();
			
			// Assign default values to the fields
	        for (int i = 0; i < listItem.getColumnCount(); i++) {
	        	
	            ColumnInfo colInfo = listItem.getColumnInfo(i);
	            if (colInfo != null) {
	                
	            	if (colInfo.IsKeyColumn) {
	                
	            		listItem.setField(i, null);
	                
	            	} else if (!colInfo.IsHidden) {
	                
	            		listItem.setField(i, _grid.getResourceProvider().getStringValue(columnActions.get("Default")));
	                
	            	}
	            
	            }
	        
	        }
			
			
		}
        
		// This must follow the assignment of listItem, because the adapter keeps the DataItem
		// reference it sees at this moment.
		dataAdapter.setData(this);
        dataAdapter.notifyDataSetChanged();
        
		// Now we need to put current item key there as current index
        DataKey listKey = listItem.getKey();

        // The sync rules fill listKey from the grid's data, so the key names the item the cell
        // holds now; setValue then moves the list cursor and the list view selection to it.
        describeColumnInfo.Rules.applySyncRules(_grid.getDataItem().getContext(), _grid.getDataItem(), listKey);
        
        setValue(listKey);

        
		return true;
		
	}
	
	private DataItem listItem;

	@Override
	public Object getValue() {

		// isInitialized is true for any result above NotInitialized, so the key stays available
		// after Apply, Cancel or Abort until onEditEnded resets the state.
		return isInitialized() && listItem != null ? listItem.getRowAsKey() : null;
		
	}
	
	@Override
	public void setValue(Object value) {
		
		// Only a DataKey moves the cursor; null or any other type leaves the list position and the
		// selection unchanged.
		if (value != null && (value instanceof DataKey)) {
			
			listItem.gotoRow((DataKey)value);
			
			dialog.getListView().setSelection(listItem.getCurrentIndex());
			
		}
		
	}	
	
	@Override
	protected void innerApplyEditedValue() {
		
		Object value = getValue();
		// The update rules take the list's current row as the source and the grid's data item as
		// the target; nothing is written when getValue gives null.
		if (value != null) {
			
			describeColumnInfo.Rules.applyUpdateRules(listItem, _grid.getDataItem(), null);
			
		}
		
	}

	@Override
	protected void innerEdit(IGridCell cell) {
		
		dialog.show();
		
		// Widens the shown dialog to the full parent width and centers it.
		WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
		
		WMLP.width = WindowManager.LayoutParams.FILL_PARENT;
		WMLP.gravity = Gravity.CENTER;
		
		dialog.getWindow().setAttributes(WMLP);
		
	}
	
    private DataItem getListItem() {
    	
    	return listItem;
    	
    }	

	
    // Currently visible columns of the dataset
    private ArrayList<ColumnInfo>  visibleColumns = new ArrayList<ColumnInfo>();
    
    /**
     * Fill array of visible fields
     */
    private void fillVisibleColumns(){
    	
    	// Clearing first keeps a repeated initialize from adding the same columns twice.
    	visibleColumns.clear();
    	
    	if (listItem != null) {

        	// Fill the list of visible fields
            for (int i = 0; i < listItem.getColumnCount(); i++) {
            	
                ColumnInfo colInfo = listItem.getColumnInfo(i);
                if (colInfo != null && !colInfo.IsHidden) {
                	
                	visibleColumns.add(colInfo);
                	
                }
                
            }	 
            
            // Collections.sort is stable, so columns with equal ViewOrder keep their dataset index
            // order.
            Collections.sort(visibleColumns, columnViewOrderComparator);
            
            
    	}
    	
    }

    
    
    Comparator<ColumnInfo> columnViewOrderComparator = new Comparator<ColumnInfo>() {
    	
        public int compare(ColumnInfo obj1, ColumnInfo obj2) {

        	// Comparing with less-than and greater-than, rather than subtracting, cannot overflow
        	// for extreme ViewOrder values.
        	return obj1.ViewOrder < obj2.ViewOrder ? -1 : obj1.ViewOrder > obj2.ViewOrder ? 1 : 0;
        	
        };
        
	};

    

    //*********************************************************************************************************************************
    //    ------------------- Data source operations ---------------------

	/**
	 * Class for data source
	 *
	 */
    public class ComboDataAdapter extends BaseAdapter {
		
        private DataItem dataItem;
        
		@Override
		public int getViewTypeCount() {

			return 1;
			
		}
		
		
        @Override
        public int getCount() {

        	// No rows are reported until setData has been called.
        	return dataItem == null ? 0 : dataItem.getRowsCount();

        }

        @Override
        public Object getItem(int position) {

        	return dataItem == null ? null : dataItem.getDataRow(position);

        }

        @Override
        public long getItemId(int position) {

        	return position;

        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	// Delegates to the owning editor, which reuses convertView when it is a ComboItemView.
        	return dialog.getItemView(convertView, position);

        }


        
        // -------------- Work with a single item visualization -------------
        
        // Reference to the document list
        private ComboEditor dialog = null; 

        // Set data source
        public void setData(ComboEditor dialog) {

            this.dialog = dialog;
            // The reference is taken once, so if listItem is assigned again the adapter needs
            // another setData.
            this.dataItem = dialog.getListItem();

        }

                
    	
    }

    // Data source
    private ComboDataAdapter dataAdapter = new ComboDataAdapter();
    
    
    /**
     * Get the item view
     * @param view - item view
     * @param index - item index
     * @return
     */
    public ComboItemView getItemView(View view, int index) {
    	
    	ComboItemView itemView = null;
    	
    	// When the list is missing or the index is out of range, this method returns an empty
    	// ComboItemView.
    	if(listItem != null && index>=0 && index<=listItem.getRowsCount()) {
    		if(view != null && view instanceof ComboItemView)
    			itemView = fillView((ComboItemView)view, index);
    		else
    			itemView = getView(index);
    	} else {
    		
    		itemView = new ComboItemView(_grid.getContext()); 
    		
    	}
        
    	return itemView;

    }

    // Get the element view
    private ComboItemView getView(int index){
    	
    	ComboItemView itemView = null;
    	
    	DataRow row = listItem.getDataRow(index);
        if (row == null) {
	            
        	itemView = null;

        } else {
        
        	itemView = new ComboItemView(_grid.getContext());
        	
        	int totalPercentWidth = 0;
        	ArrayList<View> unsizedColumns = new ArrayList<View>();
        	
        	for (ColumnInfo column : visibleColumns) {
        		
        		TextView tv = createView(row.getByName(column.Name));
        		
        		// createView always sets TableRow.LayoutParams, so this cast holds.
        		TableRow.LayoutParams pars = (TableRow.LayoutParams) tv.getLayoutParams();
        		
        		// A fixed Width in pixels takes no share of the spare space. A WidthPercent of 30
        		// becomes weight 0.3 and adds 30 to the percent total. A column with neither
        		// starts with weight 1.
        		if(column.Width > 0)
        		{
        			pars.width = column.Width;
        			pars.weight = 0f;
        			
        		}else if(column.WidthPercent > 0)
        		{
        			pars.width = 0;
        			pars.weight = (float)column.WidthPercent/100f;
        			
        			totalPercentWidth += column.WidthPercent;
        		}
        		else
        		{
        			unsizedColumns.add(tv);
        			pars.width = 0;
        			pars.weight = 1f;
        		}
        		
        		itemView.addChildView(column.Name, tv);
	            
        	}
        	
        	// The percent left over is shared among the columns with no width. For example, a
        	// total of 30 with three such columns gives a delta of 70 and a colWidth of 23, so the
        	// weights are 0.23, 0.23 and 0.24. When the total is 100 or more, these columns keep
        	// weight 1.
        	if(unsizedColumns.size()>0 && totalPercentWidth < 100)
        	{
        		int delta = 100 - totalPercentWidth;
        		int colWidth = delta / unsizedColumns.size();
        		int curDelta = 0;
        		int pos = 0;
        		
        		//Divide the remaining width among columns without width
        		for(View v : unsizedColumns)
        		{
        			// TableRow.LayoutParams extends LinearLayout.LayoutParams, so this adjusts the
        			// same params object that was set above.
        			LinearLayout.LayoutParams pars = (LinearLayout.LayoutParams)v.getLayoutParams(); 
        			pars.width = 0;
        			
        			//If not last
        			if(pos < unsizedColumns.size()-1)
        			{
        				pars.weight = (float)colWidth / 100f;
        				
        				curDelta += colWidth;
        			}
        			else //If last
        			{
        				// The last column takes whatever integer division left over, so the shares
        				// add up to exactly the delta.
        				pars.weight = (float)(delta - curDelta) / 100f;
        				
        			}
        			
        			pos++;
        		}
        		
        		
        	}
        	
        }
        
    	return itemView;

    }

    
    // Populate the item view with data
    private ComboItemView fillView(ComboItemView view, int index){
    	
    	ComboItemView itemView = null;
    	
    	if (view == null) {
    		
    		itemView = null;
    		
    	} else {
    	
    		itemView = view;
    		
        	DataRow row = listItem.getDataRow(index);
            if (row == null) {
    	            
            	itemView = null;

            } else {
            

            	// Children are matched by the column name that getView registered; a column with
            	// no matching child keeps its old content in the reused view.
            	for (ColumnInfo column : visibleColumns) {
            	
            		View v = itemView.getChildView(column.Name);
            		if (v != null) {
            			
                		Object value = row.getByName(column.Name);
                		
            			if (v instanceof TextView) {

            				((TextView)v).setText(CmnUtil.ValueToVisibleString(_grid.getContext(), value));

            			}
            			
            		}
            		
            	}	            
            
            }
            
    	}

    	return itemView;
    	
    }


    // Create a view to place an element in the grid cell
    private TextView createView(Object value){
    	
    	TextView tv = new TextView(_grid.getContext());
    	
    	// getView casts these params back to TableRow.LayoutParams, so this type must stay.
    	TableRow.LayoutParams pars = new TableRow.LayoutParams(
    			LinearLayout.LayoutParams.WRAP_CONTENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT);
    	pars.setMargins(1, 1, 1, 1);
    	tv.setLayoutParams(pars);
    	tv.setPadding(5, 10, 5, 10);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    	tv.setText(CmnUtil.ValueToVisibleString(_grid.getContext(), value));

    	return tv;
    	
    }
    
    
    public DataItem getDataItem() {
    	
    	return listItem;
    	
    }
    
    
    
    // ------------------------ Process list item selection ---------------------------


    // Process list item selection
    private DialogInterface.OnClickListener itemSelected = new DialogInterface.OnClickListener() {
		
        public void onClick(DialogInterface dialog, int item) {

        	// The click position is used as the dataset row index, which matches the adapter,
        	// since getItem maps a position to getDataRow(position).
        	listItem.gotoRow(item);

            // Going through the Apply handler lets onFinishEdit consult the before-close listener
            // before dialogResult is set.
            onApplyButtonDialogOnClickListener.onClick(dialog, item);

    	    
        }
    
    };
    
    
    

}
