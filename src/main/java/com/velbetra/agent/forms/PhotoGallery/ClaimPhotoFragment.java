/*
 * Claim photo gallery fragment that shows a claim's photos in a horizontal list. When editable, it
 * lets the user delete work photos, open them in PhotoSwipeActivity, or upload them. onCreateView
 * picks the PhotoFileService. onActivityCreated then builds the uploader with the claim method
 * names, reads the claim key and ReadOnly flag from the activity extras, and chooses the adapter.
 * ClaimPhotoAdapter lists local work thumbnails followed by cached ones for the claim, while
 * ClaimRemotePhotoAdapter lists only cached thumbnails and asks the uploader for remote ones.
 * setReadOnly lets the host fix the mode before the bundle is read.
 */
package com.velbetra.agent.forms.PhotoGallery;

import BradeRio.Infrastructure.ConnectorException;
import BradeRio.Infrastructure.OnSyncException;

import SyncClient.MnGlobals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velbetra.agent.Controls.HorizontalListView;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.ClaimKeyService;
import com.velbetra.agent.forms.dataServices.PhotoDataHandle;
import com.velbetra.agent.forms.dataServices.PhotoFileService;
import com.velbetra.agent.forms.dataServices.PhotoUploaderService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ClaimPhotoFragment extends BasePhotoFragment {
	
	private HorizontalListView _photoGrid;
	/**
	 * Set by setReadOnly; while true, the bundle's ReadOnly flag is ignored, and if the fragment
	 * is also editable, onCreateView uses the response cache directory.
	 */
	public boolean customReadOnlyMode = false;
	
	// Cache directory for response photos, one subdirectory per claim key hash
	public static PhotoFileService.OnGetCacheDirectory ResponseCacheDirectoryProvider = new PhotoFileService.OnGetCacheDirectory() {
		
		@Override
		public File getCacheDirectory(DataKey claimKey) {
			// Two keys with the same hashCode share one directory; the directory is created on
			// first request.
			File result;
			int claimKeyHash = claimKey.hashCode();
			result = new File(MnGlobals.parameters().ClaimPhotoCachePath + "/Response/"+claimKeyHash);
			if(!result.exists()) result.mkdirs();
			return result;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState); 
		View v = inflater.inflate(R.layout.claim_photo_fragment, container, false);
		// Set before the file service is built, because both service constructors take the catalog
		// name.
		CURRENT_WORK_CATALOG_NAME = "/CurrentClaim";
		
		_photoGrid = (HorizontalListView) v.findViewById(R.id.claim_photo_grid);
		 
		// The response cache provider is used only after setReadOnly(false); otherwise the
		// single-argument constructor is used.
		_photoService = (customReadOnlyMode && !isReadOnly) ? new PhotoFileService(ResponseCacheDirectoryProvider, CURRENT_WORK_CATALOG_NAME) : new PhotoFileService(CURRENT_WORK_CATALOG_NAME);
		// A fresh view creation empties the work directory. A view rebuilt from saved state keeps
		// the work photos not yet uploaded.
		if (savedInstanceState == null) _photoService.clearWorkDirectory();
		Log.d(LOG_TAG, "onCreateView");
		return v;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// Names are assigned before the uploader is created, since the PhotoUploaderService
		// constructor receives them.
		GET_IMAGE_ID_LIST_METHOD = "GetImageIdList";
		GET_IMAGE_BY_ID_METHOD = "GetImageById";
		UPLOAD_PHOTO_METHOD = "UploadPhoto";
		
		super.onActivityCreated(savedInstanceState);
		
		OnSyncDirectConnector _onSyncDirectConnector = new OnSyncDirectConnector(getView().getContext());
		// The uploader must exist before either adapter is built below, because both adapter
		// constructors call requestThumbnails on it.
		_photoUploaderDataService = new PhotoUploaderService(_onSyncDirectConnector, _photoService, GET_IMAGE_ID_LIST_METHOD, GET_IMAGE_BY_ID_METHOD, UPLOAD_PHOTO_METHOD);
		
		Bundle paramBundle = getActivity().getIntent().getExtras();
		// Final so the click listener can capture it; uploadPhoto reads the same key again from
		// the same extras.
		final DataKey claimKey = ClaimKeyService.getClaimKeyFromBundle(paramBundle);

		_photoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Only the first getWorkFileCount() positions are local work photos, so cached
				// photos never open the delete menu; returning false leaves the event unconsumed.
				if(_photoAdapter instanceof ClaimPhotoAdapter && position < ((ClaimPhotoAdapter)_photoAdapter).getWorkFileCount()) {
					_photoGrid.showContextMenu();
				}
				return false;
			}}
		);
		
		_photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!isReadOnly)
					doViewPhoto(claimKey, position); 
				else 
					doViewPhoto(claimKey, position);
			}
		});
		
		// With no extras, no adapter is attached and isReadOnly keeps its current value.
		if (paramBundle != null) {
			
			if (!customReadOnlyMode) {
				// A missing ReadOnly extra means read-only.
				isReadOnly = paramBundle.getBoolean("ReadOnly", true);
			}
			if (!isReadOnly) {
		        _photoAdapter = new ClaimPhotoAdapter(claimKey);
		    } else {
		    	_photoAdapter = new ClaimRemotePhotoAdapter(claimKey);
		    }
			
			_photoGrid.setAdapter(_photoAdapter);	
		}
		
		// Registration follows the final mode, so read-only grids offer no delete menu.
		if (!isReadOnly) {
			registerForContextMenu(_photoGrid);
		}
	}
	
	/**
	 * Read-only adapter listing the thumbnails cached for the claim key.
	 */
	public final class ClaimRemotePhotoAdapter extends BaseAdapter {

	    ArrayList<File> _claimPhotos = new ArrayList<File>();  
	    private final DataKey claimKey;

	    private void initClaimPhotosList() {
	    	_claimPhotos = _photoService.getThumbPhotos(claimKey);
		}
	    
	    public ClaimRemotePhotoAdapter(DataKey claimKey) {
	    	this.claimKey = claimKey;
	    	initClaimPhotosList();

	    	try {
				// A failed request for remote thumbnails is only printed, and the adapter still
				// shows what was cached.
				_photoUploaderDataService.requestThumbnails(claimKey, this);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OnSyncException e) {
				e.printStackTrace();
			} catch (ConnectorException e) {
				e.printStackTrace();
			}
	    }
	    
	    @Override
	    public void notifyDataSetChanged() {
	    	initClaimPhotosList();
	        super.notifyDataSetChanged(); 
	    }

	    public int getCount() {
	        return _claimPhotos.size();
	    }

	    public Object getItem(int position) {
	        return _claimPhotos.get(position - 1);
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        SquareImageView imageView;
	        // A new view is created only when no recycled one is given; focus is disabled so item
	        // clicks reach the list.
	        if (convertView == null) {
	            imageView = new SquareImageView(parent.getContext());
	            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            imageView.setFocusable(false); 
	            imageView.setFocusableInTouchMode(false);
	        } else {
	            imageView = (SquareImageView) convertView;
	        }

	        Uri uri = Uri.fromFile(_claimPhotos.get(position)); 
	        imageView.setImageURI(uri);

	        return imageView;
	    }
	}
	
	/**
	 * Editable adapter that lists work thumbnails first, then cached thumbnails for the data key.
	 * For example, 3 work photos and 2 cached ones give a count of 5, with positions 0 to 2
	 * counted as work files.
	 */
	public final class ClaimPhotoAdapter extends BaseAdapter {
		private DataKey _dataKey;
		private int _workFileCount = 0;
	    ArrayList<File> _claimPhotos = new ArrayList<File>();  
	    
	    private void initClaimPhotosList() {
	    	_claimPhotos = _photoService.getThumbPhotos();
	    	// Recorded before cached files are appended, so it marks where the work photos end.
	    	_workFileCount = _claimPhotos.size();
	    	if (_dataKey != null)
	    		addPhotoFromCache();
		}
	    
	    public ClaimPhotoAdapter(DataKey dataKey) {
	    	// setDataKey runs before the list is built, so cached photos are included in the first
	    	// load.
	    	if (dataKey != null)
	    		setDataKey(dataKey);
	    	initClaimPhotosList();
	    }
	    
	    public void setDataKey(DataKey datakey) {
    		// Only the first non-null key is kept and triggers a thumbnail request; later calls
    		// are ignored.
    		if (_dataKey == null) {
    			_dataKey = datakey; 
		    	
		    	try { 
					_photoUploaderDataService.requestThumbnails(_dataKey, this, true);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OnSyncException e) {
					e.printStackTrace();
				} catch (ConnectorException e) {
					e.printStackTrace();
				} 
			} 
	    }
	    
	    private void addPhotoFromCache() {
	    	ArrayList<File> claimCachePhotos = _photoService.getThumbPhotos(_dataKey);
			for(File file: claimCachePhotos) {
				_claimPhotos.add(file);
			}
	 	}
	    
	    public int getWorkFileCount() {
	    	return _workFileCount;
	    }
	    
	    public DataKey getDataKey() {
	    	return _dataKey;
	    }

	    /**
	     * Compares exact, case-sensitive file names across both work and cached thumbnails.
	     */
	    public boolean isContainsFile(String fileName) {
	    	for(File file: _claimPhotos) {
	    		if(fileName.equals(file.getName())) {
	    			return true;
	    		}
	    	}
	    	return false;
	    }
	    
	    @Override
	    public void notifyDataSetChanged() {
	    	// Rebuilding also recounts work files, so getWorkFileCount matches the list after adds
	    	// or deletes.
	    	initClaimPhotosList();
	        super.notifyDataSetChanged(); 
	    }

	    public int getCount() {
	        return _claimPhotos.size();
	    }

	    public Object getItem(int position) {
	        return _claimPhotos.get(position - 1);
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	Log.d(LOG_TAG, "begin adapter getview");
	        SquareImageView imageView;
	        if (convertView == null) {
	            imageView = new SquareImageView(parent.getContext());
	            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            imageView.setFocusable(false); 
	            imageView.setFocusableInTouchMode(false);
	        } else {
	            imageView = (SquareImageView) convertView;
	        }
	         	
	        Uri uri = Uri.fromFile(_claimPhotos.get(position)); 
	        imageView.setImageURI(uri);

	        return imageView;
	    }
	}
	
	
	@Override
	public void doViewPhoto(DataKey dataKey, int imageIndex) {
		
		// Opens the swipe viewer with the same mode, method names and catalog as this fragment, so
		// it can load and upload the same photos.
		Intent intent = new Intent(getView().getContext(), PhotoSwipeActivity.class);
		intent.putExtra("ImageIndex", imageIndex);
		intent.putExtra("ReadOnlyMode", isReadOnly);
		intent.putExtra("GetImageListIdMethod", GET_IMAGE_ID_LIST_METHOD);
		intent.putExtra("GetImageIdMethod", GET_IMAGE_BY_ID_METHOD);
		intent.putExtra("UploadPhotoMethod", UPLOAD_PHOTO_METHOD);
		intent.putExtra("CurrentCatalogName", CURRENT_WORK_CATALOG_NAME);
		intent.putExtra("FileServiceMode", 0);
		
		// Handles collected by the uploader are passed along only when the list is non-null.
		ArrayList<PhotoDataHandle> imageList = _photoUploaderDataService.getImageHandles();
		
		if(null != imageList) {
			intent.putParcelableArrayListExtra("ImageList", imageList);
		}
		
		// A null key leaves the claim key out of the intent.
		if(null != dataKey) {
			ClaimKeyService.putClaimKeyToIntent(intent, dataKey);
		}
		
		startActivity(intent);
	} 
	
	/**
	 * Sets customReadOnlyMode so onActivityCreated keeps this value over the bundle flag.
	 * onCreateView also assigns _photoService and keeps the response cache provider in editable mode.
	 */
	public void setReadOnly(boolean readOnly) {
		// Calling with true keeps the existing file service; only the editable mode switches to
		// the response cache directory, using the catalog name set at call time.
		isReadOnly = readOnly;
		if (!isReadOnly) {
			_photoService = new PhotoFileService(ResponseCacheDirectoryProvider, CURRENT_WORK_CATALOG_NAME);
		}
		customReadOnlyMode = true;
	}
	
	@Override
	public boolean uploadPhoto() {
		// Uses the key from the activity extras with pack index 0, and the two-argument overload
		// does not keep photos in cache after the move.
		Bundle paramBundle = getActivity().getIntent().getExtras();
		final DataKey claimKey = ClaimKeyService.getClaimKeyFromBundle(paramBundle);
		return onUploadPhoto(claimKey, 0);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

	    boolean result = false;
	    
	    // In read-only mode every item goes to the base handler.
	    if (!isReadOnly) {
	    	
		    switch (item.getItemId()) {
		    case R.id.delete_photo:
		    	// Without adapter menu info, the index comes from the grid's selected view id plus
		    	// one.
		    	if (null == info) {
		    		deletePhoto(_photoGrid.getSelectedViewId() + 1);
		    	} else 
		    		deletePhoto(info.position);
		    	result = true;
		      break;

		    default:
		    	result = super.onContextItemSelected(item);
		      break;
		    }
	    } else {
	    	result = super.onContextItemSelected(item);
	    }
	    return result;
    }
}
