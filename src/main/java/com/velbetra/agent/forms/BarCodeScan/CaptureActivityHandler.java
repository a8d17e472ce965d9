package com.velbetra.agent.forms.BarCodeScan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.velbetra.agent.forms.BarCodeScan.camera.CameraManager;

/**
 * Runs the scan cycle on the screen's thread: ask the camera for a frame, let the decode thread
 * try it, ask again after a failure, and stop at the first success until the preview is
 * restarted.
 */
final class CaptureActivityHandler extends Handler {

  static final int DECODE = 1;
  static final int DECODE_SUCCEEDED = 2;
  static final int DECODE_FAILED = 3;
  static final int RESTART_PREVIEW = 4;
  static final int QUIT = 5;

  private enum State {
    PREVIEW,
    SUCCESS,
    DONE
  }

  private final BaseCaptureActivity activity;
  private final DecodeThread decodeThread;
  private final CameraManager cameraManager;
  private State state;

  CaptureActivityHandler(BaseCaptureActivity activity, CameraManager cameraManager) {
    this.activity = activity;
    this.cameraManager = cameraManager;
    decodeThread = new DecodeThread(activity, this);
    decodeThread.start();
    state = State.SUCCESS;

    cameraManager.startPreview();
    restartPreviewAndDecode();
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      case RESTART_PREVIEW:
        restartPreviewAndDecode();
        break;
      case DECODE_SUCCEEDED:
        state = State.SUCCESS;
        Bundle bundle = message.getData();
        Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(DecodeHandler.BARCODE_BITMAP);
        activity.handleDecode((Result) message.obj, barcode);
        break;
      case DECODE_FAILED:
        // Try the next frame while the preview is still wanted.
        if (state == State.PREVIEW) {
          cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
        }
        break;
    }
  }

  /**
   * Stops the preview and the decode thread; waits up to half a second for the thread.
   */
  void quitSynchronously() {
    state = State.DONE;
    cameraManager.stopPreview();
    Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
    try {
      decodeThread.join(500L);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    removeMessages(DECODE_SUCCEEDED);
    removeMessages(DECODE_FAILED);
    removeMessages(RESTART_PREVIEW);
  }

  private void restartPreviewAndDecode() {
    if (state == State.SUCCESS) {
      state = State.PREVIEW;
      cameraManager.startPreview();
      cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
      activity.drawViewfinder();
    }
  }

}
