/*
 * Full-screen camera form that opens the camera on a background task, shows a live preview,
 * captures a JPEG and lets the user retake, save or close. A capture is recompressed into a photo
 * and a thumbnail, and savePhoto sends both Base64-encoded to the data item named by saveDBMethod.
 * bPreviewMode switches the screen between the live preview and the captured picture, and
 * updateVisibility follows every change to it. Camera ownership passes between CameraOpenTask and
 * the form through attachCamera, onPause and onCancel. Device orientation drives queued rotation
 * animations of the four buttons.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;
import Common.MapEntry;

import SyncClient.LogHelper;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velbetra.agent.Controls.CameraPreview;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.Base64;
import com.velbetra.agent.Helpers.MADataContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class TakeCameraPicture extends MnBaseForm implements Animation.AnimationListener {
	private CameraPreview mPreview;
	private LinearLayout takePhotoLayout;
	private ImageView takePhoto;
    private LinearLayout deletePhotoLayout;
    private ImageView deletePhoto;
    private LinearLayout savePhotoLayout;
    private ImageView savePhoto;
    private LinearLayout closeFormLayout;
    private ImageView closeForm;
    private ImageView picPreview;
	Camera mCamera;
	/**
	 * Button rotation already applied, one of 0, 90, 180 or 270 degrees, compared against each new
	 * rounded orientation.
	 */
	int currentRotation = 0;
	/**
	 * JPEG quality used both for the recompressed photo and for the thumbnail.
	 */
	public int jpegQuality  = 60;
	/**
	 * Copied to the preview control in onResolveView and setPhotoWidth.
	 */
	private int photoWidth = 640;
	
	private RotateAnimation _anim;
	private OrientationEventListener _orientationListener;

	/**
	 * Name of the data item that stores the photo; when empty, savePhoto succeeds without storing
	 * anything and photoSaved stays false.
	 */
	public String saveDBMethod = "";  
	/**
	 * Keys under which savePhoto puts the Base64 photo, the Base64 thumbnail and the photo's byte
	 * length into the data context.
	 */
	public String imageParameterName = "Image";  
	public String thumbnailParameterName = "Thumbnail";  
	public String crcParameterName = "CRC";
	/**
	 * Recompressed JPEG of the last capture and its reduced copy, both filled by setPhotoToView.
	 */
	protected byte[] arrPhoto;
	protected byte[] arrThumb;
	/**
	 * Set only after a successful store; closeForm uses it to choose between returning success and
	 * returning cancel.
	 */
	protected boolean photoSaved = false;
	
	/**
	 * Delay before the first queued rotation; later rotations in a sequence use
	 * sequenceStartAnimTimeout.
	 */
	private int startAnimTimeout = 300;//Мс
	/**
	 * Duration per 90 degrees of rotation.
	 */
	private int animDuration = 300;//Мс
	private int sequenceStartAnimTimeout = 0;
	
	private ProgressDialog cameraOpenDialog;
	private CameraOpenTask cameraOpenTask;	
	/**
	 * Blocks a second takePicture call before the JPEG callback arrives; the callback and
	 * releaseCamera clear it.
	 */
	private boolean takingPicture = false;

	/**
	 * When true, a successful save closes the form; otherwise the form returns to live preview for
	 * another shot.
	 */
	public boolean CloseAfterSave = false;  
	
	public TakeCameraPicture()
	{
		super();
		layoutId = R.layout.take_camera_picture;
		// Starts in live preview until a picture is captured or saved state says otherwise.
		bPreviewMode = true;
	}
	
	@Override
	protected void onCreatingView(Bundle savedInstanceState) 
	{
		Log.d("TakeCameraPicture", "onCreatingView");

		// The keys exist only if a captured photo was showing when state was saved, so that photo
		// survives recreation; otherwise the form starts with no photo.
		if(savedInstanceState!=null && savedInstanceState.containsKey("MnCameraPreviewMode"))			
		{
			bPreviewMode = savedInstanceState.getBoolean("MnCameraPreviewMode");
			arrPhoto = savedInstanceState.getByteArray("MnCameraPhoto");
		}
		else
			arrPhoto = null;
			
		// Reattaches a camera-open task that is still referenced so its result reaches this
		// instance.
		if(cameraOpenTask != null)
		  cameraOpenTask.attach(this);
	}
	
    @Override
  	public void  onResolveView() {  
		Log.d("TakeCameraPicture", "onResolveView");

		mPreview = (CameraPreview)findViewById(R.id.camera_preview);
		mPreview.photoWidth = photoWidth;
        takePhoto = (ImageView)findViewById(R.id.takePhoto);
        deletePhoto = (ImageView)findViewById(R.id.deletePhoto);
        savePhoto = (ImageView)findViewById(R.id.savePhoto);
        closeForm = (ImageView)findViewById(R.id.close_form);
        
        picPreview = (ImageView)findViewById(R.id.picture_preview);

		takePhotoLayout = (LinearLayout)findViewById(R.id.takePhoto_layout);
		deletePhotoLayout = (LinearLayout)findViewById(R.id.deletePhoto_layout);
		savePhotoLayout = (LinearLayout)findViewById(R.id.savePhoto_layout);
		closeFormLayout = (LinearLayout)findViewById(R.id.close_form_layout);

		// Restores the captured picture on the new views; setPhotoToView recompresses it and
		// rebuilds the thumbnail.
		if(!bPreviewMode && arrPhoto != null) {
   		    setPhotoToView(arrPhoto);
		}
		updateVisibility();		
	}
    
    @Override 
    protected void onCreated()
    {
		Log.d("TakeCameraPicture", "onCreated");
		
		// hide status bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  

		takePhotoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Ignores taps while no camera is open or a capture is pending; the JPEG arrives
				// in takeJPEGPhotoListener.
				if(mCamera == null || takingPicture)
					return;
				takingPicture = true;
				mCamera.takePicture(null, null, takeJPEGPhotoListener);

			}
		}); 
		
		deletePhotoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Discarding a capture only returns to live preview; arrPhoto keeps the old bytes
				// until the next capture replaces them.
				startPreview();
			}
		});
	
		savePhotoLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				// A failed store keeps the captured picture on screen so the user can retry.
				if(savePhoto()) {
					if(CloseAfterSave) {
						closeForm();
					}
					else
					{
						startPreview();
					}
				}
			}
		});	
		
		closeFormLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onCloseForm();
			}  
		});
    }
   	
    private void onCloseForm() {
    	// Nothing is lost in preview mode; with a captured picture the user is asked whether to
    	// save first, and a failed save keeps the form open.
    	if(bPreviewMode) {
			closeForm();
		}
		else 
		{
			CmnUtil.showQuestionDialog(this, formManager.str("dbr_SavePhotoBeforeExitQuestion"), new CmnUtil.DialogCallback() {
				@Override
				public void onDialogSelect(boolean value) {
					if (!value)
						closeForm();
							
					else
					 if(savePhoto())
						closeForm();
				} 
			 });
		}
    }

    @Override
    public void onBackPressed() {
    	onCloseForm();
    }  
    
	/**
	 * Preview has to be restarted because the camera stops previewing after takePicture.
	 */
	private void startPreview() {
		bPreviewMode = true;
   		updateVisibility();		
		mCamera.startPreview();
	}
    
	private void closeForm() {
    	try{
    		// photoSaved is never cleared, so success means at least one photo was stored while
    		// this form was open.
    		if(photoSaved) {
    			returnSuccess();
    		}
    		else
    		{
    			returnCancel();
    		}
    	}
    	catch(Exception e)
    	{
    		CmnUtil.showAlertMessage(this, e.toString());
    		LogHelper.ExceptionWrite(e);
    	} 
	}

	/**
	 * Works before or after the views exist; onResolveView copies the value if the preview control
	 * is not there yet.
	 */
	public void setPhotoWidth(int val) {
		photoWidth = val;
		if(mPreview != null)
			mPreview.photoWidth = photoWidth;
	}
 	
	protected boolean savePhoto() {
		if(!CmnUtil.IsNullOrEmpty(saveDBMethod)) {
			DataItem di = formContext.getDataItem(saveDBMethod); 
			MADataContext cntx = new MADataContext();
			cntx.set(crcParameterName, arrPhoto.length);
			
			try {
				cntx.set(imageParameterName, Base64.encodeBytes(arrPhoto));
				cntx.set(thumbnailParameterName, Base64.encodeBytes(arrThumb));
				// Any exception from encoding or storing shows an alert, is logged and makes
				// savePhoto report failure.
				di.refreshNonQuery(cntx);
				photoSaved = true;
			}
			catch(Exception e) {
				CmnUtil.showAlertMessage(this, e.toString());
				LogHelper.ExceptionWrite(e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Decodes the captured bytes, recompresses them at jpegQuality into the field arrPhoto and
	 * shows the decoded result, so the preview matches the bytes that will be stored.
	 */
	private void setPhotoToView(byte[] arrPhoto) {
		BitmapFactory.Options opt = new BitmapFactory.Options(); 
		int THUMBNAIL_SCALE = 5;
		Bitmap bitmapPicture = BitmapFactory.decodeByteArray(arrPhoto, 0, arrPhoto.length, opt); 
		 
	    ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
	    bitmapPicture.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream); 
	    this.arrPhoto = stream.toByteArray(); 

	    ByteArrayInputStream imageStream = new ByteArrayInputStream(this.arrPhoto);
	    bitmapPicture = BitmapFactory.decodeStream(imageStream);
	    picPreview.setImageBitmap(bitmapPicture); 
	    
	    opt.inSampleSize = THUMBNAIL_SCALE;//Размер
	    // The parameter, not the field, is decoded here, so the thumbnail comes from the bytes
	    // passed in, with the decoder asked for a copy scaled down by the sample size of 5.
	    bitmapPicture = BitmapFactory.decodeByteArray(arrPhoto, 0, arrPhoto.length, opt);
	    stream = new ByteArrayOutputStream();
	    bitmapPicture.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
	    arrThumb = stream.toByteArray();
	}
	
	
	@Override
	protected void onResume() {
		Log.d("TakeCameraPicture", "start camera");
		// startCamera does nothing while mPreview is null or a camera is already held.
		startCamera();
		setOrientationListener();
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("TakeCameraPicture", "onSaveInstance");
		super.onSaveInstanceState(outState);
		// Only a captured picture is persisted; in preview mode the keys are removed so that
		// onCreatingView starts fresh.
		if(!bPreviewMode) {  
			outState.putBoolean("MnCameraPreviewMode", bPreviewMode);
			outState.putByteArray("MnCameraPhoto", arrPhoto);			
		}
		else
		{
			removeSavedInstanceValues(outState);
		}
	}

	private void removeSavedInstanceValues(Bundle bundle) {
		bundle.remove("MnCameraPreviewMode");
		bundle.remove("MnCameraPhoto");			
	}
	
	@Override
	protected void onPause() {
		Log.d("TakeCameraPicture", "onPause");
		if(_orientationListener != null)
			_orientationListener.disable();
		if(_anim != null) {
			_anim.cancel();
			_anim.reset();
		}
		if(cameraOpenDialog != null && cameraOpenDialog.isShowing())
		  cameraOpenDialog.dismiss();
		// A still-running open task is only flagged, and it releases its camera itself through
		// onCancel when it finishes; otherwise the form drops the task and releases the camera
		// now.
		if(cameraOpenTask != null && cameraOpenTask.running) {
		  Log.d("TakeCameraPicture", "cancel task");
		  cameraOpenTask.canceled = true;			
		} else {
		  Log.d("TakeCameraPicture", "release camera");
  		  cameraOpenTask = null;
		  releaseCamera();
		}
		super.onPause();
	}

	private void startCamera() {
		if(mPreview != null && mCamera == null){
			// Modal, non-cancelable dialog, closed by closeCameraOpenDialog once the camera is
			// attached, on error or in onPostExecute.
			cameraOpenDialog = ProgressDialog.show(this, "Инициализация", "Запуск камеры...", true, false);

		    // Reuses a task that is still opening or already holds a camera and clears any cancel
		    // flag set by onPause; a held camera is attached at once, and a running task attaches
		    // its camera when it finishes.
		    if(cameraOpenTask != null && (cameraOpenTask.running || cameraOpenTask.hasCamera())) {
                cameraOpenTask.canceled = false;
                Log.d("TakeCameraPicture", String.format("resume task, running = %s, hasCamera = %s", cameraOpenTask.running, cameraOpenTask.hasCamera()));
                if(cameraOpenTask.hasCamera())
                  cameraOpenTask.attachCamera();
		    }						        
		    else {
		      Log.d("TakeCameraPicture", "start task");
			  cameraOpenTask = new CameraOpenTask(this);         	
		      cameraOpenTask.execute();
		    }
 		}
  	}

	private void releaseCamera(){
		// Also clears the capture guard so the next camera can take pictures.
		takingPicture = false;
		if(mCamera != null)
		{
			// Detaches the preview before the release so the control stops using the camera.
			mPreview.setCamera(null);
			mCamera.release();        // release the camera for other applications
			mCamera = null;
		}
	}
	
	private void closeCameraOpenDialog() {
	  if(cameraOpenDialog != null && cameraOpenDialog.isShowing()) {
		  cameraOpenDialog.dismiss();  	                  
	    }
	}

  	
	private boolean bPreviewMode;  
	
	
	/**
	 * Called when the JPEG is ready: stores and shows the photo, then switches the screen to the
	 * captured picture.
	 */
	private Camera.PictureCallback takeJPEGPhotoListener = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			takingPicture = false;
			setPhotoToView(data);
			bPreviewMode = false;                   
			updateVisibility();		
		}
	};
      
  	/**
  	 * Opens the camera off the UI thread and hands it to the attached form; canceled, running and
  	 * hasCamera let onPause and startCamera decide whether to wait for the task, reuse it or drop
  	 * it.
  	 */
  	private class CameraOpenTask extends AsyncTask<Void, Void, String> {
		private Camera _camera;
		private TakeCameraPicture activity;
  		public volatile boolean canceled = false;
  		public boolean running = false;
  		private boolean hasCamera = false;
  		
  		public CameraOpenTask(TakeCameraPicture activity) {
  			attach(activity);
  		}
  		
  		public void attach(TakeCameraPicture activity) {
  			this.activity = activity;
  		}
  		
  		public void detach() {
  			activity = null;
  		}

  		public boolean hasCamera() {
  		  return hasCamera;	
  		}

  		/**
  		 * Acts only when canceled: detaches the task's camera from the form if the form holds that
  		 * same camera, releases it and returns true.
  		 */
  		private boolean onCancel() {
			Log.d("TakeCameraPicture", "onCancel");
			if(canceled)
			{
				Log.d("TakeCameraPicture", "onCancel - body");
				running = false;
				hasCamera = false;
				if(_camera != null) {
				  if(activity != null && activity.mCamera == _camera) {
				    activity.mPreview.setCamera(null);
				    activity.mCamera = null;
				  }
				  _camera.release();
				  _camera = null;
				}
				
				return true;    
			}
			return false;
  		}
  		
        @Override
        protected String doInBackground(Void... unsued) {
            try {  
        		Log.d("TakeCameraPicture", "doInBackground - body");
        		// the camera may still be held elsewhere, so retry a few times
        		for(int i = 0; i < 8; i++) {
        			try{
        			  _camera = Camera.open(); // attempt to get a Camera instance
                      hasCamera = true;
        			  i = 8;
        			  break;
        			}
        			catch (RuntimeException e) { 
      			      // A failed open waits one second before the next try, so 8 attempts give up
      			      // after about 8 seconds.
      			      Thread.currentThread().sleep(1000);
        			}
        		}
                attachCamera();

                running = false;
            	Log.d("TakeCameraPicture", "doInBackground - end");
        		// If onPause canceled the task in the meantime, onCancel releases the camera and
        		// the result is null; otherwise the result is "1", and an exception yields its
        		// text. onPostExecute only closes the dialog, whatever the result.
        		if(!onCancel())	
        			return "1";
            }
            catch(Exception e) {
                if(activity != null)
                  activity.closeCameraOpenDialog();
                LogHelper.ExceptionWrite(e);
                return e.toString();
            }
            finally {
              running = false;	
            }	
            return null;
        } 
        
        @Override
        protected void onPreExecute() {
        	Log.d("TakeCameraPicture", "onPreExecute");
        	// A task canceled before it starts is never marked as running.
        	if(!canceled) { 
            	Log.d("TakeCameraPicture", "onPreExecute - body");
        		running = true;
        	} 
        }
         
        @Override 
        protected void onPostExecute(String sResponse) {
            try {  
            	Log.d("TakeCameraPicture", "onPostExecute");
                if(activity != null)
                  activity.closeCameraOpenDialog();
            }
            catch(Exception e) {
                LogHelper.ExceptionWrite(e);
            }
        }

        /**
         * With no form attached, the camera has no owner, so the task cancels itself and releases
         * it.
         */
        public void attachCamera() {
            if(activity != null) {
		    	Log.d("TakeCameraPicture", "attach camera - begin");
                activity.mCamera = _camera;
                activity.mPreview.resumeCamera(_camera);
                activity.closeCameraOpenDialog();
		    	Log.d("TakeCameraPicture", "attach camera - end");
            }
            else {
              canceled = true;
              onCancel();	
            }
        }
    } 

	/**
	 * Rounds a sensor angle to the nearest quarter turn and treats unknown (-1) as 0, e.g. 100
	 * gives 90 and 330 gives 0.
	 */
	private int roundOrientation(int orientation) {
		if(orientation == -1) orientation = 0; 
	    int roundOrientation = orientation % 360;
	    if (roundOrientation < 45)
	    	return 0;
	    if (roundOrientation < 135)
		    return 90;
		if (roundOrientation < 225)
		    return 180;
		if (roundOrientation < 315)
			return 270;
		return 0;
	}
	
	private void setOrientationListener() {
		if(_orientationListener == null)
 	      _orientationListener = new OrientationEventListener(this) {
	
		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation == ORIENTATION_UNKNOWN) 
				return;
			// Adds a quarter turn and wraps at 360, e.g. sensor 300 rounds to 270, plus 90 gives
			// 360, which wraps to 0.
			int orient = roundOrientation(orientation)+90;
			if(orient >= 360)
				orient-=360;
			if(orient != currentRotation) {
			  turn(currentRotation, orient);
			  currentRotation = orient;	
			}
		}
			
	    };
	    
	    _orientationListener.enable();
	}
	
	/**
	 * Queues a rotation between button angles expressed as 360 minus each angle; the 0/270 pairs
	 * are remapped to 360 so the turn spans 90 degrees, e.g. 0 to 270 becomes 0 to 90 instead of
	 * 360 to 90.
	 */
	private void turn(int currentOrientation, int targetOrientation) {
	  if(currentOrientation == 0 && targetOrientation == 270)
		  currentOrientation = 360;
	  if(currentOrientation == 270 && targetOrientation == 0)
		  targetOrientation = 360;
      anims.add(new MapEntry<Integer, Integer>(360 - currentOrientation, 360 - targetOrientation));
      // Only the first queued rotation starts here; later ones wait for onAnimationEnd.
      if(anims.size() < 2)
		startAnimation(360 - currentOrientation, 360 - targetOrientation, startAnimTimeout);
	}

	private void startAnimation(int fromDeg, int toDeg, int startOffset) {
	  _anim = new RotateAnimation(fromDeg, 
	        		         toDeg, 
	        		     Animation.RELATIVE_TO_SELF, 0.5f, //pivotX 
	        		     Animation.RELATIVE_TO_SELF, 0.5f); //pivotY

	    // Duration scales with the angle, e.g. 90 degrees take 300 ms and 180 degrees take 600 ms.
	    int duration = animDuration * Math.abs(toDeg - fromDeg) / 90;
		_anim.setInterpolator(new LinearInterpolator());
	    //Otherwise it will accelerate and decelerate at begin and end of rotation
	    _anim.setDuration(duration);
	    _anim.setStartOffset(startOffset);
	    _anim.setFillEnabled(true);
	    _anim.setAnimationListener(this); 
	    // Fill-after keeps the buttons at the final angle once the animation ends.
	    _anim.setFillAfter(true);
	    // One animation instance drives all four buttons.
	    takePhoto.startAnimation(_anim);
	    deletePhoto.startAnimation(_anim);
	    savePhoto.startAnimation(_anim);
	    closeForm.startAnimation(_anim);
	}
	
	/**
	 * Pending rotations as from/to degree pairs; the head of the list is the one playing.
	 */
	private ArrayList<MapEntry<Integer, Integer>> anims = new ArrayList<MapEntry<Integer, Integer>>();
	
	@Override
	public void onAnimationEnd(Animation animation) {	
		// Drops the finished head and starts the next pending rotation with no extra delay.
		anims.remove(0);
		if(anims.size() > 0)
		  startAnimation(anims.get(0).key, anims.get(0).value, sequenceStartAnimTimeout);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}  

	@Override
	public void onAnimationStart(Animation animation) {}
	  
	@Override
	protected void onDestroy() {
		// onPause already disables the listener; dropping it here makes setOrientationListener
		// create a new one.
		if(_orientationListener != null) {
		  _orientationListener.disable();
		  _orientationListener = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Preview mode shows the live preview and the take button; otherwise the captured picture with
	 * save and delete buttons. The close button is not changed.
	 */
	private void updateVisibility() {
		savePhotoLayout.setVisibility(bPreviewMode?View.GONE:View.VISIBLE);
		deletePhotoLayout.setVisibility(bPreviewMode?View.GONE:View.VISIBLE);
		picPreview.setVisibility(bPreviewMode?View.GONE:View.VISIBLE);
		takePhotoLayout.setVisibility(bPreviewMode?View.VISIBLE:View.GONE);
		mPreview.setVisibility(bPreviewMode?View.VISIBLE:View.GONE);
	}
		
}
