/*
 * Callback that decides whether a link rule's condition string holds.
 */
package com.velbetra.agent.Controls.GridControls.Editors;

public interface OnGridLinkCellCheckConditionListener 
{
	/**
	 * Проверка условия выбора 
	 */
	boolean OnGridLinkCellCheckCondition(String condition);
}
