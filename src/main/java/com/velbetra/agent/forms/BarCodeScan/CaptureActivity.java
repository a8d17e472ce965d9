/*
 * Scanner screen that applies a selected barcode to work-report data in one of four ways, chosen
 * by an integer stored under action in the form context. onSelectBarCode saves the code under
 * BarCode and dispatches to a workflow. Each workflow runs named data items against the context,
 * where a positive row count means the step matched. Success paths either call returnSuccess at
 * once or show a message whose dismissal calls it. Rejections and some failures restart the
 * preview so the user can scan again.
 */
package com.velbetra.agent.forms.BarCodeScan;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.view.SurfaceHolder;

import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.forms.EquipOrderCreator;

public final class CaptureActivity extends BaseCaptureActivity implements SurfaceHolder.Callback {
	
	@Override
	public void onSelectBarCode(String barCode) {
		
		// A missing action entry makes the unboxing below throw a NullPointerException; values
		// other than 0 to 3 fall through every branch and leave the screen as it is.
		Integer actionMode = (Integer)formContext.get("action");
		// Stored before dispatch so that every data item run below with formContext already has
		// the code.
		formContext.set("BarCode", barCode);
		
		/* We must insert bar code */
		if(actionMode.intValue() == 0) {
			InsertBarCode();
		}
		/* We must validate bar code */
		else if(actionMode.intValue() == 1) {
			ValidateBarCode();
		}
		/* We must register bar code*/
		else if(actionMode.intValue() == 2) {
			ProcessBarMultipleItems();
		}
		/* We must validate or create new order with found equip type */
		else if(actionMode.intValue() == 3) {
			ValidateOrCreateOrderFoundEquipment();
		}
		
	}
	
	private void ValidateBarCode() {
		
		try {
			// A positive count means the code was confirmed; zero rejects it and reopens scanning
			// without leaving the screen.
			if(formContext.getDataItem("WorkReportBarCode.Validate").refreshNonQuery(formContext) > 0) {
				ShowMessageSuccess(FormManager.str(formResourceProvider, "dbr_Equip_BarCodeConfirmed"));
			}
			else {
				CmnUtil.showAlertMessage(this, FormManager.str(formResourceProvider, "dbr_Equip_BarCodeRejected"));
				restartPreviewAfterDelay(0L);
			}
		}
		catch (Exception e) {
			// Errors are shown and logged, but the preview is not restarted here.
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}
	
	private void ProcessBarMultipleItems () {
		
		try {
			// Three fallbacks in order: confirm an existing code, attach it to a work item, or
			// fill an empty work item and write the code record.
			if(formContext.getDataItem("WorkReportBarCode.Validate").refreshNonQuery(formContext) > 0) {
				ShowMessageSuccess(FormManager.str(formResourceProvider, "dbr_Equip_BarCodeConfirmed"));
			}
			else {
				
				/*
				 * If not confirmed, try to add the bar code to a work item
				 */
				if(formContext.getDataItem("WorkReportEquip.AddBarCode").refreshNonQuery(formContext) > 0) {
					// This call gets no context argument, unlike the others.
					formContext.getDataItem("WorkReportBarCode.FillCA").refreshNonQuery();
					/* Validate again after filling */
					formContext.getDataItem("WorkReportBarCode.Validate").refreshNonQuery(formContext);
					ShowMessageSuccess(FormManager.str(formResourceProvider, "dbr_equip_BarCodeOther"));
				}
				else {
					/* 
					 * One more chance - fill ready but empty work item 
					 */
					formContext.getDataItem("WorkReportEquip.AddBarCodeEmpty").refreshNonQuery(formContext);
					// Update then Insert acts as an upsert: an update count of 0 triggers the
					// insert, while 1 skips it.
					if(formContext.getDataItem("WorkReportBarCode.Update").refreshNonQuery(formContext) == 0) {
						formContext.getDataItem("WorkReportBarCode.Insert").refreshNonQuery(formContext);
					}
					ShowMessageSuccess(FormManager.str(formResourceProvider, "dbr_equip_BarCodeAdd"));
				}
			}
		} 
		catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
			// Unlike the other workflows, a failure here also reopens scanning.
			restartPreviewAfterDelay(0L);
		}
		
	}
	
	private void ValidateOrCreateOrderFoundEquipment() {
		try {
			if(formContext.getDataItem("WorkReportBarCode.Validate").refreshNonQuery(formContext) > 0) {
				ShowMessageSuccess(FormManager.str(formResourceProvider, "dbr_Equip_BarCodeConfirmed"));
			}
			else {
				
				// The answer arrives later in the callback, after this method has returned, so the
				// surrounding catch does not cover exceptions thrown inside it.
				CmnUtil.showQuestionDialog(this, 
						FormManager.str(formResourceProvider, "dbr_Equip_createEquipOrderFoundEquipQuestion"), 
						FormManager.str(formResourceProvider, "dbr_create"), 
						FormManager.str(formResourceProvider, "dbr_Cancel"), 
						new CmnUtil.DialogCallback() {
							
							@Override
							public void onDialogSelect(boolean confirmed) {
								if (confirmed) {
									EquipOrderCreator equipOrderCreator = new EquipOrderCreator(formContext, CaptureActivity.this);
									// If creation reports false, no message is shown and the
									// preview is not restarted here.
									if (equipOrderCreator.createNewEquipOrderWithFoundEquipType()) {
										ShowMessageSuccess(MnGlobals.str("dbr_EquipOrder_createSuccess"));
									}
								} else {
									// Declining the question reopens scanning.
									restartPreviewAfterDelay(0L);
								}
								
							}
						});
				
			}
		}
		catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}		
	}
	
	
    private void ShowMessageSuccess(String message) {
    	// returnSuccess waits until the user dismisses the message, so the result only goes back
    	// after it has been read.
    	CmnUtil.showAlertMessage(this, message, 
				new CmnUtil.DialogCallback() {
					
					@Override
					public void onDialogSelect(boolean confirmed) {
						try {
							returnSuccess();
				    	}
				    	catch (MAException e) {
				    		CmnUtil.showAlertMessage(CaptureActivity.this, e.toString());
							LogHelper.ExceptionWrite(e);
				    	}
					}
				});
    }
    
	private void InsertBarCode() {
		try {
			// Same update-or-insert pair as in the multiple-items path, but success returns at
			// once with no message.
			if(formContext.getDataItem("WorkReportBarCode.Update").refreshNonQuery(formContext) == 0) {
				formContext.getDataItem("WorkReportBarCode.Insert").refreshNonQuery(formContext);	
			}
	    	returnSuccess();
		}
		catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}		
	}

}
