/*
 * Shows the camera preview on a SurfaceView and sets the camera's picture format and size. A
 * caller passes a Camera to resumeCamera, which applies JPEG format and the chosen size and then
 * starts the preview on the stored holder. Surface callbacks stop and restart the preview when the
 * surface changes and stop it when the surface is destroyed. mPreviewRunning records whether
 * stopPreview is needed.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Camera preview surface. The picture size is the supported picture size whose width is closest
 * to photoWidth; the preview uses the same size when it is also a supported preview size.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    SurfaceHolder mHolder;
    Camera mCamera;
    /**
     * Set to true only after startPreview returns without an exception.
     */
    boolean mPreviewRunning = false;
    
    public String text = "";
    public int photoWidth = 1024;

    public CameraPreview(Context context) {
        this(context, null);
    }
    
    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Camera preview needs the push-buffers type on older platform versions; newer versions
        // ignore it.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    public void resumeCamera(Camera camera) {
        setCamera(camera);
        if (mCamera != null) setPreviewHolder(mHolder);
    }
    
    /**
     * Passing null only clears the reference, after which every surface callback does nothing.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            Camera.Parameters mCameraParameters = mCamera.getParameters();
            mCameraParameters.setPictureFormat(PixelFormat.JPEG);      
            setSupportedPictureSize(mCameraParameters);
            mCamera.setParameters(mCameraParameters);
        }
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
    }
    
    private void setPreviewHolder(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
                mPreviewRunning = true;
            }  catch (Exception e) {
                CmnUtil.showAlertMessage(this.getContext(), e.toString());
                LogHelper.ExceptionWrite(e);
            }
        }
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) { 
            mCamera.stopPreview();
            mPreviewRunning = false;
        }
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera == null) { 
            mPreviewRunning = false;
            return;
        }
        
        // The Camera API requires the preview to be stopped before its sizes change, so a running
        // preview is stopped before the parameters are applied again.
        if (mPreviewRunning) {
            mCamera.stopPreview();
            mPreviewRunning = false;
        }
        
        Camera.Parameters p = mCamera.getParameters();
        setSupportedPictureSize(p);
        mCamera.setParameters(p);
        setPreviewHolder(holder);
    }
    
    private void setSupportedPictureSize(Camera.Parameters pars) {
        Size selectedSize = null;
        // Example: with supported widths 640, 1280 and 2048 and photoWidth 1024, the deltas are
        // 384, 256 and 1024, so 1280 is chosen. The strict less-than keeps the earlier size on a
        // tie.
        for (Size size : pars.getSupportedPictureSizes()) {
            if (selectedSize == null) {
                selectedSize = size;
                continue;
            }
            
            int selectedDelta = Math.abs(selectedSize.width -  photoWidth);
            int curDelta = Math.abs(size.width - photoWidth);
            if (curDelta < selectedDelta)
                selectedSize = size;
        }
        
        if (selectedSize != null) {
            List<Size> previewSizes = pars.getSupportedPreviewSizes();
            // The contains check relies on Camera.Size equality, which compares width and height.
            if (previewSizes != null && previewSizes.contains(selectedSize))
                pars.setPreviewSize(selectedSize.width, selectedSize.height);
            pars.setPictureSize(selectedSize.width, selectedSize.height);
        }
    }
}
