/*
 * Shows a print preview of photos, one per page, with arrow buttons and a page counter. The photos
 * come from an explicit list of file paths, or else from a catalog filtered by a prefix. The print
 * button stores a flag in formContext and returns success. In landscape each bitmap is rotated
 * before display. When BitmapMemoryHack.isNoHack is false, bitmaps are decoded and created through
 * its factory, freed as their pages are destroyed, and all freed on back. _currentPageNumber is
 * one-based; the page-change listener keeps it in step, and changePage uses it for the arrow
 * buttons.
 */
package com.velbetra.agent.forms.PhotoGallery;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetra.agent.Controls.MnImageView;
import com.velbetra.agent.Controls.MnViewPager;
import com.velbetra.agent.forms.MnBaseForm;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.PhotoFileService;
import com.velbetra.mobile.printing.BitmapMemoryHack;

import java.io.File;
import java.util.ArrayList;

public class PreviewPrintPhotoSwipeActivity extends MnBaseForm {
	/**
	 * formContext key that is cleared on create, so a value from an earlier preview doesn't carry
	 * over; only the print button sets it to true.
	 */
	public static final String STR_PARAM_NAME_ON_PRINT_FROM_PREVIEW ="OnPrintFromPreviewForm";
	/**
	 * One-based, while ViewPager positions are zero-based; updated in onPageSelected.
	 */
	private int _currentPageNumber=1;
	private TextView lblCurrentPageNumber;
	private TextView lblSeparator;
	private TextView lblCountPages;
	private ImageView rightArrow;
	private ImageView leftArrow;
	private Button btnPrint;
	private MnViewPager viewPager;
	private String catalogPath = CmnUtil.EmptyString;
	private String prefix = CmnUtil.EmptyString;
	private boolean isIgnoredStandardPath = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_swipe_print);
		lblCurrentPageNumber = (TextView)findViewById(R.id.lblCurrentPageNumber);
		lblSeparator = (TextView)findViewById(R.id.lblSeparator);
		lblCountPages = (TextView)findViewById(R.id.lblCountPages);	    
		leftArrow = (ImageView)findViewById(R.id.btnLeft);
		rightArrow = (ImageView)findViewById(R.id.btnRight);
		btnPrint = (Button)findViewById(R.id.btnStartPrint);
 		formActionBar.hide();

	    Bundle paramBundle=getIntent().getExtras();
	    ArrayList<String> pathsList = paramBundle.getStringArrayList("ListPaths");
	    catalogPath = paramBundle.getString("CatalogName");
	    prefix = paramBundle.getString("PhotoPrefix");
	    isIgnoredStandardPath = paramBundle.getBoolean("IgnoredStandardPath", false);
	    
	    // Needs a catalog or a non-empty path list; otherwise only an alert is shown, and
	    // viewPager and the buttons stay unset.
	    if(CmnUtil.IsNullOrEmpty(catalogPath) && (pathsList==null || pathsList.size()==0))
	    	CmnUtil.showAlertMessage(this, "Не указан каталог с фотографиями");
	    else{
	    	if(formContext.get(STR_PARAM_NAME_ON_PRINT_FROM_PREVIEW)!=null)
	    		formContext.remove(STR_PARAM_NAME_ON_PRINT_FROM_PREVIEW);
			initViewPager(pathsList);
			initButtons();
	    }
	}
	
	@Override
	public void onBackPressed() {
		// Frees every bitmap created through the factory before the form closes.
		if (!BitmapMemoryHack.isNoHack(this))
			BitmapMemoryHack.bitmapFactory.freeAll();
	super.onBackPressed();
	}	
	
	/**
	 * Next is position _currentPageNumber and previous is _currentPageNumber - 2. On page 3 of 5,
	 * right goes to position 3 (page 4) and left to position 1 (page 2). Presses past either end
	 * are ignored.
	 */
	private void changePage(boolean isRight) {			
		if (!isRight && _currentPageNumber == 1) return;
		if (isRight && _currentPageNumber  == viewPager.getAdapter().getCount()) return;	
		
		if (isRight)
		{
			viewPager.setCurrentItem(_currentPageNumber);
		}
		else
		{
			viewPager.setCurrentItem( _currentPageNumber - 2 );
		}
			
	}	
	
	private void initButtons() {
		if (leftArrow != null)
		{
			// The first page is shown initially, so this starts hidden; onPageSelected toggles it
			// later.
			leftArrow.setVisibility(View.INVISIBLE);
			leftArrow.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					changePage(false);
				}
			});
		}
		
		if (rightArrow != null)
		{
			// The right arrow shows only when there is a page to move to.
			if (viewPager != null && viewPager.getAdapter().getCount() > 1)	rightArrow.setVisibility(View.VISIBLE);	
			else rightArrow.setVisibility(View.INVISIBLE);
			
			rightArrow.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					changePage(true);
				}
			});
		}
		
		if(btnPrint!=null){
			btnPrint.setText(MnGlobals.str("dbr_Print_StartPrint"));
			btnPrint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The flag is set before returnSuccess; an exception from either is shown
						// and logged instead.
						formContext.set(STR_PARAM_NAME_ON_PRINT_FROM_PREVIEW, true);
						returnSuccess();
					} catch (Exception e) {
						CmnUtil.showAlertMessage(PreviewPrintPhotoSwipeActivity.this, e.toString());
						LogHelper.ExceptionWrite(e);
					}
				}
			});
		}
	}
	
	// reads images path list
	private void initViewPager(ArrayList<String> pathsList) {				
		viewPager = (MnViewPager) findViewById(R.id.view_pager);	
		PagerAdapter adapter;
		// With no paths, photos are found through the catalog and prefix extras.
		if (pathsList == null || pathsList.size() == 0)
			adapter = new ImagePagerOfflineAdapter();
		else
			adapter = new ImagePagerOfflineAdapter(pathsList);
		viewPager.setAdapter(adapter);
		// The labels for the first page are set here, since the listener is attached afterwards.
		if(lblCountPages!=null)lblCountPages.setText(""+adapter.getCount());
		if(lblCurrentPageNumber!=null)lblCurrentPageNumber.setText("1");		
						
		ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {				
			public void onPageSelected(int position) {
				if (viewPager != null)
				{
					// Resets zoom on every view still in the container before the labels update.
					ImagePagerOfflineAdapter adapter = (ImagePagerOfflineAdapter) viewPager.getAdapter();
					if (adapter != null)
						adapter.resetZoomInContainerViews();
				}
				_currentPageNumber = position + 1;					
				if(lblCurrentPageNumber!=null) lblCurrentPageNumber.setText(""+_currentPageNumber);					
			
				if (position == 0 && leftArrow != null) {
					leftArrow.setVisibility(View.INVISIBLE);
				} 
				else 
					if (leftArrow != null)
						leftArrow.setVisibility(View.VISIBLE);					
							
				// The right arrow is hidden only on the last page, at position count - 1.
				if (position == viewPager.getAdapter().getCount() - 1 && rightArrow != null) {
					rightArrow.setVisibility(View.INVISIBLE);
				} 
				else 
					if (rightArrow != null)
						rightArrow.setVisibility(View.VISIBLE);					
			}
		};	
		viewPager.setOnPageChangeListener(mPageChangeListener);
	}
	
	// reads images from temp directory by path list(paths are gotten from other form)
	private class ImagePagerOfflineAdapter extends PagerAdapter {
        private final ArrayList<File> _photos;
        private final PhotoFileService photoFileServiceOffline;
        /**
         * Container from the last instantiateItem or destroyItem call; resetZoomInContainerViews
         * casts each of its children to MnImageView.
         */
        private ViewGroup _viewGroup;
        
		public ImagePagerOfflineAdapter() {			
			// Reads the catalog with the isIgnoredStandardPath setting, then keeps what
			// getPhotosByPrefix returns for the prefix extra.
			photoFileServiceOffline = new PhotoFileService(catalogPath, isIgnoredStandardPath);
			_photos = photoFileServiceOffline.getPhotosByPrefix(prefix);
		}
		
		/**
		 * Wraps each path in a File without checking that it exists; a null list leaves _photos
		 * null.
		 */
		public ImagePagerOfflineAdapter(ArrayList<String> pathsList) {
			if (pathsList!=null){
				_photos = new ArrayList<File>();
				for (String path : pathsList){
					_photos.add(new File(path));
				}
				photoFileServiceOffline = null;
			}
			else{
				_photos = null;
				photoFileServiceOffline = null;
			}
		}

		public void resetZoomInContainerViews() {			
			for (int i=0;i<_viewGroup.getChildCount();i++)
		         ((MnImageView)_viewGroup.getChildAt(i)).resetZoom();
		}
		
		@Override
		public int getCount() {
			return _photos.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			Context context = PreviewPrintPhotoSwipeActivity.this;
			MnImageView view = null;			
			// A position outside the list returns a null view.
			if (position < _photos.size()){
				File photoFile = _photos.get(position);
				Uri uri = Uri.fromFile(photoFile);
				view = new MnImageView(context);

				try
				{
					Bitmap bitmap;
					// isNoHack picks the standard BitmapFactory; otherwise the factory from
					// BitmapMemoryHack is used, so each bitmap can be freed later.
					if (BitmapMemoryHack.isNoHack(context))
					{
						bitmap = BitmapFactory.decodeFile(uri.getPath());
						// postRotate(-90) turns the image a quarter turn counterclockwise and
						// swaps its size, so a 1200x1600 bitmap becomes 1600x1200.
						if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							Matrix matrix = new Matrix();
							matrix.postRotate(-90);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}
					}
					else
					{
						bitmap = BitmapMemoryHack.bitmapFactory.decodeFile(uri.getPath());
						if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							Matrix matrix = new Matrix();
							matrix.postRotate(-90);
							Bitmap source = bitmap;
							bitmap = BitmapMemoryHack.bitmapFactory.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
							// createBitmap can return its source unchanged; the source is freed
							// only when a new bitmap was made, so the displayed one survives.
							if (bitmap != source)
								BitmapMemoryHack.bitmapFactory.free(source);
						}
					}
					
					view.setImageBitmap(bitmap);
	
					view.setPadding(0, 0, 0, 0);
					// MATRIX scaling draws the bitmap through the view's image matrix instead of
					// fitting it to the view.
					view.setScaleType(ImageView.ScaleType.MATRIX);				
					container.addView(view, 0);
				}
				catch(OutOfMemoryError ex)
				{
					CmnUtil.showAlertMessage(context, ex.toString(), new CmnUtil.DialogCallback() {						
						@Override
						public void onDialogSelect(boolean isSuccess) {
							finish();
						}
					});
					LogHelper.ExceptionWrite(ex);
				}
				catch(Exception ex)
				{
					CmnUtil.showAlertMessage(context, ex.toString());
					LogHelper.ExceptionWrite(ex);
				}				
				_viewGroup = container;
			}
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			if (!BitmapMemoryHack.isNoHack(PreviewPrintPhotoSwipeActivity.this)) {
				// Frees the page's bitmap through the same factory that created it, mirroring the
				// allocation in instantiateItem.
				BitmapDrawable drawable = (BitmapDrawable) ((ImageView)object).getDrawable();
				if (drawable != null)
					BitmapMemoryHack.bitmapFactory.free(drawable.getBitmap());
			}
			_viewGroup = container;
		}
	}
}
