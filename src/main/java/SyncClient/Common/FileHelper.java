package SyncClient.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * File helpers of the sync client. Text files are UTF-8, since packets and results hold Cyrillic.
 */
public class FileHelper {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Writes text to the file, replacing what it held. */
	public static void SaveFileString(String fileName, String text) throws IOException {
		OutputStream out = new FileOutputStream(fileName);
		try {
			out.write(text.getBytes(UTF8));
		} finally {
			out.close();
		}
	}

	public static String LoadFileString(String fileName) throws IOException {
		return new String(readFile(new File(fileName)), UTF8);
	}

	public static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 32));
			copyStream(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static boolean DeleteFile(String fileName) {
		return new File(fileName).delete();
	}

	/** Copies a file, replacing the target. */
	public static void copy(String source, String target) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Deletes the files in the folder whose names start with namePrefix. */
	public static void deleteFiles(String folder, final String namePrefix) {
		deleteFiles(folder, new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(namePrefix);
			}
		});
	}

	/** Deletes the files in the folder that the filter accepts. */
	public static void deleteFiles(String folder, FilenameFilter filter) {
		File[] files = new File(folder).listFiles(filter);
		if (files == null)
			return;
		for (File f : files) {
			if (f.isFile())
				f.delete();
		}
	}

	/** Creates the folder and any missing parents. */
	public static void CheckAndCreatePath(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}

	/** Copies the folder with everything in it into target, creating target as needed. */
	public static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			if (!target.exists() && !target.mkdirs())
				throw new IOException("Cannot create directory " + target.getAbsolutePath());
			String[] names = source.list();
			if (names == null)
				return;
			for (String name : names)
				copyDirectory(new File(source, name), new File(target, name));
		} else {
			copy(source.getPath(), target.getPath());
		}
	}

	/** Deletes the folder with everything in it; true when it is gone. */
	public static boolean deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteDirectory(child);
				else
					child.delete();
			}
		}
		return dir.delete() || !dir.exists();
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}
}
