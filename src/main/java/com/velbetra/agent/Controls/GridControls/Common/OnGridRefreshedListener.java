/*
 * Three separate notifications: whole grid, data only, and view only refreshed.
 */
package com.velbetra.agent.Controls.GridControls.Common;

public interface OnGridRefreshedListener {
	void onGridRefreshed();
	
	void onGridDataRefreshed();
	
	void onGridViewRefreshed();
}
