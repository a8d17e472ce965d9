/*
 * Shows the photos of one audit in a grid and lets the user view, add and delete them.
 * onActivityCreated sets the service method names and the work catalog, then builds the
 * PhotoFileService and PhotoUploaderService. It then picks a read-only or an editable adapter from
 * the activity's intent extras. Tapping a cell opens PhotoSwipeActivity. Long-pressing saves the
 * chosen position and, for cached photos, the matching queue item id in fields that
 * onContextItemSelected later reads to delete. Each queue removal lowers
 * _countDeletedPhotosFromQueue, which the hosting activity reads and resets.
 */
package com.velbetra.agent.forms.PhotoGallery;

import Common.CmnUtil;

import BradeRio.Infrastructure.ConnectorException;
import BradeRio.Infrastructure.OnSyncException;

import SyncClient.LogHelper;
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
import android.widget.GridView;
import android.widget.ImageView;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.OnSyncService.QueueItem;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.ClaimKeyService;
import com.velbetra.agent.forms.dataServices.PhotoDataHandle;
import com.velbetra.agent.forms.dataServices.PhotoFileService;
import com.velbetra.agent.forms.dataServices.PhotoUploaderService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AuditPhotoFragment extends BasePhotoFragment {

	/**
	 * Shared provider that gives each claim key its own cache directory, named by the key's
	 * hashCode under the claim photo cache path and created on first use; keys with equal
	 * hashCodes therefore share one directory.
	 */
	public static PhotoFileService.OnGetCacheDirectory CacheDirectoryProvider	= new PhotoFileService.OnGetCacheDirectory() {
		
		@Override
		public File getCacheDirectory(DataKey claimKey) {
			int parameterHashId = claimKey.hashCode();
			File auditCacheDirectory = new File(MnGlobals.parameters().ClaimPhotoCachePath + "/" + parameterHashId);
			if (!auditCacheDirectory.exists()) {
				auditCacheDirectory.mkdirs();
			}
			return auditCacheDirectory;
		}
	};
	
	/**
	 * Set to 0 when the view is created and decremented once per successful queue removal, so it
	 * is zero or negative; AuditPhotoGalleryActivity reads it and resets it to 0.
	 */
	protected int _countDeletedPhotosFromQueue = 0; 
	
	private GridView _photoGrid;
	
	/**
	 * Grid position saved by the long-click listener for the later context-menu delete; -1 means
	 * nothing is chosen.
	 */
	private int _longClickGridElementId		= -1;
	
	/**
	 * True only when the saved position also has a queue item to remove, whose id is held in
	 * _deletedItemIdInQueue.
	 */
	private boolean onDeleteFromQueue = false;
	
	private String _deletedItemIdInQueue	= CmnUtil.EmptyString;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.audit_photo_fragment, container, false);
		
		
		_photoGrid = (GridView) view.findViewById(R.id.photo_grid);
		_countDeletedPhotosFromQueue = 0; 
		Log.d("BasePhotoFragment", "onCreateView");
		
		
		
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// These values are assigned before super.onActivityCreated and before the services below
		// are built from them.
		GET_IMAGE_ID_LIST_METHOD	= "GetImageIdListQA";
		GET_IMAGE_BY_ID_METHOD		= "GetImageByIdQA";
		UPLOAD_PHOTO_METHOD        	= "UploadPhotoQA";
		
		CURRENT_WORK_CATALOG_NAME	= "/CurrentAudit";
		
		
		super.onActivityCreated(savedInstanceState);
		
		_photoService = new PhotoFileService(CURRENT_WORK_CATALOG_NAME);
		// The work directory is cleared each time the activity is created, before any adapter
		// reads its files.
		_photoService.clearWorkDirectory();
		OnSyncDirectConnector  _onSyncDirectConnector	= new OnSyncDirectConnector(getView().getContext());
		_photoUploaderDataService = new PhotoUploaderService(_onSyncDirectConnector, _photoService, GET_IMAGE_ID_LIST_METHOD, GET_IMAGE_BY_ID_METHOD, UPLOAD_PHOTO_METHOD );

		// Columns are 90dp wide and AUTO_FIT places as many as the grid width allows, with 5dp
		// gaps in both directions.
		int width	= CmnUtil.convertDPtoPX(90, getResources());
		_photoGrid.setColumnWidth(width);
		_photoGrid.setNumColumns(GridView.AUTO_FIT);
		_photoGrid.setVerticalSpacing(CmnUtil.convertDPtoPX(5, getResources()));
		_photoGrid.setHorizontalSpacing(CmnUtil.convertDPtoPX(5, getResources()));
		
		
		Bundle parameters	= getActivity().getIntent().getExtras();
		final DataKey claimKey = ClaimKeyService.getAuditKeyFromBundle(parameters);
		
		_photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doViewPhoto(claimKey, position);
			}
		});
		
		_photoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (_photoAdapter instanceof AuditPhotoAdapter) {
					onDeleteFromQueue = false;
					_longClickGridElementId = -1;
					_deletedItemIdInQueue = CmnUtil.EmptyString;
					// The editable adapter lists work-directory files first and cached claim
					// photos after them. A position below getWorkFileCount is a local file and can
					// always be deleted. Positions above it can only be deleted when a matching
					// queue item exists. The menu is asked of the grid's parent: since API 24 the
					// grid's own showContextMenu() describes the item at (0,0), while this menu
					// has no item info, so the delete takes _longClickGridElementId.
					if (position < ((AuditPhotoAdapter)_photoAdapter).getWorkFileCount()) {
						_longClickGridElementId = position;
						_photoGrid.getParent().showContextMenuForChild(_photoGrid);
					} else {
						try {
							onDeleteFromQueue = false;
							ArrayList<QueueItem> queueItems = _photoUploaderDataService.getPersistentQueue().getItems();
							String fileId = findPhotoInQueue(queueItems, position);
							if (!fileId.equals(CmnUtil.EmptyString)) {
								_deletedItemIdInQueue = fileId;
								_longClickGridElementId = position;
								onDeleteFromQueue = true;
								_photoGrid.getParent().showContextMenuForChild(_photoGrid);
							} else {
								CmnUtil.showAlertMessage(_photoGrid.getContext(), MnGlobals.str("dbr_PhotoGallery_deletePhotoErrorMessage"));
							}
							
						} catch (Exception e) {
							LogHelper.ExceptionWrite(e);
						}
					}
				}
				return true;
			}
		});
		
		// A missing ReadOnly extra defaults to true. With no extras at all, no adapter is created
		// and isReadOnly keeps the value the base class gave it.
		if (parameters != null) {
			isReadOnly = parameters.getBoolean("ReadOnly", true);
			_photoAdapter = (isReadOnly)? new AuditReadOnlyPhotoAdapter(claimKey) : new AuditPhotoAdapter(claimKey);
			_photoGrid.setAdapter(_photoAdapter);

			if (!isReadOnly) {
				// PickSource 2 opens the camera and 1 the gallery; 0 and any other value do
				// nothing.
				routePicker(parameters.getInt("PickSource", 0));
			}
		}
		if (!isReadOnly) {
			registerForContextMenu(_photoGrid);
		}
	}

	/**
	 * Returns the Id of the first queue item whose FileName equals the name of the file at the
	 * position and whose Status is neither 1 nor 4. Its Id must also contain, as substrings, every
	 * key name and every value string of the adapter's DataKey. It returns the empty string when
	 * there is no queue, no key, no file or no match. For example, the key {ClientAddressId: 7}
	 * needs an Id containing both "ClientAddressId" and "7".
	 */
	private String findPhotoInQueue(ArrayList<QueueItem> queueItems, int position) {
		if ((queueItems == null) || (queueItems.size()==0))
			return CmnUtil.EmptyString;
		DataKey dataKey = ((AuditPhotoAdapter)_photoAdapter).getDataKey();
		if ((dataKey == null ) || (dataKey.size()==0))
			return CmnUtil.EmptyString;
		
		File file = (File)((AuditPhotoAdapter)_photoAdapter).getItem(position);
		if (file == null)
			return CmnUtil.EmptyString;
		
		queueLoop:
		for (int i=0;i < queueItems.size(); i++) {
			if (file.getName().equals(queueItems.get(i).FileName)) {
				// skip queue items with status 1 or 4
				if ((queueItems.get(i).Status == 1) || (queueItems.get(i).Status == 4))
					continue;
				
				ArrayList<DataKey.KeyItem> keys = dataKey.getKeyItems();
				for (int index = 0; index < keys.size(); index ++) { 
					if ( (!queueItems.get(i).Id.contains(keys.get(index).key)) ||
						 (!queueItems.get(i).Id.contains(keys.get(index).value.toString())) ) {
						// One missing key name or value rejects this queue item and moves on to
						// the next one.
						continue queueLoop;
					}
				}
				return queueItems.get(i).Id;
			}
		}
		return CmnUtil.EmptyString;
	}
	
	/**
	 * Read-only mode ignores every request, so this is safe to call from the activity's form
	 * actions.
	 */
	public void routePicker(int request) {
		if (request == 2 && !isReadOnly) {
			doTakePhoto();
		} else if (request == 1 && !isReadOnly) {
			doPickGallery();
		}
	}
	
	@Override
	public boolean uploadPhoto() {
       	Bundle argBundle = getActivity().getIntent().getExtras();
    	final DataKey claimKey = ClaimKeyService.getAuditKeyFromBundle(argBundle);
		// The audit key is read again from the intent extras, because the key captured in
		// onActivityCreated is local to that method.
		return onUploadPhoto(claimKey,1);
		}
	
	@Override
	public void doViewPhoto(DataKey claimKey, int imageIndex) {
		Intent intent = new Intent(getView().getContext(), PhotoSwipeActivity.class);
		intent.putExtra("ImageIndex", imageIndex);
		intent.putExtra("ReadOnlyMode", isReadOnly);
		intent.putExtra("GetImageListIdMethod", GET_IMAGE_ID_LIST_METHOD);
		intent.putExtra("GetImageIdMethod", GET_IMAGE_BY_ID_METHOD);
		intent.putExtra("UploadPhotoMethod", UPLOAD_PHOTO_METHOD);
		intent.putExtra("CurrentCatalogName", CURRENT_WORK_CATALOG_NAME);
		// The same method names and catalog are passed on so the swipe screen talks to the same
		// services; ImageList is added only when handles exist.
		intent.putExtra("FileServiceMode", 1);
		
		ArrayList<PhotoDataHandle> imageList = _photoUploaderDataService.getImageHandles();
		if (imageList != null)
			intent.putParcelableArrayListExtra("ImageList", imageList);
			
		if (claimKey != null) {
			ClaimKeyService.putAuditKeyToIntent(intent, claimKey);
		}
		
		startActivity(intent);
	}	
	
	/**
	 * Кастомный адаптер для поддержки отображения
	 * фотографий акта
	 */
	public final class AuditReadOnlyPhotoAdapter extends BaseAdapter {
		
		/**
		 * Holds only the cached thumbnails for this key, reloaded from disk on each
		 * notifyDataSetChanged.
		 */
		ArrayList<File> _auditPhotos = new ArrayList<File>();
		private final DataKey _dataKey;
		/**
		 * Конструктор
		 */
		public AuditReadOnlyPhotoAdapter(DataKey claimKey) {
			_dataKey = claimKey;
			initClaimPhotosList();
			try {
				// The adapter passes itself to the thumbnail request. Failures are only printed,
				// so the grid keeps whatever the cache already holds.
				_photoUploaderDataService.requestThumbnails(_dataKey, this, true);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OnSyncException e) {
				e.printStackTrace();
			} catch (ConnectorException e) {
				e.printStackTrace();
			}
		}
		
		private void initClaimPhotosList() {
			_auditPhotos = _photoService.getThumbPhotos(_dataKey);
		}

		/**
		 * Reloading before super.notifyDataSetChanged means any caller that notifies this adapter
		 * makes the grid redraw from fresh files.
		 */
		@Override
		public void notifyDataSetChanged() {
			initClaimPhotosList();
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return _auditPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return _auditPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SquareImageView cellView;
			// Only new cells get the scale type and focus settings; non-focusable cells leave item
			// clicks to the GridView.
			if (convertView == null) {
				cellView = new SquareImageView(parent.getContext());
				
				cellView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cellView.setFocusable(false);
				cellView.setFocusableInTouchMode(false);
			} else {
				cellView = (SquareImageView) convertView;
			}
			Uri photoUri = Uri.fromFile(_auditPhotos.get(position));
			cellView.setImageURI(photoUri);

			return cellView;
		}			
		
	}

	
	/** 
	 * Кастомный адаптер для поддержки загрузки
	 * фотографий в акт
	 */
	public final class AuditPhotoAdapter extends BaseAdapter {

		private DataKey _dataKey;
		/**
		 * Number of leading work-directory entries in _auditPhotos. For example, 3 work files and
		 * 2 cached photos give positions 0–2 as local files and 3–4 as cached ones.
		 */
		private int _workFileCount = 0;
		ArrayList<File> _auditPhotos = new ArrayList<File>();
		
		
		/**
		 * Конструктор
		 */
		public AuditPhotoAdapter(DataKey dataKey) {
			// With a null key, only work-directory files are listed, because addPhotoFromCache is
			// skipped.
			if (dataKey != null)
				setDataKey(dataKey);
			initClaimPhotosList();
		}
		
		/**
		 * The count is taken before the cached photos are appended; reversing these steps would
		 * make cached photos count as local ones.
		 */
		private void initClaimPhotosList() {
			_auditPhotos = _photoService.getThumbPhotos();
			_workFileCount = _auditPhotos.size();
			if (_dataKey != null)
				addPhotoFromCache();
		}
		
		public void setDataKey(DataKey datakey) {
			// Only the first non-null key is accepted, so thumbnails are requested once and later
			// calls are ignored.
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
			ArrayList<File> _claimCachePhotos = _photoService.getThumbPhotos(_dataKey);
			for (File file: _claimCachePhotos) {
				_auditPhotos.add(file);
			}
			
		}
		
		public int getWorkFileCount() {
			return _workFileCount;
		}
		
		public DataKey getDataKey() {
			return _dataKey;
		}
		
		/**
		 * Matches by file name only, across both the work files and the cached files.
		 */
		public boolean isContainsFile(String fileName) {
			for (File file: _auditPhotos) {
				if (fileName.equals(file.getName()))
					return true;
			}
			return false;
		}
		
		
		@Override
		public void notifyDataSetChanged() {
			initClaimPhotosList();
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return _auditPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return _auditPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("BasePhotoFragment", "begin adapter getview");
			View cellView;
			if (convertView != null) {
				cellView = convertView;
			} else {
				cellView = new SquareImageView(parent.getContext());
				cellView.setFocusable(false);
				cellView.setFocusableInTouchMode(false);
			}
			((ImageView)cellView).setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			Uri photoUri = Uri.fromFile(_auditPhotos.get(position));
			((ImageView)cellView).setImageURI(photoUri);
			Log.d("BasePhotoFragment", "end adapter getview");

			return cellView;
		}			
		
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// In read-only mode, super handles every item, since no context menu was registered for
		// the grid.
		if (isReadOnly) {
			return super.onContextItemSelected(item);
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			switch (item.getItemId()) {
				case R.id.delete_photo: {
					// Null menu info means the long-click listener opened the menu, so the saved
					// position is deleted; when flagged, its queue item is removed as well.
					if (info == null) {
						deletePhoto(_longClickGridElementId);
						if (onDeleteFromQueue) {
							try {
								_photoUploaderDataService.getPersistentQueue().remove(_deletedItemIdInQueue);
								// The counter drops only when remove returns without throwing.
								_countDeletedPhotosFromQueue --;
							} catch (Exception e) { 
								LogHelper.ExceptionWrite(e);
							}
						}
						
					} else {
						// Otherwise the position comes from the adapter menu info.
						deletePhoto(info.position);
					}
					return true;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		}          
	}
	

}
