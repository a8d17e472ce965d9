/*
 * Two-level cache: objects are kept in a small access-ordered in-memory map keyed by the mapper's
 * file name and are written through the mapper to files in a cache directory. Lookups try memory
 * first, then load from disk. Failures while loading or storing are logged, not thrown. Creating a
 * provider starts a background thread that deletes files older than two days.
 */
package BradeRio.Infrastructure;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serializes content to file via CacheDataMapper
 */
public class FileCacheProvider implements CacheProvider
{
	 private static final String TAG = "CacheProvider";
	
	/** Own memory cache */
 	private static LinkedHashMap memoryCache;
 	
 	/** Old files(by modification date) removed when the provider is created */
 	private static final int DAYS_LIMIT = 2;

	 /** this limit protects memory from big size allocation */
 	private static final int CACHE_MAX_SIZE = 20;

	CacheDataMapper mapper;
	
	private File cacheDir = null;

	public FileCacheProvider(File cacheDirectory, CacheDataMapper mapper)
	{
		if(cacheDirectory != null && cacheDirectory.isDirectory())
		{
			cacheDir = cacheDirectory;
			// Clear old files on disk cache async
			new	Thread(new Runnable() {
				@Override
				public void run()
				{
					purgeOldCache(DAYS_LIMIT);
				}
			}).start();
		}

		this.mapper = mapper;

		// Access order plus removeEldestEntry makes this an LRU map of at most 20 entries: the
		// 21st put evicts the least recently used one. The field is static, so each new provider
		// replaces the map that all instances use.
		memoryCache = new LinkedHashMap(CACHE_MAX_SIZE * 2, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry eldest)
			{
				return size() > CACHE_MAX_SIZE;
			}
		};
	}

	void deleteDirectory(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				deleteDirectory(child);
			}
		}

    	fileOrDirectory.delete();
    }
	
	private boolean isExpired(Integer timestamp)
	{
		int nowSeconds = (int) (System.currentTimeMillis() / 1000);
		return timestamp == null || timestamp < nowSeconds;
	}

	private void purgeOldCache(int days)
	{
		final long currentTime = System.currentTimeMillis();
		// With two days this is 172,800,000 ms; only plain files directly in the directory that
		// are older than that are deleted.
		final long threshold = 1000l * (days * 24 * 60 * 60);

		FileFilter dateFilter = new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				return file.isFile() && currentTime - file.lastModified() > threshold;
			}
		};

		File[] files = cacheDir.listFiles(dateFilter);

		for(File file : files)
		{
			file.delete();
		}
	}
	
	@Override
	public void clearCache()
	{
		if(cacheDir != null)
		{
			// The directory itself is deleted recursively and then recreated empty.
			deleteDirectory(cacheDir);
			cacheDir.mkdirs();
		}
		memoryCache.clear();
	}

	@Override
	public Object fetchCachedResult(Object cacheKey)
	{
		Object result = null;
		String fileName = mapper.getFileName(cacheKey);
		Object cached = memoryCache.get(fileName);
		if (cached != null)
		{
			result = cached;
		}
		else
		{
			// A disk hit is returned without being put into the memory map.
			File file = new File(cacheDir, fileName);
			if (file.exists())
			{
				try
				{
					cached = mapper.load(file);
					result = cached;
				}
				catch(Exception e)
				{
					Log.e(TAG, "IOException", e);
				}
			}
		}
		return result;
	}
	
	private void invalidateCache(String fileName)
	{
		// Removes both copies so that later lookups cannot find the object at either level.
		memoryCache.remove(fileName);
		if(cacheDir != null)
		{
			File file = new File(cacheDir, fileName);
			if (file.exists())
			{
				boolean deleted = file.delete();
				if (!deleted)
				{
					Log.w(TAG, "Failed to delete memoryCache file: " + fileName);
				}
			}
		}
	}
	 
	@Override
	public void remove(Object cacheKey)
	{
		String fileName = mapper.getFileName(cacheKey);
		invalidateCache(fileName);
	}

	@Override
	public boolean isInCache(Object cacheKey)
	{
		String fileName = mapper.getFileName(cacheKey);
		return fileName != null && (memoryCache.containsKey(fileName) || new File(cacheDir, fileName).exists());
	}

	@Override
	public void saveToCache(Object cacheKey, Object cachedObject)
	{
		String fileName = mapper.getFileName(cacheKey);
		// The memory entry is written before the file, so a failed store still leaves the object
		// cached in memory until it is evicted.
		memoryCache.put(fileName, cachedObject);
		if (cacheDir != null)
		{
			File file = new File(cacheDir, fileName);
			try
			{
				mapper.store(file, cachedObject);
			}
			catch (Exception e)
			{
				Log.e(TAG, "IOException", e);
			}
		}
	}

}
