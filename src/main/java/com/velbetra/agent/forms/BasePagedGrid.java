/*
 * Shows a grid's rows one at a time, with forward and backward buttons and a position label.
 * onResolveView finds the widgets, disables both buttons and registers this form with the form
 * manager for a callback after initialization. onRefreshEvent then labels the grid's data item and
 * enables forward when there is more than one row. Each click moves the data item by one row,
 * updates the button states and label, and redraws the grid.
 */
package com.velbetra.agent.forms;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementGrid;
import com.velbetra.agent.FormEngine.FormManager;

public class BasePagedGrid extends MnBaseForm implements FormManager.RefreshHandle
{
	private Grid dataGrid;
	private Button navigateForward;
	private Button navigateBackward;
	private TextView textView;
	
	/**
	 * Uses the paged grid layout, whose grid, button and label ids onResolveView looks up.
	 */
	public BasePagedGrid()
	{
		layoutId = R.layout.generic_form_xgrid;
	}

	@Override
	public void onResolveView()
	{
		super.onResolveView();
		dataGrid = (Grid) findViewById(R.id.grid);
		
		navigateForward = (Button) findViewById(R.id.navigateForward);
		navigateBackward = (Button) findViewById(R.id.navigateBackward);
		textView = (TextView) findViewById(R.id.navigateText);
		
		// Both buttons start disabled, so no row can be moved to before a grid refresh event has
		// reported its rows.
		navigateForward.setEnabled(false);
		navigateBackward.setEnabled(false);

		navigateForward.setOnClickListener(new ForwardClickListener());
		navigateBackward.setOnClickListener(new BackwardClickListener());
		
		formManager.setAfterInitialize(this); 
	}
	
	@Override
	public void onRefreshEvent(FormElement formElement)
	{
		if (formElement instanceof FormElementGrid) {
			DataItem di = formElement.getDataItem();
			updateNavigationLabel(di);
			
			if (di.getRowsCount() > 1)
				navigateForward.setEnabled(true);
		}
	}
	
	/**
	 * The label shows a one-based position: index 0 of 5 rows is formatted with 1 and 5. With no
	 * rows, a separate empty message is shown.
	 */
	private void updateNavigationLabel(DataItem di) {
		if (di.getRowsCount() == 0) {
			textView.setText(formManager.str("dbr_PagedGrid_EmptyRows"));
		}
		else {
			textView.setText(String.format(
					formManager.str("dbr_PagedGrid_CurrentRow"), 
					di.getCurrentIndex() + 1, 
					di.getRowsCount()));
		}
	}

	public class ForwardClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view)
		{
			FormElement formElement = formManager
					.getElementByView(dataGrid);
			DataItem di = formElement.getDataItem();
			formElement.getDataItem().gotoRow(di.getCurrentIndex() + 1);
			
			navigateBackward.setEnabled(true);
			
			// After moving, forward is turned off on the last row: with 5 rows, reaching index 4
			// gives 4 + 1 == 5.
			if (di.getCurrentIndex() + 1 == di.getRowsCount())
				navigateForward.setEnabled(false);
			
			updateNavigationLabel(di);
			dataGrid.refreshView();
		}
	}
	
	public class BackwardClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			FormElement formElement = formManager
					.getElementByView(dataGrid);
			DataItem di = formElement.getDataItem();
			formElement.getDataItem().gotoRow(di.getCurrentIndex() - 1);
			
			navigateForward.setEnabled(true);
			
			// Backward is turned off once the move lands on index 0, the first row.
			if (di.getCurrentIndex() == 0)
				navigateBackward.setEnabled(false);
			
			updateNavigationLabel(di);
			dataGrid.refreshView();
		}
	}
}
