/*
 * Test screen that fills a custom grid with order lines for a fixed order number and ware group,
 * and has a button that opens another instance of itself.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.ArrayList;

public class TestForm extends MnBaseForm  {
	
	CustomGrid _customGrid;
	DataItem di;

	public TestForm() {
		this.layoutId = R.layout.test_route_list;
	}
	
	@Override
	public void onResolveView() {
		_customGrid = (CustomGrid)findViewById(R.id.custom_grid);
		Button btn=(Button)findViewById(R.id.refresh_button);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Request code 0; no result handler exists here.
				startActivityForResult(new Intent(TestForm.this, TestForm.class), 0);
				
			}  
		});
						
		// Two row layouts per grid row, main and additional, with 35 dp converted to pixels for
		// the grid.
		ArrayList<Integer> layoutList = new ArrayList<Integer>();
		layoutList.add(R.layout.order_line_main);
		layoutList.add(R.layout.order_line_additional);
		_customGrid.setRowLayoutList(layoutList, CmnUtil.convertDPtoPX(35, getResources()));
		
		
		MADataContext context = new MADataContext();
		context.set("OrderNumber", "KI0876.57423");
		context.set("WareGroup", 10);
		di=formContext.getDataItem("PPCOrderLine.List.Filter3");
		try {
			// On failure the grid gets no data item and only a generic "error" alert is shown.
			di.refresh(context);
			_customGrid.setDataItem(di);
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, "error");
		}
	}
}
