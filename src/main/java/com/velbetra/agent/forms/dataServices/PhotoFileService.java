/*
 * Turns camera or gallery images into a downscaled, rotation-corrected full photo and thumbnail
 * pair in a working directory, then copies that directory into per-key cache folders. Camera
 * capture needs createCameraPhotoFile before processCameraPhoto, because both use the
 * currentCameraPhotoFile field. A full photo and its thumbnail are paired by file name, differing
 * only in the "fll" and "thm" prefixes, and listing, thumbnail lookup and deletion all depend on
 * that. Cache folders come from a pluggable provider, which by default names the folder after the
 * key's hash code under the configured photo cache path.
 */
package com.velbetra.agent.forms.dataServices;

import Common.CmnUtil;

import SyncClient.Common.FileHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.velbetra.agent.DataItem.DataKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoFileService {
    /**
     * Longest side, in pixels, above which a full photo is downsampled; the factor is a power of
     * two, so the result is only near this size.
     */
    private static final int PHOTO_MAX_SIZE = 1024;
    /**
     * Same kind of limit as PHOTO_MAX_SIZE, applied when making thumbnails.
     */
    private static final int THUMB_MAX_SIZE = 250;
    public static final String PHOTO_PREFIX = "fll";
    public static final String PHOTO_THUMB_PREFIX = "thm";
    public static final String CAMERA_PHOTO_PREFIX = "cam";
    /**
     * Set by createCameraPhotoFile and read by processCameraPhoto and clearTempFile; it holds only
     * the latest capture.
     */
    private File currentCameraPhotoFile;
    private final File _workDirectory;
    /**
     * The default provider derives the folder from the key's hash code; the third constructor can
     * replace it.
     */
    private OnGetCacheDirectory cacheDirectoryProvider = new OnGetCacheDirectory() {
		@Override
		public File getCacheDirectory(DataKey claimKey) {
			return calcCacheDirectory(claimKey);
		}};
    
	private String _currentCatalogName;
    public PhotoFileService(String catalogName) {
    	this(catalogName, false);
	}
    
	/**
	 * The work directory is ClaimPhotoCachePath plus "/NewFolder" for a null or empty name, or the
	 * name itself as a full path when isIgnoredStandardPath is true. Otherwise it is
	 * ClaimPhotoCachePath with the name appended directly, with no separator added.
	 */
	public PhotoFileService(String catalogName, boolean isIgnoredStandardPath) {
		_currentCatalogName = catalogName;
		if (CmnUtil.IsNullOrEmpty(catalogName)) {			
			_workDirectory = new File(MnGlobals.parameters().ClaimPhotoCachePath + "/NewFolder");			
		}
		else {
			if (isIgnoredStandardPath) {
				
				_workDirectory = new File(_currentCatalogName);

			}
			else
				_workDirectory = new File(MnGlobals.parameters().ClaimPhotoCachePath + _currentCatalogName);
		}
		
		if (!_workDirectory.exists())
			_workDirectory.mkdirs();
		
		// A failure to write the .nomedia marker is logged rather than thrown, so construction
		// still succeeds.
		try {
			CreateNoMedia();
		} catch (IOException e) {
			LogHelper.ExceptionWrite(e);
		}
			

	}

	/**
	 * A null provider keeps the hash-code default.
	 */
	public PhotoFileService(OnGetCacheDirectory cacheDirectoryProvider, String catalogName) {
		this(catalogName);
		if (cacheDirectoryProvider != null) {
			this.cacheDirectoryProvider = cacheDirectoryProvider;
		}
	}

	/**
	 * Android's media scanner skips folders that hold a .nomedia file; this marker goes in the
	 * cache root, not in the work directory.
	 */
	private void CreateNoMedia() throws IOException {		
		File nomedia = new File(MnGlobals.parameters().ClaimPhotoCachePath + "/.nomedia");
		
		if (!nomedia.exists()) 
			nomedia.createNewFile();
	}

	/**
	 * Counts only non-empty full photos in the work directory; thumbnails are not counted.
	 */
	public int getNewUploadPhotoCount() {
		return getPhotos().size();
	}

	/**
	 * createTempFile picks a unique name such as cam12345.jpg, and storing it lets
	 * processCameraPhoto find the capture.
	 */
	public File createCameraPhotoFile() throws IOException {
        currentCameraPhotoFile = File.createTempFile(CAMERA_PHOTO_PREFIX, ".jpg", _workDirectory);

        return currentCameraPhotoFile;
    }
	
	public boolean processCameraPhoto() {
		if (currentCameraPhotoFile != null && currentCameraPhotoFile.exists()) {
	        	try {
		            		
		            	// An empty capture file is deleted and yields false, with no photos
		            	// produced.
		            	if (currentCameraPhotoFile.length() == 0)
		            	{
		            		clearTempFile();
		            		return false;
		            	}            	
	
		               BitmapFactory.Options options = getBitmapOptions(currentCameraPhotoFile);
		               double degree = getCameraPhotoOrientation(currentCameraPhotoFile);
		               //Calculate scale factor for each required photo size
		               int scaleThumb = computeScaleFactor(options, THUMB_MAX_SIZE);
		               int scalePhotoMax = computeScaleFactor(options, PHOTO_MAX_SIZE);
		                               
		                //Create thumb and photo files
		               String fileNameMain = currentCameraPhotoFile.getName().replace(CAMERA_PHOTO_PREFIX, PHOTO_PREFIX);
		               
		               String fileNameThumb = currentCameraPhotoFile.getName().replace(CAMERA_PHOTO_PREFIX, PHOTO_THUMB_PREFIX);
		               
		               // If this save succeeds but the thumbnail save throws, the full photo
		               // stays, the temp file is not deleted, and the method returns false.
		               saveProcessedPhoto(scalePhotoMax, fileNameMain, degree, currentCameraPhotoFile);
		               		               
		               saveProcessedPhoto(scaleThumb, fileNameThumb, degree, currentCameraPhotoFile);
		               
		               //Delete temp photo of camera
		               clearTempFile();
		               return true;
		        } catch (IOException e) {
		        	LogHelper.ExceptionWrite(e);
		        }
				
		} else {
			return	false;
		}
		
		// Reached only after an IOException has been logged.
		return false;
	}

	/**
	 * Unlike camera photos, the source file is left in place; only the processed copies are
	 * written into the work directory.
	 */
	public boolean processGalleryPhoto(String selectedImagepath) {

		File galleryPhotoFile = new File(selectedImagepath);
		
		if (!galleryPhotoFile.exists())
		{
			return false;
		}
				
        	try {
	            	if (galleryPhotoFile.length() == 0)
	            	{
	            		return false;
	            	}
	               BitmapFactory.Options options = getBitmapOptions(galleryPhotoFile);
	               double degree = getCameraPhotoOrientation(galleryPhotoFile);
	               //Calculate scale factor for each required photo size
	               int scaleThumb = computeScaleFactor(options, THUMB_MAX_SIZE);
	               int scalePhotoMax = computeScaleFactor(options, PHOTO_MAX_SIZE);
	       		               
	       		               
	                //Create thumb and photo files                              
	               String fileNameMain = PHOTO_PREFIX + galleryPhotoFile.getName().replace(CAMERA_PHOTO_PREFIX, PHOTO_PREFIX);
	               
	               String fileNameThumb = PHOTO_THUMB_PREFIX + galleryPhotoFile.getName().replace(CAMERA_PHOTO_PREFIX, PHOTO_THUMB_PREFIX);
	               
	               saveProcessedPhoto(scalePhotoMax, fileNameMain, degree, galleryPhotoFile);
	               		               
	               saveProcessedPhoto(scaleThumb, fileNameThumb, degree, galleryPhotoFile);
	               
	               return true;
	        } catch (IOException e) {
	        	LogHelper.ExceptionWrite(e);
	        }

		return false;

	}
	
	/**
	 * With inJustDecodeBounds set, only the header is read, filling outWidth and outHeight without
	 * allocating pixel memory.
	 */
	private BitmapFactory.Options getBitmapOptions(File currentCameraPhotoFile) throws IOException{
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    FileInputStream photoInputStream = new FileInputStream(currentCameraPhotoFile);
	    BitmapFactory.decodeStream(photoInputStream, null, options);
	    photoInputStream.close();
	    
	    return options;
	}

	/**
	 * Picks the power of two nearest to longest side ÷ limit, measured on a log scale. For
	 * 4000x3000 with limit 1024: log2(4000/1024) ≈ 1.97, which rounds to 2, giving scale 4 and
	 * about 1000 pixels. With limit 250 the ratio is exactly 16, giving scale 16. Because of
	 * rounding, a 1300-pixel side with limit 1024 gives log2 ≈ 0.34, which rounds to 0, so the
	 * scale is 1 and the output stays larger than the limit.
	 */
	private int computeScaleFactor(BitmapFactory.Options o, int imageMaxSize) {
		int scale = 1;
		if (o.outHeight > imageMaxSize || o.outWidth > imageMaxSize) {
			   scale = (int)Math.pow(2, (int) Math.round(Math.log(imageMaxSize / 
			      (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
		
		return scale;
	}
	
	/**
	 * Decodes the whole source again with inSampleSize, rotates it, and writes a JPEG at quality
	 * 90 into the work directory, overwriting any file with the same name.
	 */
	private void saveProcessedPhoto(int scalePhotoMax, String outputName, double rotate, File currentCameraPhotoFile) throws IOException{
		   
        //Reduce photo size 
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        
        o2.inSampleSize = scalePhotoMax;
        
        FileInputStream fileInputStream = new FileInputStream(currentCameraPhotoFile);
        Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, o2);
        fileInputStream.close();
        // A null bitmap means the data could not be decoded; turning it into an IOException lets
        // callers log it and return false.
        if (bitmap == null)
        	throw new IOException("Cannot decode image " + currentCameraPhotoFile.getName());
		   
        Matrix matrix = new Matrix();

        // The EXIF-derived degrees are applied to the pixels themselves, so the saved image is
        // upright without needing an orientation tag.
        matrix.postRotate((float) rotate);

        // With filter set to true, the pixels are smoothed when the matrix rotates them.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        FileOutputStream fos = new FileOutputStream(new File(_workDirectory, outputName));
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();

		bitmap.recycle();
	}
	/**
	 * The default provider creates the key's folder if it is missing, so an unknown key yields an
	 * empty list rather than an error.
	 */
	public ArrayList<File> getPhotos(DataKey claimKey) {
		File dir = getCacheDirectory(claimKey);
		return getAllPhotosFromDirectoryByPrefix(PHOTO_PREFIX, dir );
	}

	public ArrayList<File> getThumbPhotos(DataKey claimKey) {
		File dir = getCacheDirectory(claimKey);
        return getAllPhotosFromDirectoryByPrefix(PHOTO_THUMB_PREFIX, dir);
	}
	
    public ArrayList<File> getPhotos() {
        return getAllPhotosFromDirectoryByPrefix(PHOTO_PREFIX, _workDirectory);
    }

    public ArrayList<File> getThumbPhotos() {
        return getAllPhotosFromDirectoryByPrefix(PHOTO_THUMB_PREFIX, _workDirectory);
    }

    public ArrayList<File> getPhotosByPrefix(final String prefix) {
        return getAllPhotosFromDirectoryByPrefix(prefix, _workDirectory);
    }

    /**
     * Returns non-empty files whose lowercased names start with prefix and end in .jpg, .jpeg,
     * .png or .bmp, sorted by name. The prefix is matched against the lowercased name, so only a
     * lowercase prefix can match. A null, missing or non-directory dir gives an empty list.
     */
    private ArrayList<File> getAllPhotosFromDirectoryByPrefix(final String prefix, File dir) {
    	
        ArrayList<File> photos = new ArrayList<File>();

        if (!CmnUtil.IsNullOrEmpty(dir) && dir.exists() && dir.isDirectory()){

            FilenameFilter filter = new FilenameFilter() {



                public boolean accept(File dir, String name) {

                    String lowercaseName = name.toLowerCase();
                    return lowercaseName.startsWith(prefix) && (lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg") ||
                            lowercaseName.endsWith(".png") || lowercaseName.endsWith(".bmp"));
                }
            };

            // Empty files are skipped.
            for (File photo : dir.listFiles(filter)){
            	if (photo.length() > 0)
            		photos.add(photo);
            }

            // Name order is stable across calls, and the full and thumbnail lists line up whenever
            // each photo has its thumbnail, since paired names differ only in prefix.
            Collections.sort(photos, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
        return photos;
    }

	/**
	 * Deletes the file but keeps the field, so a later processCameraPhoto finds no file and
	 * returns false.
	 */
	public void clearTempFile() {
		if (currentCameraPhotoFile != null)
			currentCameraPhotoFile.delete();
	}

	/**
	 * Passes an accept-all filter, so every name in the work directory is handed to
	 * FileHelper.deleteFiles.
	 */
	public void clearCurrentClaimPhotos(){
		FileHelper.deleteFiles(_workDirectory.getPath(), new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return true;
			}
		});
	}

    /**
     * Each thumbnail File is built from the full photo's name and not checked, so it may point to
     * a file that does not exist.
     */
    public ArrayList<PhotoHandle> getCurrentPhotoHandles(){
        ArrayList<PhotoHandle> photos = new ArrayList<PhotoHandle>();
        for(File photo:getPhotos()){
            PhotoHandle photoHandle = new PhotoHandle();
            photoHandle.claimPhotoFile = photo;
            photoHandle.thumbPhotoFile = getThumbByMainPhoto(photo);
            photos.add(photoHandle);
        }
        return photos;
    }

    private File getThumbByMainPhoto(File mainPhoto){
        return new File(_workDirectory, mainPhoto.getName().replace(PHOTO_PREFIX, PHOTO_THUMB_PREFIX));
    }

	/**
	 * Defaults to marking the copy as owned.
	 */
	public void movePhotoToCache(DataKey dataKey) throws IOException {
		movePhotoToCache(dataKey, true);
	}


	/**
	 * Hands the work directory and the key's cache folder to FileHelper.copyDirectory. With
	 * isOwner set, it adds an empty .owner marker, which isOwnPhoto later checks.
	 */
	public void movePhotoToCache(DataKey dataKey, boolean isOwner) throws IOException {
		File dir = getCacheDirectory(dataKey);
		FileHelper.copyDirectory(_workDirectory, dir);
		if(isOwner) {
			File ownerFlag = new File(dir, ".owner");
			if(!ownerFlag.exists()) {
				ownerFlag.createNewFile();
			}
		}
	}

	/**
	 * Every key-based lookup goes through the provider, so a custom provider decides where cached
	 * photos live.
	 */
	private File getCacheDirectory(DataKey claimKey) { return cacheDirectoryProvider.getCacheDirectory(claimKey);}
	
	/**
	 * Keys with equal hashCode share one folder; for example, hash -42 gives ClaimPhotoCachePath +
	 * "/-42". The folder is created on first use.
	 */
	private File calcCacheDirectory(DataKey claimKey) {
		int hashCode = claimKey.hashCode();
		File dir = new File(MnGlobals.parameters().ClaimPhotoCachePath + "/" + hashCode );
		if (!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	 * Checks existence only, so an empty file also counts as cached.
	 */
	public boolean isInCache(DataKey claimKey, String filename) {
		File dir = getCacheDirectory(claimKey);
		File fle = new File(dir, filename);
		if (fle.exists()) return true;
		
		return false;		
	}

	public boolean isOwnPhoto(DataKey claimKey) {
		File dir = getCacheDirectory(claimKey);
		File fle = new File(dir, ".owner");
		if (fle.exists()) return true;
		return false;
	}

	/**
	 * An existing file is left untouched, so a second store under the same name keeps the first
	 * bytes. If the write fails, the partial file is deleted and the error is rethrown.
	 */
	public void storePhotoToCache(DataKey claimKey, byte[] photo, String filename) throws IOException {
		File dir = getCacheDirectory(claimKey);
		File fle = new File(dir, filename);
		if (!fle.exists()) {
			fle.createNewFile();
			FileOutputStream os = new FileOutputStream(fle);
			try {
				try {
					os.write(photo);
				} finally {
					os.close();
				}
			} catch (IOException e) {
				fle.delete();
				throw e;
			}
		}		
	}

	
	/**
	 * Returns null rather than a File when nothing is cached under that name.
	 */
	public File getClaimImage(DataKey claimKey, String filename) {
		File dir = getCacheDirectory(claimKey);
		File fle = new File(dir, filename);

		if (!fle.exists()) return null;
		
		return fle;		
	}

	/**
	 * Maps the EXIF orientation to degrees for Matrix.postRotate. Mirrored orientations, a missing
	 * tag, or any exception while reading all give 0.
	 */
	public static int getCameraPhotoOrientation(File imageFile){
	    int rotate = 0;
	    try {

	        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

	        switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                rotate = 270;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                rotate = 180;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                rotate = 90;
	                break;
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return rotate;
	}

	/**
	 * Expects a thumbnail. The full-size path comes from swapping "thm" for "fll" in the file
	 * name, in the same directory.
	 */
	public void deletePhoto(File imageFile) {

		String fileName = imageFile.getPath();
		// Passing a full photo leaves its name unchanged, so both File objects point at it, and
		// only the full photo is deleted.
		File photoFile = new File(imageFile.getParentFile(), imageFile.getName().replace(PHOTO_THUMB_PREFIX, PHOTO_PREFIX));

		imageFile.delete();
		photoFile.delete();
	}

	public void clearWorkDirectory() {

		// Deletes the work directory, then recreates it.
		FileHelper.deleteDirectory(_workDirectory);

		// Recreating the directory matters because createTempFile and the photo saves need it to
		// exist.
		if (!_workDirectory.exists())
			_workDirectory.mkdirs();
		
	}

	/**
	 * Removes the whole cache root, including every key folder, the .nomedia marker, and the work
	 * directory when it lies beneath the root.
	 */
	public void clearCache() {
		FileHelper.deleteDirectory(new File(MnGlobals.parameters().ClaimPhotoCachePath));
	}

	/**
	 * clean_interval is in milliseconds and is compared with each top-level entry's lastModified;
	 * for example, 86400000 removes entries not modified for over a day. Plain files such as
	 * .nomedia are also passed to deleteDirectory.
	 */
	public void clearCache(long clean_interval){
		File photosFolder = new File(MnGlobals.parameters().ClaimPhotoCachePath);
		File[] photoFolders = photosFolder.listFiles();			
		// listFiles returns null when the root is missing or cannot be listed, and then nothing is
		// deleted.
		if (photoFolders == null)
			return;
		
		for (File folder : photoFolders) {
			if (System.currentTimeMillis() - folder.lastModified() > clean_interval) {
				FileHelper.deleteDirectory(folder);
			}
		}
	}
	
	/**
	 * Lets callers choose the cache folder for a key; the default uses calcCacheDirectory.
	 */
	public interface OnGetCacheDirectory {
		public File getCacheDirectory(DataKey claimKey);
	}


}
