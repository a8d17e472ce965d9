/*
 * Barcode scanner screen for a worksite audit that turns a decoded code into a ware lookup and a
 * two-button result panel. When created, the activity registers itself as its own decode handler.
 * Each decoded result then goes to OnHandleDecodeInternally, which clears any earlier match from
 * the form context and looks the text up through ScheduleAuditAddSKU; when a ware is found, it
 * stores the ware's key under WareRowFromBarCodeForm. The select button calls onSelectBarCode,
 * which ignores the code and calls returnSuccess, so the context entry is what the scan leaves
 * behind. The other button restarts the preview for another try.
 */
package com.velbetra.agent.forms.AuditWorksite;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.forms.BarCodeScan.BaseCaptureActivity;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.ScheduleAuditAddSKU;

public class ScanBarCodeActivity extends BaseCaptureActivity implements BaseCaptureActivity.IOnHandleDecode{

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Registers this activity as the handler that receives decoded results through the
		// IOnHandleDecode callback.
		setOnHandleDecode(this);
	}

	@Override
	public void OnHandleDecodeInternally(final Result rawResult, Bitmap barcode) {
		// Cleared first so that a ware matched by an earlier scan does not stay in the context
		// when this code is not found or the lookup throws.
		formContext.remove("WareRowFromBarCodeForm");
		
		ImageView barcodeImageView = (ImageView) findViewById(R.id.barcode_image_view);
		
		TextView metaTextView = (TextView) findViewById(R.id.meta_text_view);
		View metaTextViewLabel = findViewById(R.id.meta_text_view_label);
		
		TextView formatTextView = (TextView) findViewById(R.id.format_text_view);
		TextView formatLabelTextView = (TextView) findViewById(R.id.format_text_label);
		TextView timeTextView = (TextView) findViewById(R.id.time_text_view);
		TextView timeLabelTextView = (TextView) findViewById(R.id.time_text_label);
		TextView supplementTextView = (TextView) findViewById(R.id.contents_supplement_text_view);

		supplementTextView.setText("");
		supplementTextView.setOnClickListener(null);
		
		/* Fields not used on this screen are hidden */
		barcodeImageView.setVisibility(View.GONE);
		formatTextView.setVisibility(View.GONE);
		formatLabelTextView.setVisibility(View.GONE);
		timeTextView.setVisibility(View.GONE);
		timeLabelTextView.setVisibility(View.GONE);
		metaTextView.setVisibility(View.GONE);
		metaTextViewLabel.setVisibility(View.GONE);
		
		TextView contentsTextView = (TextView) findViewById(R.id.contents_text_view);
		
		final String result = rawResult.getText();
		String formatted = result; /* Scanned text is shown as is */
		
		ViewGroup buttonView = (ViewGroup)findViewById(R.id.result_button_view);
		// The layout must hold the select button as the first child and the repeat button as the
		// second; a different order would swap their roles.
		TextView selectButton = (TextView)buttonView.getChildAt(0);
		TextView cancelButton = (TextView)buttonView.getChildAt(1);
		
		selectButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		
		try {
			DataKey wareKey = ScheduleAuditAddSKU.getWareByScanBarCode(result);
			
			// No ware matches: the first button still returns through onSelectBarCode, but with
			// nothing stored under WareRowFromBarCodeForm.
			if (wareKey == null) {
				selectButton.setText(MnGlobals.str("scan_cancel"));
				selectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						onSelectBarCode(result);
					}
				});
				cancelButton.setText(MnGlobals.str("scan_repeat"));
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						restartPreviewAfterDelay(0L);
					}
				});
				// The message template takes the scanned text and then a second string, here the
				// not-found text; scanning 4600123 puts 4600123 in the first placeholder and that
				// text in the second.
				contentsTextView.setText(CmnUtil.convertNewLinesFromSQL(String.format(MnGlobals.str("dbr_Scan_SearchBarCodeMessage"),
						formatted, MnGlobals.str("dbr_Scan_BarcodeNotFound"))));
			}
			else {
				String wareDesc = CmnUtil.EmptyString;
				Object value = wareKey.getValue("WareName");
				// An empty or missing WareName leaves the description empty instead of showing a
				// null value.
				if(!CmnUtil.IsNullOrEmpty(value)) {
					wareDesc = value.toString();
				}
				
				// Storing the key here is what makes the match available to the form once the user
				// selects.
				formContext.set("WareRowFromBarCodeForm", wareKey);
				
				contentsTextView.setText(CmnUtil.convertNewLinesFromSQL(String.format(MnGlobals.str("dbr_Scan_SearchBarCodeMessage"),
						formatted, wareDesc)));
				
				selectButton.setText(MnGlobals.str("scan_select"));
				selectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						onSelectBarCode(result);
					}
				});
				
				cancelButton.setText(MnGlobals.str("scan_repeat"));
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						restartPreviewAfterDelay(0L);
					}
				});			
			}
		} catch (Exception e) {
			// A failed lookup is reported as not found and logged; the buttons keep the visibility
			// set above.
			selectButton.setText(MnGlobals.str("scan_select"));
			contentsTextView.setText(CmnUtil.convertNewLinesFromSQL(String.format(MnGlobals.str("dbr_Scan_SearchBarCodeMessage"),
					formatted, MnGlobals.str("dbr_Scan_BarcodeNotFound"))));
			
			LogHelper.ExceptionWrite(e);
		}
	}
	
	@Override
	public void onSelectBarCode(String barCode) {
    	try {
    		// The scanned code is not used here; only the context entry set during decoding
    		// carries the result, and any failure in returning is shown to the user and logged.
    		returnSuccess();
    	}
    	catch (Exception e) {
    		CmnUtil.showAlertMessage(this, e.toString());
    		LogHelper.ExceptionWrite(e);
    	}
	}

}
