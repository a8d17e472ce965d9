package com.velbetra.agent.forms.BarCodeScan.camera.exposure;

/**
 * Gives the exposure handling used when the camera is configured; the default leaves the
 * exposure as the camera sets it.
 */
public final class ExposureManager {

  public ExposureInterface build() {
    return new DefaultExposureInterface();
  }

}
