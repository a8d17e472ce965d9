package Common;

import android.net.Uri;

import java.io.File;
import java.text.DecimalFormat;

/**
 * File name and size helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Extension of the file name with its leading dot (".pdf"), or "" when the name has none. Dots
	 * in folder names do not count.
	 */
	public static String getExtension(String path) {
		return getExtension(path, true);
	}

	/**
	 * Extension of the file name, with its leading dot when withDot is set ("pdf" otherwise), or ""
	 * when the name has none.
	 */
	public static String getExtension(String path, boolean withDot) {
		if (path == null)
			return "";
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		int dot = path.lastIndexOf('.');
		if (dot <= slash || dot == path.length() - 1)
			return "";
		return withDot ? path.substring(dot) : path.substring(dot + 1);
	}

	/**
	 * The file named by the URI's path (for a file: URI, the file itself); null without a path.
	 */
	public static File getFile(Uri uri) {
		if (uri == null)
			return null;
		String path = uri.getPath();
		return path == null ? null : new File(path);
	}

	/**
	 * Size for people: under 1024 bytes in bytes, under a megabyte in kilobytes, else in megabytes,
	 * with two decimals (e.g. "512 байт", "1,50 Кб", "10,00 Мб" in a Russian locale).
	 */
	public static String getReadableFileSize(int size) {
		if (size < 1024)
			return size + " байт";
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024 * 1024)
			return df.format(size / 1024d) + " Кб";
		return df.format(size / (1024d * 1024d)) + " Мб";
	}
}
