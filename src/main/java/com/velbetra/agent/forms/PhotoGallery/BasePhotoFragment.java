/*
 * Shared base for the photo gallery fragments. It lets the user capture a photo with the camera or
 * pick one from the device gallery, hands the resulting file to the PhotoFileService in
 * _photoService, and refreshes the grid through _photoAdapter. Subclasses create these services
 * and the uploader, assign the remote method names, and implement viewing and uploading.
 * onUploadPhoto sends photos through _photoUploaderDataService and then moves them into the cache.
 * Camera and gallery requests are started on the host activity, and onActivityResult tells their
 * results apart by request code.
 */
package com.velbetra.agent.forms.PhotoGallery;

import Common.CmnUtil;

import BradeRio.Infrastructure.OnSyncException;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.PhotoFileService;
import com.velbetra.agent.forms.dataServices.PhotoUploaderService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class BasePhotoFragment extends Fragment {

	public static final String LOG_TAG = "BasePhotoFragment";
	
	/**
	 * Request codes that let onActivityResult tell which of the two started activities is
	 * returning.
	 */
	private static final int TAKE_PHOTO = 12546;
	private static final int SELECT_PHOTO = 12547;

	/**
	 * When true, onUploadPhoto sends nothing and reports success.
	 */
	public boolean isReadOnly;

	public BaseAdapter _photoAdapter;
	public PhotoFileService _photoService;
	public PhotoUploaderService _photoUploaderDataService;

	
	/**
	 * Remote method names handed to the uploader; a subclass assigns them before it builds
	 * _photoUploaderDataService.
	 */
	public String GET_IMAGE_ID_LIST_METHOD = CmnUtil.EmptyString;
	public String GET_IMAGE_BY_ID_METHOD = CmnUtil.EmptyString;
	public String UPLOAD_PHOTO_METHOD = CmnUtil.EmptyString;
	
	public String CURRENT_WORK_CATALOG_NAME = CmnUtil.EmptyString;
	
	/**
	 * Image view whose measured height is forced to its measured width, so each grid cell is
	 * square.
	 */
	public final class SquareImageView extends ImageView {
		public SquareImageView(final Context context) {
			super(context);
		}

		public SquareImageView(final Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SquareImageView(final Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
		}
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Long-pressing the item at adapter position 0 shows no menu; any other position, or a
		// view without adapter menu info, inflates the gallery menu.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info.position == 0) {
				return;
			}
		}
		
		getActivity().getMenuInflater().inflate(R.menu.gallery_menu, menu);

	}

	public void deletePhoto(int index) {
		// Negative indexes are ignored. The adapter maps the index to its thumbnail file, the file
		// service deletes it, and the notify call makes the adapter reload its list.
		if (index >= 0) {
			File thumbFile = (File) _photoAdapter.getItem(index);
			_photoService.deletePhoto(thumbFile);
			_photoAdapter.notifyDataSetChanged();
		}
	}

	public abstract void doViewPhoto(DataKey dataKey, int imageIndex);
	public abstract boolean uploadPhoto();
	
	public boolean onUploadPhoto(DataKey dataKey, int packIndex) {
		return onUploadPhoto(dataKey, packIndex, false);
	}
	
	/**
	 * The upload runs before the move to cache, so if the upload throws, the move is skipped and
	 * false is returned. All four checked exception types are logged the same way. In read-only
	 * mode nothing is sent and the result stays true.
	 */
	public boolean onUploadPhoto(DataKey dataKey, int packIndex, boolean keepInCache) {
		boolean result = true;
		
		if (!isReadOnly) {
			try {
				_photoUploaderDataService.uploadClaimPhoto(dataKey, packIndex);
				_photoService.movePhotoToCache(dataKey, keepInCache);
					
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				LogHelper.ExceptionWrite(e);
				result = false;
			} catch (OnSyncException e) {
				e.printStackTrace();
				LogHelper.ExceptionWrite(e);
				result = false;
			} catch (jsqlite.Exception e) {
				e.printStackTrace();
				LogHelper.ExceptionWrite(e);
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				LogHelper.ExceptionWrite(e);
				result = false;
			}
		}
		return result;
	}

	public void doTakePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile;
		try {
			// The file service creates the target file up front; the same service handles it again
			// in onActivityResult, processing it on success or clearing it on cancel.
			photoFile = _photoService.createCameraPhotoFile();
			// The camera app gets the file through the app's FileProvider (res/xml/file_viewer_paths).
			Uri uriSavedImage = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", photoFile);
			// Write permission on the content URI lets the camera app save into the file.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
	        getActivity().startActivityForResult(intent, TAKE_PHOTO);
		} catch (IOException e) {
			// If the file cannot be created, no camera activity is started.
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	public void doPickGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		getActivity().startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		// A successful capture refreshes the grid only when the service reports that the photo was
		// processed; any other result code drops the temporary file.
		case TAKE_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				if(_photoService.processCameraPhoto()) {
					_photoAdapter.notifyDataSetChanged();
				}
			} else {
				_photoService.clearTempFile();
			}
			break;
		case SELECT_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				// The picked content URI is resolved to a filesystem path through the MediaStore
				// data column.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// A missing URI, no cursor, no row or no data column each end handling without
				// adding anything.
				if (null == selectedImage)
					break;

				Cursor cursor = getActivity().getContentResolver().query( selectedImage,
						filePathColumn, null, null, null);
				if (null == cursor)
					break;

				String filePath = null;
				try {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex >= 0) {
							filePath = cursor.getString(columnIndex);
						}
					}
				} finally {
					// The cursor is closed even if reading the row throws.
					cursor.close();
				}
				if (null == filePath)
					break;
				
				File galleryFile = new File(filePath);
				// Thumbnail name expected for this gallery file: for example cam_01.jpg becomes
				// thmthm_01.jpg, and a name without cam only gets the prefix, so img.jpg becomes
				// thmimg.jpg.
				String thumbfileName = "thm" + galleryFile.getName().replace("cam", "thm");
				
				boolean isDuplicateMedia = false;
				
				// Only the audit and claim adapters can detect a duplicate by thumbnail name; with
				// any other adapter the picked photo is always processed.
				if(_photoAdapter instanceof AuditPhotoFragment.AuditPhotoAdapter) {
					AuditPhotoFragment.AuditPhotoAdapter ad = (AuditPhotoFragment.AuditPhotoAdapter)_photoAdapter;
					
					if(ad.isContainsFile(thumbfileName)) {
						isDuplicateMedia = true;
					}
				} else if (_photoAdapter instanceof ClaimPhotoFragment.ClaimPhotoAdapter) {
					ClaimPhotoFragment.ClaimPhotoAdapter ad = (ClaimPhotoFragment.ClaimPhotoAdapter)_photoAdapter;
					
					if(ad.isContainsFile(thumbfileName)) {
						isDuplicateMedia = true;
					}
				} 
				
				// A photo already in the list shows an alert instead of being added again.
				if(isDuplicateMedia) {
					CmnUtil.showAlertMessage(getActivity(), MnGlobals.str("dbr_PhotoGallery_RepeatAddPhotoError"));
				} else {
					if(_photoService.processGalleryPhoto(filePath)) {
						_photoAdapter.notifyDataSetChanged();
					}
				}		
			}
		}
	}

}
