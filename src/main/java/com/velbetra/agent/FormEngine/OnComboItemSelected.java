/*
 * Callback that receives the selected data item and its index.
 */
package com.velbetra.agent.FormEngine;

import com.velbetra.agent.DataItem.DataItem;

interface OnComboItemSelected {

	public void onItemSelected(DataItem dataItem, int index);

}
