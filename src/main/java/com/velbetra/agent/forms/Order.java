/*
 * Order form whose layout is chosen in the constructor; when the view is resolved it finds two
 * grids and the comment text view and gives the comment view to CmnUtil.assignAddressLabel.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;

public class Order extends MnBaseForm {

	private Grid gridDocument;
	private Grid gridLines;

	private TextView comment;

	public Order() {
		layoutId = R.layout.order;
	}
	
	@Override
	public void onResolveView() {
		super.onResolveView();
		gridDocument = (Grid) findViewById(R.id.gridDocument);
		gridLines = (Grid) findViewById(R.id.gridLines);
		comment = (TextView) findViewById(R.id.comment);
        CmnUtil.assignAddressLabel(this, comment);
	}
}
