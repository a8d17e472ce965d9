/*
 * Shows a full-screen swipeable gallery of photos tied to a claim or audit key. onCreate reads the
 * intent extras and picks the key: mode 1 reads an audit key and any other mode a claim key. It
 * then hands everything to an inner pager adapter. The adapter reads the activity's
 * fileServiceMode, so that field must be set before the adapter is built. The adapter lists local
 * photo files first and remote photo handles after them. A handle page loads its file from the
 * online service, or asks the uploader service for it and shows a spinner in the meantime.
 */
package com.velbetra.agent.forms.PhotoGallery;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.forms.MnBaseForm;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.ClaimKeyService;
import com.velbetra.agent.forms.dataServices.PhotoDataHandle;
import com.velbetra.agent.forms.dataServices.PhotoFileService;
import com.velbetra.agent.forms.dataServices.PhotoUploaderService;

import java.io.File;
import java.util.ArrayList;

public class PhotoSwipeActivity extends MnBaseForm {
	/**
	 * Set from the "FileServiceMode" extra in onCreate before the adapter is built. In the
	 * adapter, 1 selects the audit cache services and any other value selects the claim ones.
	 */
	private int fileServiceMode = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_swipe);
 		formActionBar.hide();

	    Bundle paramBundle=getIntent().getExtras();
	    ArrayList<PhotoDataHandle> imageHandles = paramBundle.getParcelableArrayList("ImageList");
	    int imageIndex = paramBundle.getInt("ImageIndex" );
	    // Defaults to true when the extra is absent, so only handle pages are shown unless the
	    // caller opts into editable mode.
	    boolean readOnlyMode = paramBundle.getBoolean("ReadOnlyMode", true );
	    String getImageIdListMethod = paramBundle.getString("GetImageListIdMethod");
	    String getImageIdMethod = paramBundle.getString("GetImageIdMethod");
	    String uploadPhotoMethod = paramBundle.getString("UploadPhotoMethod");
	    String currentWorkCatalogName = paramBundle.getString("CurrentCatalogName");
		fileServiceMode =paramBundle.getInt("FileServiceMode", 0);	    
	    
		DataKey claimKey;
		// Mode 1 reads an audit key from the bundle; 0 and any unknown value fall back to the
		// claim key.
		switch(fileServiceMode){
			case 1:
				claimKey = ClaimKeyService.getAuditKeyFromBundle(paramBundle);
				break;
			case 0:
			default:
				claimKey = ClaimKeyService.getClaimKeyFromBundle(paramBundle);
				break;

		}
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		PagerAdapter adapter = new ImagePagerOnlineAdapter(claimKey, imageHandles, readOnlyMode, currentWorkCatalogName, getImageIdListMethod, getImageIdMethod, uploadPhotoMethod);
		viewPager.setAdapter(adapter);
		// ViewPager clamps an out-of-range index, and a missing ImageIndex extra gives page 0.
		viewPager.setCurrentItem(imageIndex);
		
	}
	// reads images from temp directory filled with handlers
	private class ImagePagerOnlineAdapter extends PagerAdapter {
		/**
		 * When this key has size() > 0, photos stored for the key are merged into the local list.
		 */
		private final DataKey dataKey;        
        private final OnSyncDirectConnector connector;
        /**
         * Local files shown ahead of the handles; a page maps here when the adapter is editable or
         * has no handles.
         */
        private final ArrayList<File> _claimPhotos;   
        private final boolean _readOnlyMode;
        private final PhotoUploaderService photoDataService;
        private final PhotoFileService photoFileServiceOnline;
        private final PhotoFileService photoFileServiceOffline;
        /**
         * Remote photos; page p maps to handle p in read-only mode, or to handle p -
         * _claimPhotos.size() in editable mode.
         */
        private ArrayList<PhotoDataHandle> imageHandles;
		public ImagePagerOnlineAdapter(DataKey dataKey, ArrayList<PhotoDataHandle> imageHandles, boolean readOnlyMode, String currentWorkCatalogName, String getImageIdListMethod, String getImageIdMethod, String uploadPhotoMethod) {			
			this.dataKey = dataKey;
			this.imageHandles =imageHandles;
			_readOnlyMode =readOnlyMode;
			// In mode 1 the online service always uses the audit cache, and the offline one uses
			// it only for a non-empty key. Otherwise a read-only online service uses the plain
			// catalog and an editable one uses the response cache.
			switch(fileServiceMode){
				case 1:
					photoFileServiceOnline = new PhotoFileService(AuditPhotoFragment.CacheDirectoryProvider, currentWorkCatalogName);
					photoFileServiceOffline = (dataKey.size() > 0 )? new PhotoFileService(AuditPhotoFragment.CacheDirectoryProvider, currentWorkCatalogName) : new PhotoFileService(currentWorkCatalogName);					
					break;
				case 0:
				default:
					photoFileServiceOnline = _readOnlyMode?new PhotoFileService(currentWorkCatalogName):new PhotoFileService(ClaimPhotoFragment.ResponseCacheDirectoryProvider, currentWorkCatalogName);
					photoFileServiceOffline = (dataKey.size() > 0 )? new PhotoFileService(ClaimPhotoFragment.ResponseCacheDirectoryProvider, currentWorkCatalogName) : new PhotoFileService(currentWorkCatalogName);
					break;
			}			
			// A non-empty key starts from the catalog's photos and appends the key's photos; an
			// empty key uses only the catalog's photos.
			if (dataKey.size()>0){
				_claimPhotos=photoFileServiceOffline.getPhotos();
				if (imageHandles==null || imageHandles.size()==0){
					ArrayList<File> bufClaimPhotos = photoFileServiceOffline.getPhotos(dataKey);
					for (File file : bufClaimPhotos) {
						_claimPhotos.add(file);
					}
				}
				else{
					// Drops any key photo whose name matches a handle's fileName, so it is shown
					// once, as a handle page. For example, handles {a.jpg} and key files {a.jpg,
					// b.jpg} append only b.jpg.
					ArrayList<File> bufClaimPhotos = photoFileServiceOffline.getPhotos(dataKey);
					for (File file : bufClaimPhotos) {
						boolean onAdd = true;
						for (PhotoDataHandle imageHandle : imageHandles){
							if (imageHandle.fileName.equals(file.getName())) {
								onAdd=false;break;
							}
						}
						if(onAdd)
							_claimPhotos.add(file);
					}			
				}
			}
			else{
				_claimPhotos=photoFileServiceOffline.getPhotos();
			}
			// The activity-bound connector and the online file service go to the uploader, which
			// fetches images not yet stored locally.
			connector =new OnSyncDirectConnector(PhotoSwipeActivity.this);
			photoDataService = new PhotoUploaderService(connector, photoFileServiceOnline, getImageIdListMethod, getImageIdMethod, uploadPhotoMethod);
		}
		
		@Override
		public int getCount() {
			// Editable with 3 handles and 2 local files gives 5 pages; read-only with 3 handles
			// gives 3; null handles give the local file count.
			return (this.imageHandles != null)?((!_readOnlyMode)?(imageHandles.size()+_claimPhotos.size()):imageHandles.size()):_claimPhotos.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager rebuild every page whenever notifyDataSetChanged is
			// called, including a page still showing a spinner.
			return POSITION_NONE;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			Context context = PhotoSwipeActivity.this;
			View view = null;
			int padding = 5;
			// A read-only adapter with handles never shows local files; otherwise positions below
			// the local count are local files.
			if ((!_readOnlyMode || imageHandles == null) &&position < _claimPhotos.size()){
				File photoFile = _claimPhotos.get(position);
				Uri uri = Uri.fromFile(photoFile);
				ImageView imageView = new ImageView(context);
				view=imageView;
				imageView.setImageURI(uri);
				imageView.setPadding(padding, padding, padding, padding);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				container.addView(view, 0);
			}else
			{
				PhotoDataHandle handle;
				// Editable handle pages are offset by the local count: with 2 local files,
				// position 3 maps to handle 1.
				if (!_readOnlyMode)	
					handle = imageHandles.get(position-_claimPhotos.size());
				else 
					handle = imageHandles.get(position);
				
				// A null result means the image is not stored for this key yet.
				File photoFile = photoFileServiceOnline.getClaimImage(dataKey, handle.fileName);
				
				if (photoFile!=null) {
					Uri uri = Uri.fromFile(photoFile);
					ImageView imageView = new ImageView(context);
					view=imageView;
					imageView.setImageURI(uri);
					imageView.setPadding(padding, padding, padding, padding);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					container.addView(view, 0);
				} else {		
					// request
					if(imageHandles!=null)
						photoDataService.requestImage(dataKey, handle, this);				
					
					// Placeholder page: a centered spinner inside a full-size RelativeLayout
					// stands in for the image until the page is rebuilt.
					ProgressBar pb = new ProgressBar(PhotoSwipeActivity.this, null, android.R.attr.progressBarStyleInverse);
	                
	                
	                RelativeLayout ll = new RelativeLayout(PhotoSwipeActivity.this);
	                ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
	                							ViewGroup.LayoutParams.MATCH_PARENT));
	                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	                							ViewGroup.LayoutParams.WRAP_CONTENT, 
	                							ViewGroup.LayoutParams.WRAP_CONTENT);
	                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	                
	                pb.setLayoutParams(lp);
	                ll.addView(pb, 0);

	                view=ll;
	                container.addView(ll, 0);
				
		
				}
			}
			return view;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The added view is the page key returned by instantiateItem, which is what
			// isViewFromObject compares against.
			container.removeView((View) object);
		
		}
	}
}
