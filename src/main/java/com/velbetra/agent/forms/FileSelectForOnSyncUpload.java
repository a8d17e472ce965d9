package com.velbetra.agent.forms;

import Common.CmnUtil;
import Common.FileTypeImageParser;
import Common.FileUtils;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.widget.TextView;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * Lets the user pick a file, checks it, reads it wholly into memory and queues an OnSync upload
 * command for it. It needs a form element named lblSettings whose FileKey and optional
 * FileSizeLimit drive the key and the size check.
 */
public class FileSelectForOnSyncUpload extends MnBaseFileExplorerForm {
	/**
	 * Формирует команду на отправку данных OnSync. 
	 * Загружает файл из файлового менеджера на сервер OnSync.
	 * 
	 * Для корректной работы необходимо создать элемент формы lblSettings
	 * и задать в его extProperties ключи: 
	 * FileKey - поля контекста, используемые для формирования ключа для команды файла
	 * FileSizeLimit - ограничение на размер загружаемого файла. Если не задано -
	 * используется значение, описанное в INT_UploadFileSizeLimit.  	 
	 */
	
	//Лимит размера файла  по умолчанию 10 Мб
	public int INT_UploadFileSizeLimit = 10*1024*1024; //10Мб
	//Имя команды загрузки на сервер
	public String STR_UploadCommandName="UploadPersonFile";
	
	FormElement feSettings; 
	TextView lblSettings;
	
	@Override
	public void onResolveView() {
		super.onResolveView();
		// This TextView is not taken from the layout; the settings come from the form element
		// looked up in onCreated.
		this.lblSettings = new TextView(this);
	}
	
	  @Override
	    public void onCreated() {    
		  // Stays null if the form has no element named lblSettings; checkSettingsSection then
		  // reports it, and checkFileForSend falls back to the default limit.
		  feSettings=formManager.getElementByName("lblSettings");	
	    }
	
	@Override
	protected void onFileSelectionFinished(int result, File file) {
		try{

			if (result == 0){
				returnCancel();
			}else{				
				// Failures thrown from here, including a non-numeric FileSizeLimit, are shown and
				// logged below. returnSuccess still runs after an early return on a failed check.
				sendSelectedFile(file);
				returnSuccess();
			}							     
			} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.getMessage());
			LogHelper.ExceptionWrite(e);
			}
	}
	
	private void sendSelectedFile(File file) throws jsqlite.Exception, Exception, MAException {
		
		// The file is checked before the settings, so file errors are reported first even when
		// lblSettings is missing.
		if ((file == null) || (!checkFileForSend(file))) return;
		if (!checkSettingsSection("FileKey")) return;
		
		String [] arrImageKeyFields = feSettings.extProperties.get("FileKey").toString().split(";");
		
		// A non-empty value made only of separators splits to nothing, e.g. ";;" gives length 0. A
		// value such as "A;;B" still yields an empty field name.
		if (arrImageKeyFields.length==0) { //нет ключевых полей
			CmnUtil.showAlertMessage(this, "FileKey section is empty.");
		} else {		
			DataKey fileKey = new DataKey();        				
			for (String fieldName : arrImageKeyFields) {
				fileKey.set(fieldName, formContext.get(fieldName));
				}				
			placeUploadCommand(file, fileKey);
		}		
	};
		
	private boolean checkSettingsSection(String settingsSection){
		if (feSettings == null) {
			CmnUtil.showAlertMessage(this, "Settings element for file uploading not found.");
			return false;
		} else if (!feSettings.extProperties.containsKey(settingsSection) ||  CmnUtil.IsNullOrEmpty(feSettings.extProperties.get(settingsSection))) {
			CmnUtil.showAlertMessage(this, settingsSection + " section not set.");
			return false;
		} else return true;
	}
	
	
	/*	
	 * Проверка файла воспользовался ли пользователь кликом по папке или не тот файл выбрал или слишком большой размер файла. 
	 */

	private boolean checkFileForSend(File fileForSend) {
		
		// A file that does not exist is rejected without any message.
		if (!fileForSend.exists()) {
				return false;
			} else if (!fileForSend.isFile()) {
				CmnUtil.showAlertMessage(this,formManager.str("dbr_Queue_SelectedElementIsNotFile"));
				return false;
			} else if (!fileForSend.canRead()) {
				CmnUtil.showAlertMessage(this,formManager.str("dbr_Queue_UnableToReadSelectedFile"));
				return false;
			}
			
		int fileSizeLimit = INT_UploadFileSizeLimit;
		//Если задан пользовательский лимит размера файла
		if (feSettings != null && !CmnUtil.IsNullOrEmpty(feSettings.extProperties.get("FileSizeLimit"))){
			final String strFileSize = feSettings.extProperties.get("FileSizeLimit").toString();
			// The value is a byte count; anything non-numeric throws NumberFormatException up to
			// onFileSelectionFinished.
			fileSizeLimit = Integer.parseInt(strFileSize);
		}
			// A file exactly at the limit is rejected too. Since the limit is an int, an accepted
			// length always fits the int cast in placeUploadCommand.
			if (fileForSend.length() >= fileSizeLimit) {
				//Определим строку показателя размера (кб. || Мб.)
				double divider = 1024d; // привод от байт к кб.
				String formatString = "0.00";
				String unitName = "Кб"; 
				// Unit choice: under 1024 bytes it is shown in whole bytes, over 1 MiB in MB,
				// otherwise in KB. The default 10485760 gives "10.00Мб", exactly 1048576 gives
				// "1024.00Кб", and 500 gives "500байт".
				if (fileSizeLimit < 1024){
					divider = 1d;
					formatString = "0";
					unitName = "байт";
				}else if (fileSizeLimit > 1024*1024){
					divider = 1024d * 1024d;
					unitName = "Мб";
				}
				Double sizeLimit = fileSizeLimit / divider;
				DecimalFormat df = new DecimalFormat(formatString);
				String strSizeLimit =  String.format("%s%s", df.format(sizeLimit),unitName);
				
				// The resource string must hold one %s placeholder for the formatted limit.
				String message = String.format(formManager.str("dbr_Queue_UploadSizeLimitError"), strSizeLimit );
				CmnUtil.showAlertMessage(this,message);
				return false;
				}
		
		return true;
	}

	/* Формирует объект команды на загрузку файла на сервер и
	 * записывает в очередь команд 
	 */	
	private void placeUploadCommand(File fileForSend, DataKey fileKey) throws IOException {
		String fileDescription;
		FileInputStream fileStreamForSend = new FileInputStream(fileForSend);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		final int fileSize = (int) fileForSend.length();
		// The buffer is capped at 1 MiB. An empty file gives a zero-size buffer, the loop is
		// skipped, and an empty FileData is sent.
		final int bufSize = Math.min(1024*1024, fileSize); 
		
		//Заполняем выходной поток данными из выбранного файла
		int bytesToRead;
		int readedBytes = 0;
		byte[] buffer = new byte[bufSize];  
		try {
			while (readedBytes < fileSize){
				bytesToRead = fileStreamForSend.read(buffer);	
				// The file ended before its length at selection time was read. This IOException is
				// outside the catch below, so it reaches onFileSelectionFinished.
				if (bytesToRead == -1) throw new IOException ("Error while reading file for sending.");
				baos.write(buffer, 0, bytesToRead);
				readedBytes+=bytesToRead;
			}
		} finally {
			fileStreamForSend.close();
		}

		// sendSelectedFile always passes a key; this only guards other callers.
		if (fileKey == null) fileKey = new DataKey();
		// Добавим ключ устройства
    	fileKey.set("DeviceId", MnGlobals.getInstance().Pars.UniqueDeviceId);
    	
		String fileExtension = FileUtils.getExtension(fileForSend.getName(), false);
		//Получаем ресурс описания картинки для "закачки из xml файла по расширению файла"
		FileTypeImageParser ftp = new FileTypeImageParser(getResources().getXml(R.xml.file_type_resources));
		try{
			
			OnSyncCommand syncCmd = OnSyncCommandCreator.CreateCommand(STR_UploadCommandName);
        	// A random key makes every upload a separate queued command, even for the same file;
        	// the context fields go in through addKey.
        	syncCmd.setKey(UUID.randomUUID());
        	syncCmd.addKey(fileKey, false);
        	
        	// The name "FileData" must match the one given to setFileDataLinkParamName below.
        	syncCmd.addParameter(ParamConverter.getByValue("FileData", baos.toByteArray()));
        	syncCmd.addParameter(ParamConverter.getByValue("FileExtension", fileExtension));

        	//имя файла, который закачивается на сервер
        	syncCmd.setFileName(fileForSend.getName(), false);
        	
        	//Получаем из xml-ресурса описание изображения по расширению файла
        	String resId = ftp.getResourceFromXml(fileExtension);
        	
        	// A description resource is set only when the XML has an entry for this extension.
        	if (!CmnUtil.IsNullOrEmpty(resId)) syncCmd.setDescriptionResource(resId, true);        	
			
        	//параметр, в котором хранятся данные файла
        	syncCmd.setFileDataLinkParamName("FileData", true);        	
        	    				
        	//Текст в описании команды
        	fileDescription = String.format(
        			formManager.str("dbr_Queue_FileForUploadDescription"), fileForSend.getName(),  FileUtils.getReadableFileSize(fileSize));
        	
        	syncCmd.setDescription(fileDescription, true);    
        	
        	PersistentQueue persistentQueue = new PersistentQueue();
    		persistentQueue.placeSyncCommand(syncCmd);
        	
			} catch (Exception e) {			
				CmnUtil.showAlertMessage(this, String.format(formManager.str("dbr_Queue_AddToQueueError"), e.getMessage()));
				LogHelper.ExceptionWrite(e);								
			}		
	}	
}
