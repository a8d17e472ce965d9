package BradeRio.Infrastructure;

/**
 * Declares functionality cache objects
 */
public interface CacheProvider
{
	/**
	 * Clear cache on local disk
	 */
	void clearCache();

	/**
	 * Loads data from cache or local disk
	 * @param key - stored cache object
	 * @return cached object or null if not found
	 */
	Object fetchCachedResult(Object key);
    
	/**
	 * Checks if object stored in cache or local disk
	 * @param key - stored cache object
	 * @return true if object exists
	 */
	boolean isInCache(Object key);

	/**
	 * Stores object to the cache or local disk
	 * @param key - stored cache object
	 * @param cachedObject
	 */
	void saveToCache(Object key, Object cachedObject);

	/**
	 * Remove object from cache
	 * @param key
	 */
	void remove(Object key);

}
