package Common;

import BradeRio.Infrastructure.DummyCacheProvider;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ByteArrayWrap;
import BradeRio.onSyncCommands.params.IOnSyncParam;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnlineServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a file with an OnSync online command and opens it in a viewer app. The reply carries
 * the file bytes in the parameter named by its FileDataParamName (default FileData) and the name in
 * FileName (or the extension in FileExtension). Files are kept in Pars.FileViewerCachePath, so a
 * file viewed again before the cache is cleared is not downloaded again.
 *
 * The files are handed out through FileProvider with the authority "&lt;package&gt;.fileprovider"
 * (paths in res/xml/file_viewer_paths.xml).
 */
public class FileViewer implements OnlineServiceController.OnSyncClient {
	private static final String DEFAULT_FILE_DATA_PARAM = OnSyncCommand.STR_FILEDATA_PARAM_NAME;

	private final Activity activity;
	/** Bound on the first download, so forms that view no file do not start the service. */
	private OnlineServiceController onlineServiceController;
	/** Commands placed before the service was bound; they go out once it connects. */
	private final ArrayList<OnSyncCommand> delayedCommands = new ArrayList<OnSyncCommand>();
	/** Files already downloaded, by file key. */
	private final Map<DataKey, File> downloaded = new HashMap<DataKey, File>();

	public FileViewer(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Deletes the downloaded files.
	 */
	public static void clearFileCache() {
		File[] files = new File(MnGlobals.getInstance().Pars.FileViewerCachePath).listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.isFile())
				f.delete();
	}

	public void unbindService() {
		if (onlineServiceController != null)
			onlineServiceController.release();
	}

	/**
	 * Opens the file named by keyOfFile, downloading it first with onlineMethod. The command gets
	 * the fields of dataForDownload and of keyOfFile as parameters; keyOfFile identifies it.
	 */
	public void downloadAndView(DataKey dataForDownload, DataKey keyOfFile, String onlineMethod) throws Exception {
		File cached = downloaded.get(keyOfFile);
		if (cached != null && cached.isFile()) {
			viewFile(cached);
			return;
		}

		OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(onlineMethod);
		if (dataForDownload != null)
			cmd.addKey(dataForDownload, false);
		cmd.addKey(new DataKey(keyOfFile), true);

		if (onlineServiceController == null)
			onlineServiceController = new OnlineServiceController(activity, this, new DummyCacheProvider());
		if (!onlineServiceController.isServiceBounded()) {
			delayedCommands.add(cmd);
			return;
		}
		placeCommand(cmd);
	}

	private void placeCommand(OnSyncCommand cmd) {
		String error = OnlineServiceController.getErrorText(onlineServiceController.placeCommandCacheResult(cmd));
		if (!CmnUtil.IsNullOrEmpty(error))
			CmnUtil.showAlertMessage(activity, error);
	}

	@Override
	public void commandReceived(OnSyncCommand command) {
		try {
			byte[] data = getFileData(command);
			if (data == null) {
				CmnUtil.showAlertMessage(activity, "File not received: " + command.getName());
				return;
			}
			File file = saveFile(data, getFileName(command));
			if (command.getKey() instanceof DataKey)
				downloaded.put((DataKey) command.getKey(), file);
			viewFile(file);
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			CmnUtil.showAlertMessage(activity, ex.toString());
		}
	}

	private static byte[] getFileData(OnSyncCommand command) {
		String paramName = command.getStrFileDataLinkParamName();
		if (CmnUtil.IsNullOrEmpty(paramName))
			paramName = DEFAULT_FILE_DATA_PARAM;
		IOnSyncParam param = command.getParamsDictionary().get(paramName);
		if (param == null || !(param.getObjectValue() instanceof ByteArrayWrap))
			return null;
		return ((ByteArrayWrap) param.getObjectValue()).byteData;
	}

	private static String getFileName(OnSyncCommand command) {
		String name = command.getFileName();
		if (!CmnUtil.IsNullOrEmpty(name))
			return new File(name.replace('\\', '/')).getName();
		IOnSyncParam ext = command.getParamsDictionary().get(OnSyncCommand.STR_FILEEXTENSION_PARAM_NAME);
		String extension = ext == null || ext.getObjectValue() == null ? "" : ext.getObjectValue().toString();
		if (extension.length() > 0 && !extension.startsWith("."))
			extension = "." + extension;
		return "file" + extension;
	}

	private static File saveFile(byte[] data, String fileName) throws IOException {
		File dir = new File(MnGlobals.getInstance().Pars.FileViewerCachePath);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create folder " + dir);
		File file = new File(dir, fileName);
		for (int i = 1; file.exists(); i++)
			file = new File(dir, numberedName(fileName, i));
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file;
	}

	private static String numberedName(String fileName, int n) {
		int dot = fileName.lastIndexOf('.');
		if (dot <= 0)
			return fileName + " (" + n + ")";
		return fileName.substring(0, dot) + " (" + n + ")" + fileName.substring(dot);
	}

	private void viewFile(File file) {
		try {
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, new MimeTypes().getMimeType(file.getName()));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			CmnUtil.showAlertMessage(activity, "No application to open " + file.getName());
		} catch (IllegalArgumentException ex) {
			LogHelper.ExceptionWrite(ex);
			CmnUtil.showAlertMessage(activity, ex.toString());
		}
	}

	@Override
	public void commandError(Object key, Exception exception) {
		CmnUtil.showAlertMessage(activity, exception == null ? "Download failed" : exception.toString());
	}

	@Override
	public void serviceConnected() {
		for (OnSyncCommand cmd : delayedCommands)
			placeCommand(cmd);
		delayedCommands.clear();
	}

	@Override
	public void serviceDisconnected() {
	}
}
