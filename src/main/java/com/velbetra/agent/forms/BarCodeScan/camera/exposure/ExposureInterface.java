/*
 * Hook that adjusts camera exposure parameters depending on whether the light is on.
 */
package com.velbetra.agent.forms.BarCodeScan.camera.exposure;

import android.hardware.Camera;

public interface ExposureInterface {

  void setExposure(Camera.Parameters parameters, boolean lightOn);

}
