/*
 * Hosts AuditPhotoFragment for one defect row. onCreate copies values from formContext into the
 * intent extras the fragment reads; if a required value is missing, it shows an alert that
 * finishes the activity. On leaving by home or back, it first writes any negative
 * deleted-from-queue count through the "WorkReportInfoQA.Insert" data item as IncCntPhoto. Then,
 * if new photos exist, it writes their count and uploads them before returnSuccess. Gallery and
 * camera form actions and activity results are forwarded to the fragment.
 */
package com.velbetra.agent.forms.PhotoGallery;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.MnBaseForm;
import com.velbetra.agent.forms.R;

import java.util.Date;

public class AuditPhotoGalleryActivity extends MnBaseForm {

	/**
	 * Key of the defect row, set in setParametersForClaimKey and used as the key for every
	 * photo-count update.
	 */
	private DataKey _defectDataKey;
	
	AuditPhotoFragment _photoFragment;
	
	
	@Override
	public void onCreated() {
		formActionBar.setTitle(MnGlobals.str("dbr_PhotoGallery_TabTitle"));
		formActionBar.setLogo(R.drawable.ic_bar_accept);
		
		formActionBar.setDisplayUseLogoEnabled(true);
		
		formActionBar.setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The layout, and so the fragment, is created only when the parameters are valid;
		// otherwise _photoFragment stays null, which the other methods check.
		if ( !setParametersForClaimKey() ) {   
			CmnUtil.showAlertNonCancelableMessage(this, MnGlobals.str("dbr_Audit_OpenPhotoFormError"), new CmnUtil.DialogCallback() {
				
				@Override
				public void onDialogSelect(boolean isSuccess) {
					finish();
				}
			});
		} else {               
			setContentView(R.layout.photo_gallery);
			_photoFragment = (AuditPhotoFragment) getSupportFragmentManager().findFragmentById(R.id.photo_fragment);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// The deletion count is written and reset first, then the new-photo count is
				// written and the upload runs.
				checkCountDeletePhotos();
				onUploadPhoto();
				return true;
			}
			default: return super.onOptionsItemSelected(item);
		}
	}
	
	private void checkCountDeletePhotos() {
		// Only negative values are written, and the field is reset so a second exit does not write
		// them again; two queue deletions write IncCntPhoto = -2.
		if ((_photoFragment!= null) && (_photoFragment._countDeletedPhotosFromQueue < 0)) {
			updateCountPhotoInDB(_photoFragment._countDeletedPhotosFromQueue);
			_photoFragment._countDeletedPhotosFromQueue = 0;
		}
	}
	
	private void onUploadPhoto() {
		try {
			int countNewUploadPhotos = 0;
			// A missing fragment or service leaves the count at 0, so nothing is uploaded and only
			// returnSuccess runs.
			if ( (_photoFragment!= null)  && (_photoFragment._photoService != null) )
				countNewUploadPhotos = _photoFragment._photoService.getNewUploadPhotoCount();
				
				
			// For example, 3 new photos write IncCntPhoto = 3 and then start the upload.
			if ( countNewUploadPhotos != 0 ) {
				updateCountPhotoInDB(countNewUploadPhotos);
				_photoFragment.uploadPhoto();
			}	
			returnSuccess();
			
			
		} catch (Exception e) {
			// An exception skips returnSuccess and is shown and logged instead.
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}
	
	
	private void updateCountPhotoInDB(int count) {
		try {
			// A fresh context carries the count and the defect key; errors are alerted and logged
			// without stopping the caller.
			MADataContext localContext = new MADataContext();
			localContext.set("IncCntPhoto", count);
			localContext.setKey(_defectDataKey);
		
			DataItem di = formContext.getDataItem("WorkReportInfoQA.Insert");
			di.refreshNonQuery(localContext);
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}
	
	@Override
	public void onBackPressed() {
		checkCountDeletePhotos();
		// Yes uploads as the home button does, No returns RESULT_CANCELED without uploading, and
		// Cancel stays on the screen.
		if ( (_photoFragment != null) && (_photoFragment._photoService != null) && (_photoFragment._photoService.getNewUploadPhotoCount()!= 0 ) ) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(MnGlobals.str("dbr_Audit_UploadPhotoQuestion"))
			.setPositiveButton(MnGlobals.str("yes"), new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	onUploadPhoto();
			    }
	
			})
			.setNeutralButton(MnGlobals.str("no"), new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	setResult(RESULT_CANCELED);
					finish();
				}
			})
			.setNegativeButton(MnGlobals.str("cancel"), new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			                 // Do nothing
			    }
			}).show();
		} else {
			try {
				returnSuccess();
			} catch (Exception e) { 
				CmnUtil.showAlertMessage(this, e.toString());
				LogHelper.ExceptionWrite(e);
			}
		}
			
		
	}

	/**
	 * Request 1 opens the gallery picker; nothing happens without a fragment or in read-only mode.
	 */
	public void onAddPhotoFromGallery(FormElement e) {
		if (_photoFragment != null) {
			_photoFragment.routePicker(1);
		}
	}
	
	/**
	 * Request 2 opens the camera.
	 */
	public void onAddPhotoFromCamera(FormElement e) {
		if (_photoFragment != null) {
			_photoFragment.routePicker(2);
		}
	}
	
	/**
	 * Returns false when DefectDataRow is not a DataKey, ClientAddressId is null, ProductionDate
	 * or PlanDate is not a Date, or PersonId is null or empty. Extras written before such a
	 * failure stay in the intent. Dates are stored as SQL strings by DateToSQLString.
	 */
	private boolean setParametersForClaimKey() {
		Object oDataKey			= formContext.get("DefectDataRow");
		if (oDataKey == null || !(oDataKey instanceof DataKey))
			return false;
		
		DataKey dataKey			= (DataKey) oDataKey;
		_defectDataKey	= dataKey;
		
		Boolean readOnly		= (Boolean)formContext.get("ReadOnly");
		Integer pickSource      = (Integer)formContext.get("PickSource");
		getIntent().putExtra("ReadOnly",	    readOnly);
		getIntent().putExtra("PickSource",	pickSource);
		
		Object value	= dataKey.getValue("ClientAddressId");
		if (value == null)
			return false;
		getIntent().putExtra("ClientAddressId", value.toString());
		
		
		getIntent().putExtra("WareId",			(String)dataKey.getValue("WareId"));
		getIntent().putExtra("InfoTypeId",		(String)dataKey.getValue("InfoTypeId"));
		
		value = dataKey.getValue("ProductionDate");
		if ((value == null) || (!(value instanceof Date)))
			return false;
		getIntent().putExtra("ProductionDate", CmnUtil.DateToSQLString((Date)value));
		getIntent().putExtra("InterCompanyId", (String)dataKey.getValue("InterCompanyId"));

		value = dataKey.getValue("PlanDate");           
		if ((value == null) || (!(value instanceof Date)))
			return false;
		getIntent().putExtra("PlanDate", CmnUtil.DateToSQLString((Date)value));
		getIntent().putExtra("CRMJobId", (String)dataKey.getValue("CRMJobId"));
		
		value	= formContext.get("PersonId");
		if (CmnUtil.IsNullOrEmpty(value))
			return false;

		getIntent().putExtra("PersonId",value.toString());
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Every result is also forwarded to the fragment.
		_photoFragment.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	} 
}
