/*
 * Extends the ScheduleTask form with photo capture for a claim. onCreated copies the current grid
 * row's point and line values into the intent extras. It then connects the camera and gallery
 * icons to the embedded ClaimPhotoFragment. Activity results from those pickers are passed to the
 * fragment, and on save the photos are uploaded before the task itself is saved.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.velbetra.agent.Controls.ActivityCaption;
import com.velbetra.agent.Controls.TopBar;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.forms.PhotoGallery.ClaimPhotoFragment;

public class ComplainDescribe extends ScheduleTask
{
	protected ActivityCaption formCaption;
	protected TopBar bottomBar;
	protected ClaimPhotoFragment claimPhotoFragment;
	

	public ComplainDescribe()
	{
		layoutId = R.layout.complain_decribe;
	}

	@Override
	public void onCreated() {
		super.onCreated();
		
		setParametersForClaimKey();
		
		ImageView ivAddPhotoCamera = (ImageView) findViewById(R.id.iv_add_photo_camera);
		// The fragment is looked up only when the camera icon exists. Without that icon
		// claimPhotoFragment stays null, and the gallery icon's click does nothing.
		if (ivAddPhotoCamera != null)
		{
			claimPhotoFragment = ((ClaimPhotoFragment)(getSupportFragmentManager().findFragmentById(R.id.claim_photo_fragment_response)));
			claimPhotoFragment.setReadOnly(false); 
			
			ivAddPhotoCamera.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (claimPhotoFragment != null)
		                claimPhotoFragment.doTakePhoto();
				}
			});
		}
		
		ImageView ivAddPhotoGallery = (ImageView) findViewById(R.id.iv_add_photo_gallery);
		if (ivAddPhotoGallery != null)
		{
			ivAddPhotoGallery.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					if (claimPhotoFragment != null) {
		                claimPhotoFragment.doPickGallery();
					}
				}
			});
		}
	}
	
	@Override
	public void onResolveView()
	{
		super.onResolveView(); 
		bottomBar = (TopBar) findViewById(R.id.bottom_toolbar);
		formCaption = (ActivityCaption)findViewById(R.id.formCaption);
	}
	
	/**
	 * Missing fields become defaults in the extras: no PointId gives CmnUtil.EmptyString, and no
	 * PointType or LineNumber gives 0. PointId goes through toString, while the other two are
	 * cast, so they must be Integer when present.
	 */
	private void setParametersForClaimKey()
	{
		Object pointIdField = dataGrid.dataItem.getField("PointId");
		String PointID = pointIdField != null ? pointIdField.toString() : null;
		if (PointID == null)
			PointID = CmnUtil.EmptyString;
		
		Integer PointType = (Integer) dataGrid.dataItem.getField("PointType");
		if (PointType == null)
			PointType = 0;
			
		Integer LineNumber = (Integer) dataGrid.dataItem.getField("LineNumber");
		if (LineNumber == null)
			LineNumber = 0;
		
		getIntent().putExtra("PointId", PointID);
		getIntent().putExtra("PointType", PointType);
		getIntent().putExtra("LineNumber", LineNumber);
		
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    	claimPhotoFragment.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }    
	
	@Override
	public void onSaveTask(FormElement saveElement) throws Exception
	{
		// Photos are uploaded first; if the upload throws, the task save below is not reached.
		claimPhotoFragment.uploadPhoto();
		super.onSaveTask(saveElement);
	}
}
