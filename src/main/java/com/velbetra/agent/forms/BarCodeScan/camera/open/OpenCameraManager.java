package com.velbetra.agent.forms.BarCodeScan.camera.open;

/**
 * Gives the way of opening the camera that this platform supports: the default back camera.
 */
public final class OpenCameraManager {

  public OpenCameraInterface build() {
    return new DefaultOpenCameraInterface();
  }

}
