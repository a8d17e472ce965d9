package com.velbetra.agent.forms.BarCodeScan.camera.open;

import android.hardware.Camera;

/**
 * Abstraction over ways of opening a camera.
 *
 */
public interface OpenCameraInterface {

  /**
   * Opens a {@link Camera}.
   *
   * @return a {@link Camera}, or null if none could be opened
   */
	  public Camera open();

}
