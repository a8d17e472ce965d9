/*
 * Lets info-window code find an outlet by marker id and report action-button and info clicks.
 */
package com.velbetra.agent.forms.outletsmap;

public interface IOutletMarkersController {

	public OutletDescription getOutletDescriptionByMarkerId(String markerId);
	
	public void onActionButtonClick(OutletDescription outlet);
	
	public void onOutletInfoClick(OutletDescription outlet);

}
