/*
 * Callback invoked before a filter is applied; returns a boolean result.
 */
package com.velbetra.agent.Controls.GridControls.Common;

public interface OnBeforeApplyFilterListener {
  public boolean onBeforeApplyFilter();
}
