/*
 * Preview frames reach this handler on the decode thread that DecodeThread starts.
 * CameraManager.requestPreviewFrame sends them there when CaptureActivityHandler asks for a frame.
 * Each frame gets exactly one reply: a success, which makes the screen stop and show the result,
 * or a failure, which makes CaptureActivityHandler ask for the next frame while it is still
 * previewing.
 */
package com.velbetra.agent.forms.BarCodeScan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.velbetra.agent.forms.BarCodeScan.camera.CameraManager;

import java.util.Map;

/**
 * Decodes one preview frame per DECODE message on the decode thread and reports
 * DECODE_SUCCEEDED (the Result, with the decoded area as a bitmap under BARCODE_BITMAP) or
 * DECODE_FAILED to the result handler. QUIT stops the thread's looper.
 */
final class DecodeHandler extends Handler {

  static final String BARCODE_BITMAP = "barcode_bitmap";

  private final CameraManager cameraManager;
  private final Handler resultHandler;
  private final MultiFormatReader multiFormatReader;
  /**
   * Once QUIT clears this, any DECODE messages still queued are dropped, so no result is sent
   * after the scanner has quit.
   */
  private boolean running = true;

  DecodeHandler(CameraManager cameraManager, Handler resultHandler, Map<DecodeHintType, Object> hints) {
    this.cameraManager = cameraManager;
    this.resultHandler = resultHandler;
    multiFormatReader = new MultiFormatReader();
    multiFormatReader.setHints(hints);
  }

  @Override
  public void handleMessage(Message message) {
    if (!running) {
      return;
    }
    if (message.what == CaptureActivityHandler.DECODE) {
      // As set by requestPreviewFrame, arg1 and arg2 hold the frame width and height, and obj
      // holds the NV21 bytes.
      decode((byte[]) message.obj, message.arg1, message.arg2);
    } else if (message.what == CaptureActivityHandler.QUIT) {
      running = false;
      // The handler runs on the decode thread's looper, so quitting it ends DecodeThread.run and
      // lets the join in quitSynchronously return.
      Looper.myLooper().quit();
    }
  }

  private void decode(byte[] data, int width, int height) {
    Result rawResult = null;
    // Only the framing rectangle is decoded: a 1280x720 frame gives a 960x540 area starting at
    // (160, 90).
    PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
    try {
      rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
    } catch (ReaderException re) {
      // No code in this frame; the next one is tried.
    } finally {
      // Runs after both success and failure, so no reader state carries over to the next frame.
      multiFormatReader.reset();
    }

    if (rawResult != null) {
      Message message = Message.obtain(resultHandler, CaptureActivityHandler.DECODE_SUCCEEDED, rawResult);
      Bundle bundle = new Bundle();
      // The thumbnail rows are packed without padding, so the offset is 0 and the row stride
      // equals the thumbnail width.
      int[] pixels = source.renderThumbnail();
      Bitmap bitmap = Bitmap.createBitmap(pixels, 0, source.getThumbnailWidth(),
          source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
      bundle.putParcelable(BARCODE_BITMAP, bitmap);
      message.setData(bundle);
      message.sendToTarget();
    } else {
      Message.obtain(resultHandler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
    }
  }

}
