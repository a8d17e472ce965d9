/*
 * Order list form that, once its view resolves, binds the grid and comment views and fills the
 * comment through CmnUtil.assignAddressLabel.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;

public class OrderList extends MnBaseForm {

	private Grid dataGrid;
	private TextView comment;

	@Override
	public void onResolveView() {
		super.onResolveView();
		dataGrid = (Grid) findViewById(R.id.grid);
		comment = (TextView) findViewById(R.id.comment);
		CmnUtil.assignAddressLabel(this, comment);
	}
}
