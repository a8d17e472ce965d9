package com.velbetra.agent.forms.BarCodeScan;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames, so the screen stays responsive. Its handler exists
 * once the thread has started its looper.
 */
final class DecodeThread extends Thread {

  private final BaseCaptureActivity activity;
  private final Handler resultHandler;
  private final Map<DecodeHintType, Object> hints;
  private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
  private Handler handler;

  DecodeThread(BaseCaptureActivity activity, Handler resultHandler) {
    super("BarCodeDecodeThread");
    this.activity = activity;
    this.resultHandler = resultHandler;
    // Product codes, the 1D industrial codes and the 2D codes equipment labels carry.
    hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(
        BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
        BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
        BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
        BarcodeFormat.PDF_417, BarcodeFormat.AZTEC));
  }

  Handler getHandler() {
    try {
      handlerInitLatch.await();
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
    return handler;
  }

  @Override
  public void run() {
    Looper.prepare();
    handler = new DecodeHandler(activity.getCameraManager(), resultHandler, hints);
    handlerInitLatch.countDown();
    Looper.loop();
  }

}
