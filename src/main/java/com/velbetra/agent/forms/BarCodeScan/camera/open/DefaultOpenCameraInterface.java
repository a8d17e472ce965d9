package com.velbetra.agent.forms.BarCodeScan.camera.open;

import android.hardware.Camera;

/**
 * Opens the default camera with {@link Camera#open()}.
 */
final class DefaultOpenCameraInterface implements OpenCameraInterface {

  @Override
  public Camera open() {
	  // Camera.open() returns the first back-facing camera, or null if the device has none.
	  return Camera.open();
  }

}
