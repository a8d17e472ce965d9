package Common;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
	/**
	 * Keyed by MIME type with the lower-cased extension as value, so each MIME type maps to one
	 * extension.
	 */
	private Map<String, String> mMimeTypes = new HashMap<String, String>();
	
	public void put(String mimetype, String extenstion) {
		String ext = extenstion.toLowerCase();
		mMimeTypes.put(mimetype, ext);
	}	
	
	public String getMimeType(String path) {
		String mimetype = "*/*";

		String ext = FileUtils.getExtension(path);

		if (ext.length() > 0) {
			// The extension is passed to Android with its first character dropped, but the local
			// fallback compares the full extension string.
			mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
			if (mimetype != null)
				return mimetype;
		}
		
		ext = ext.toLowerCase();
		mimetype = getMimeTypeForExtension(ext);
		
		if (mimetype == null) {
			mimetype = "*/*";
		}
		return mimetype;
	}

	/**
	 * Linear reverse scan over the values. When several MIME types share an extension, which one
	 * is returned depends on HashMap order.
	 */
	public String getMimeTypeForExtension(String ext) {
		ext = ext.toLowerCase();
		for (Map.Entry<String, String> entry : mMimeTypes.entrySet()) {
			if (entry.getValue().equals(ext))
				return entry.getKey();
		}
		return null;
	}	
	
	public String getMimeType(Uri path) {
		return getMimeType(FileUtils.getFile(path).getName());
	}
}
