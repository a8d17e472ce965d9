package BradeRio.Infrastructure;

import java.io.File;
import java.io.IOException;

/**
 * Declares functionality for loading and storing to local disk
 */
public interface CacheDataMapper
{
	
	/**
	 * The returned name is used as a file name inside the cache directory.
	 */
	public String  getFileName(Object cacheKey);

	public Object load(File localFile) throws IOException, OnSyncException;
	
	public void store(File localFile, Object cachedObject) throws OnSyncException, IOException;

}
