/*
 * Cache provider that never stores anything: lookups return null or false and every other call
 * does nothing, so callers always miss.
 */
package BradeRio.Infrastructure;

/**
 * Cache provider that stores nothing
 */
public class DummyCacheProvider implements CacheProvider
{

	public DummyCacheProvider(){}
	
	@Override
	public void clearCache()
	{
	}

	@Override
	public Object fetchCachedResult(Object key)
	{
		return null;
	}
	
	@Override
	public boolean isInCache(Object key)
	{
		return false;
	}

	@Override
	public void saveToCache(Object key, Object cachedObject)
	{
	}

	@Override
	public void remove(Object key){}
	
}
