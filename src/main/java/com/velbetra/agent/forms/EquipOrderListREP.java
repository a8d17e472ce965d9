/*
 * Grid form that adds nothing to BaseGrid and inherits all its behaviour.
 */
package com.velbetra.agent.forms;

public class EquipOrderListREP extends BaseGrid {

	public EquipOrderListREP() {
		super();
	}
	
}
