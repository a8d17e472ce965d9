package com.velbetra.agent.forms.BarCodeScan.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.velbetra.agent.forms.BarCodeScan.camera.exposure.ExposureInterface;
import com.velbetra.agent.forms.BarCodeScan.camera.exposure.ExposureManager;
import com.velbetra.agent.forms.BarCodeScan.camera.open.OpenCameraInterface;
import com.velbetra.agent.forms.BarCodeScan.camera.open.OpenCameraManager;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera of the scanner: opens and configures it, runs the preview, hands single
 * preview frames to the decoder and keeps the focus going. The framing rectangle, the part of a
 * frame that is decoded, is the centred three quarters of the preview in each direction.
 */
public final class CameraManager {

  private static final String TAG = "CameraManager";

  /** Preview sizes at or below this many pixels are preferred; larger frames decode slowly. */
  private static final int MAX_PREVIEW_PIXELS = 1280 * 720;
  private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

  private final OpenCameraInterface openCamera;
  private final ExposureInterface exposure;
  private Camera camera;
  private Camera.Size previewSize;
  private Rect framingRectInPreview;
  private boolean previewing;
  private boolean autoFocusCycle;
  private final Handler focusHandler = new Handler();

  private final Runnable focusRunnable = new Runnable() {
    @Override
    public void run() {
      if (camera != null && previewing && autoFocusCycle) {
        try {
          camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera focusedCamera) {
              focusHandler.postDelayed(focusRunnable, AUTO_FOCUS_INTERVAL_MS);
            }
          });
        } catch (RuntimeException re) {
          // The camera refuses focus while it is being released.
          Log.w(TAG, "Unexpected exception while focusing", re);
        }
      }
    }
  };

  public CameraManager() {
    this.openCamera = new OpenCameraManager().build();
    this.exposure = new ExposureManager().build();
  }

  /**
   * Opens the camera and shows its preview in the given surface.
   *
   * @throws IOException when there is no camera or it cannot take the surface
   */
  public synchronized void openDriver(SurfaceHolder holder) throws IOException {
    Camera theCamera = camera;
    if (theCamera == null) {
      theCamera = openCamera.open();
      if (theCamera == null) {
        throw new IOException("No camera");
      }
      camera = theCamera;
    }
    theCamera.setPreviewDisplay(holder);
    configure(theCamera);
  }

  private void configure(Camera theCamera) {
    Camera.Parameters parameters = theCamera.getParameters();

    previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(), parameters.getPreviewSize());
    if (previewSize != null) {
      parameters.setPreviewSize(previewSize.width, previewSize.height);
    }

    List<String> focusModes = parameters.getSupportedFocusModes();
    autoFocusCycle = false;
    if (focusModes != null) {
      if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        autoFocusCycle = true;
      }
    }

    exposure.setExposure(parameters, false);
    theCamera.setParameters(parameters);

    // The camera may round the size it was given; what it reports is what the frames have.
    Camera.Size actual = theCamera.getParameters().getPreviewSize();
    if (actual != null) {
      previewSize = actual;
    }
    framingRectInPreview = null;
  }

  /**
   * The largest supported size within MAX_PREVIEW_PIXELS, or the current size when none is
   * listed or none fits.
   */
  private static Camera.Size choosePreviewSize(List<Camera.Size> supported, Camera.Size current) {
    Camera.Size best = null;
    if (supported != null) {
      for (Camera.Size size : supported) {
        int pixels = size.width * size.height;
        if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
          best = size;
        }
      }
    }
    return best != null ? best : current;
  }

  public synchronized boolean isOpen() {
    return camera != null;
  }

  public synchronized void closeDriver() {
    stopPreview();
    if (camera != null) {
      camera.release();
      camera = null;
      framingRectInPreview = null;
    }
  }

  public synchronized void startPreview() {
    if (camera != null && !previewing) {
      camera.startPreview();
      previewing = true;
      if (autoFocusCycle) {
        focusHandler.post(focusRunnable);
      }
    }
  }

  public synchronized void stopPreview() {
    focusHandler.removeCallbacks(focusRunnable);
    if (camera != null && previewing) {
      camera.setOneShotPreviewCallback(null);
      camera.stopPreview();
      previewing = false;
    }
  }

  /**
   * Asks for the next preview frame. It arrives at the handler as the message what, with the
   * frame width and height in arg1 and arg2 and the frame bytes (NV21) as obj.
   */
  public synchronized void requestPreviewFrame(final Handler handler, final int message) {
    if (camera != null && previewing) {
      camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera frameCamera) {
          Camera.Size size = previewSize;
          if (handler != null && size != null && data != null) {
            Message.obtain(handler, message, size.width, size.height, data).sendToTarget();
          }
        }
      });
    }
  }

  /**
   * The decoded part of a frame, in preview pixels; null while the camera is not configured.
   */
  public synchronized Rect getFramingRectInPreview() {
    if (framingRectInPreview == null && previewSize != null) {
      int width = previewSize.width * 3 / 4;
      int height = previewSize.height * 3 / 4;
      int left = (previewSize.width - width) / 2;
      int top = (previewSize.height - height) / 2;
      framingRectInPreview = new Rect(left, top, left + width, top + height);
    }
    return framingRectInPreview;
  }

  /**
   * The framing rectangle scaled to a view of the given size that shows the whole preview.
   */
  public synchronized Rect getFramingRect(int viewWidth, int viewHeight) {
    Rect inPreview = getFramingRectInPreview();
    if (inPreview == null || previewSize == null) {
      return null;
    }
    return new Rect(inPreview.left * viewWidth / previewSize.width,
        inPreview.top * viewHeight / previewSize.height,
        inPreview.right * viewWidth / previewSize.width,
        inPreview.bottom * viewHeight / previewSize.height);
  }

  /**
   * Luminance of the framing rectangle of one frame. The Y plane leads an NV21 frame, so the
   * bytes are read as they come.
   */
  public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
    Rect rect = getFramingRectInPreview();
    if (rect == null || rect.right > width || rect.bottom > height) {
      return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
    return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
        rect.width(), rect.height(), false);
  }

}
