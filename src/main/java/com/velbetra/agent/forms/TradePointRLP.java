/*
 * Shows a trade point's RLP rows in a custom grid under the address label. onResolveView looks up
 * the grid, the period filter combo and its caption, the tablet and phone period selectors and the
 * period list. It then styles the main grid's rows and divider, and lets the base form resolve the
 * rest last.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;

public class TradePointRLP extends MnBaseForm {
	private CustomGrid rlpDataGrid;
	private ComboBox cbPeriodFilter;
	private TextView lblPeriodFilterCaption;
	private TextView comment;
	private View tabletPeriodSelector;
	private View phonePeriodSelector;
	private CustomGrid listRLPPeriod;
	
	public TradePointRLP() {
		layoutId = R.layout.trade_point_rlp;
	}
	
	@Override
	public void onResolveView() {
		rlpDataGrid = (CustomGrid)findViewById(R.id.grid);
		cbPeriodFilter = (ComboBox)findViewById(R.id.period_filter);
		lblPeriodFilterCaption = (TextView)findViewById(R.id.period_filter_caption);
		comment = (TextView)findViewById(R.id.comment);
		tabletPeriodSelector = findViewById(R.id.tablet_period_selector);
		phonePeriodSelector = findViewById(R.id.phone_period_selector);
		listRLPPeriod = (CustomGrid)findViewById(R.id.rlp_period_list);
		
		CmnUtil.assignAddressLabel(this, comment);
		
		// The grid is styled only when the layout contains it, so a layout without R.id.grid still
		// resolves.
		if (rlpDataGrid != null) {
			rlpDataGrid.setRowLayout(R.layout.trade_point_rlp_line, 10);
			rlpDataGrid.setDivider(new ColorDrawable(Color.parseColor("#000000")));
			// The divider is a solid black line whose height is converted from 1 dp to pixels for
			// the current screen.
			rlpDataGrid.setDividerHeight(CmnUtil.convertDPtoPX(1, getResources()));
		}
		// super.onResolveView runs after these fields are set, unlike in TradePoint, where it runs
		// first.
		super.onResolveView();
	}
}
