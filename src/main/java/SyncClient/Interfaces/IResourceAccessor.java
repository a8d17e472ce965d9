package SyncClient.Interfaces;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides access to localized resource strings
 * 
 */
public interface IResourceAccessor {
	
	/**
	 * returns value of resource string for specified key
	 */
	public String get(String key);

	/**
	 * returns id of current locale
	 */
	public String getCurrentLocaleId();

	/**
	 * load specified locale
	 */
	public void setCurentLocale(String localeId) throws Exception, XmlPullParserException;
}
