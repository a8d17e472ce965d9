package com.velbetra.agent.forms.BarCodeScan;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.FormEngine.FormResourceProvider;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.BarCodeScan.camera.CameraManager;
import com.velbetra.agent.forms.MnBaseForm;
import com.velbetra.agent.forms.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Camera bar-code scanner form. It shows the camera preview with a viewfinder, decodes preview
 * frames until one holds a code, then stops and shows the result. By default the result view
 * offers "select", which passes the code to onSelectBarCode, and "repeat", which scans again;
 * a subclass can take over the result through setOnHandleDecode. The form context is filled like
 * that of the other forms (Pars.Get, then the parameters passed by the calling form), and
 * returnSuccess hands it back to the caller.
 */
public abstract class BaseCaptureActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Receives each decoded code in place of the default result view.
	 */
	public interface IOnHandleDecode {
		void OnHandleDecodeInternally(Result rawResult, Bitmap barcode);
	}

	protected MADataContext formContext = new MADataContext();
	protected FormResourceProvider formResourceProvider;

	private CameraManager cameraManager;
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private View resultView;
	private boolean hasSurface;
	private IOnHandleDecode onHandleDecode;

	public BaseCaptureActivity() {
		super();
		MnBaseForm.initMnFormContext(formContext);
	}

	/**
	 * Called with the chosen code.
	 */
	public abstract void onSelectBarCode(String barCode);

	public void setOnHandleDecode(IOnHandleDecode onHandleDecode) {
		this.onHandleDecode = onHandleDecode;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture);

		try {
			int isParametersPassed = getIntent().getIntExtra("ParametersPassed", 0);
			String inputParamsName = CmnUtil.getInputFormParamsFieldName(this.getClass());
			if ((isParametersPassed > 0) && VelbetraApplication.Current().getContext().IsProperty(inputParamsName)) {
				formContext.setKey((DataKey) VelbetraApplication.Current().getContext().get(inputParamsName));
			}
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
		formResourceProvider = new FormResourceProvider(this, formContext);

		hasSurface = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		cameraManager = new CameraManager();
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);
		resultView = findViewById(R.id.result_view);
		handler = null;
		showPreviewState();

		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			// After a pause the surface survives, so surfaceCreated will not come again.
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on a shown result goes back to scanning; on the preview it closes the form.
		if (keyCode == KeyEvent.KEYCODE_BACK && resultView != null && resultView.getVisibility() == View.VISIBLE) {
			restartPreviewAfterDelay(0L);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (cameraManager.isOpen()) {
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			if (handler == null) {
				handler = new CaptureActivityHandler(this, cameraManager);
			}
		} catch (Exception e) {
			// No camera, or the camera is busy or refused.
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	CameraManager getCameraManager() {
		return cameraManager;
	}

	void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * A frame was decoded: scanning stops and the result is shown until the preview is
	 * restarted.
	 */
	void handleDecode(Result rawResult, Bitmap barcode) {
		viewfinderView.drawResultBitmap(barcode);
		viewfinderView.setVisibility(View.GONE);
		resultView.setVisibility(View.VISIBLE);

		if (onHandleDecode != null) {
			onHandleDecode.OnHandleDecodeInternally(rawResult, barcode);
		} else {
			showResult(rawResult, barcode);
		}
	}

	private void showResult(Result rawResult, Bitmap barcode) {
		ImageView barcodeImageView = (ImageView) findViewById(R.id.barcode_image_view);
		if (barcode == null) {
			barcodeImageView.setVisibility(View.GONE);
		} else {
			barcodeImageView.setVisibility(View.VISIBLE);
			barcodeImageView.setImageBitmap(barcode);
		}

		((TextView) findViewById(R.id.format_text_view)).setText(rawResult.getBarcodeFormat().toString());
		((TextView) findViewById(R.id.time_text_view)).setText(
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(rawResult.getTimestamp())));

		StringBuilder meta = new StringBuilder();
		Map<ResultMetadataType, Object> metadata = rawResult.getResultMetadata();
		if (metadata != null) {
			for (Map.Entry<ResultMetadataType, Object> entry : metadata.entrySet()) {
				switch (entry.getKey()) {
					case ERROR_CORRECTION_LEVEL:
					case ISSUE_NUMBER:
					case SUGGESTED_PRICE:
					case POSSIBLE_COUNTRY:
					case UPC_EAN_EXTENSION:
						meta.append(entry.getValue()).append('\n');
						break;
					default:
						break;
				}
			}
		}
		TextView metaTextView = (TextView) findViewById(R.id.meta_text_view);
		View metaTextViewLabel = findViewById(R.id.meta_text_view_label);
		if (meta.length() > 0) {
			meta.setLength(meta.length() - 1);
			metaTextView.setText(meta);
			metaTextView.setVisibility(View.VISIBLE);
			metaTextViewLabel.setVisibility(View.VISIBLE);
		} else {
			metaTextView.setVisibility(View.GONE);
			metaTextViewLabel.setVisibility(View.GONE);
		}

		final String text = rawResult.getText();
		((TextView) findViewById(R.id.contents_text_view)).setText(text);
		((TextView) findViewById(R.id.contents_supplement_text_view)).setText("");

		ViewGroup buttonView = (ViewGroup) findViewById(R.id.result_button_view);
		TextView selectButton = (TextView) buttonView.getChildAt(0);
		TextView repeatButton = (TextView) buttonView.getChildAt(1);
		selectButton.setVisibility(View.VISIBLE);
		repeatButton.setVisibility(View.VISIBLE);
		selectButton.setText(MnGlobals.str("scan_select"));
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onSelectBarCode(text);
			}
		});
		repeatButton.setText(MnGlobals.str("scan_repeat"));
		repeatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				restartPreviewAfterDelay(0L);
			}
		});
	}

	private void showPreviewState() {
		resultView.setVisibility(View.GONE);
		viewfinderView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the result and scans again after the given delay.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(CaptureActivityHandler.RESTART_PREVIEW, delayMS);
		}
		showPreviewState();
	}

	/**
	 * Hands the form context back to the calling form as its output and closes with result 1.
	 */
	protected void returnSuccess() throws MAException {
		FormManager.storeOutputResult(formContext);
		setResult(1);
		finish();
	}

}
