package Common;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the file type table (res/xml/file_type_resources.xml): elements
 * &lt;file-type extension="pdf" resource="drawable_name"/&gt; map a file extension to the name of
 * the resource shown for such files.
 */
public class FileTypeImageParser {
	private static final String TAG_FILE_TYPE = "file-type";
	private static final String ATTR_EXTENSION = "extension";
	private static final String ATTR_RESOURCE = "resource";

	private final Map<String, String> resourceByExtension = new HashMap<String, String>();

	/**
	 * Reads the whole table and closes the parser. A table that fails to read keeps the entries
	 * read before the failure.
	 */
	public FileTypeImageParser(XmlResourceParser parser) {
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && TAG_FILE_TYPE.equals(parser.getName())) {
					String ext = parser.getAttributeValue(null, ATTR_EXTENSION);
					String resource = parser.getAttributeValue(null, ATTR_RESOURCE);
					if (ext != null && resource != null)
						resourceByExtension.put(normalize(ext), resource);
				}
				event = parser.next();
			}
		} catch (Exception e) {
			android.util.Log.e("FileTypeImageParser", "Cannot read the file type table", e);
		} finally {
			parser.close();
		}
	}

	/**
	 * Resource name for the extension (case and a leading dot do not matter), or "" when the table
	 * has no entry for it.
	 */
	public String getResourceFromXml(String ext) {
		if (ext == null)
			return "";
		String resource = resourceByExtension.get(normalize(ext));
		return resource == null ? "" : resource;
	}

	private static String normalize(String ext) {
		String e = ext.trim().toLowerCase(Locale.ROOT);
		return e.startsWith(".") ? e.substring(1) : e;
	}
}
