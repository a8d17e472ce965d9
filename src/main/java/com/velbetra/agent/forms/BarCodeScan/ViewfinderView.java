/*
 * Draws one of two looks, chosen in onDraw by whether resultBitmap is set. The framing rectangle
 * comes from CameraManager, scaled to the canvas size. BaseCaptureActivity switches to the result
 * look through drawResultBitmap on a decode. CaptureActivityHandler restores the scanning look
 * through drawViewfinder when the preview restarts. Each switch calls invalidate so that onDraw
 * runs again.
 */
package com.velbetra.agent.forms.BarCodeScan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velbetra.agent.forms.BarCodeScan.camera.CameraManager;

/**
 * Drawn over the camera preview: it darkens everything outside the framing rectangle, draws a
 * red line across its middle while scanning, and shows the decoded area after a success.
 */
public final class ViewfinderView extends View {

  private static final int MASK_COLOR = 0x60000000;
  /**
   * The alpha byte is higher than MASK_COLOR's, so the outside is darkened more while a result is
   * shown.
   */
  private static final int RESULT_COLOR = 0xB0000000;
  private static final int LASER_COLOR = 0xFFCC0000;
  private static final int FRAME_COLOR = 0xFFFFFFFF;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private CameraManager cameraManager;
  private Bitmap resultBitmap;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCameraManager(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Nothing is drawn until onResume has set the camera manager.
    if (cameraManager == null) {
      return;
    }
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    Rect frame = cameraManager.getFramingRect(width, height);
    // The rectangle is null until the camera has been configured with a preview size.
    if (frame == null) {
      return;
    }

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(resultBitmap != null ? RESULT_COLOR : MASK_COLOR);
    // Four bands are drawn: above, left, right and below. The right and bottom bands start one
    // pixel past the frame, so the frame's last column and row stay unmasked.
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, height, paint);

    if (resultBitmap != null) {
      // Overrides the alpha of RESULT_COLOR, so the bitmap is drawn translucent and stretched over
      // the whole frame.
      paint.setAlpha(0xA0);
      canvas.drawBitmap(resultBitmap, null, frame, paint);
    } else {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2f);
      paint.setColor(FRAME_COLOR);
      canvas.drawRect(frame, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(LASER_COLOR);
      // With a frame top of 90 and a height of 540, middle is 360 and the line covers rows 359 to
      // 361, inside the 2-pixel border.
      int middle = frame.height() / 2 + frame.top;
      canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
    }
  }

  /**
   * Back to the scanning look.
   */
  public void drawViewfinder() {
    resultBitmap = null;
    invalidate();
  }

  /**
   * Shows the decoded area in the frame instead of the scanning line.
   */
  public void drawResultBitmap(Bitmap barcode) {
    resultBitmap = barcode;
    invalidate();
  }

}
