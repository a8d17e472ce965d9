package com.velbetra.agent.forms.BarCodeScan.camera.exposure;

import android.hardware.Camera;

/**
 * An {@link ExposureInterface} that doesn't try to do anything.
 */
public final class DefaultExposureInterface implements ExposureInterface {

  /**
   * Leaves the parameters unchanged whatever the value of lightOn.
   */
  @Override
  public void setExposure(Camera.Parameters parameters, boolean lightOn) {
  }

}
