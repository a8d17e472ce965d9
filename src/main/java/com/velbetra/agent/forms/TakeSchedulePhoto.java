/*
 * Camera form that saves through the schedule-image insert data item and hides its action bar.
 */
package com.velbetra.agent.forms;

public class TakeSchedulePhoto extends TakeCameraPicture {

	public TakeSchedulePhoto()
	{
		super();
		saveDBMethod = "CRMJobScheduleImage.Insert";
	}
	
	@Override 
    public void onCreated()
    {
		super.onCreated();
		
		formActionBar.hide();
    
    }
}
