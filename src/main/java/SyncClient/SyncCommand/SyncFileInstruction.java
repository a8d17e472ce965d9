/*
 * Runs one file instruction for a binary-file command: Read records the file path in the command's
 * result, Write rebuilds the file from encoded data that may arrive over several split parts, and
 * Delete removes it. Parts are added to a temporary file in arrival order, and only the whole or
 * last part turns it into the target file.
 */
package SyncClient.SyncCommand;

import SyncClient.Common.FileHelper;
import SyncClient.Common.MnZip;
import SyncClient.DataFormatTypes.Data;
import SyncClient.DataFormatTypes.DataFile;
import SyncClient.Exceptions.SyncException;
import SyncClient.LogHelper;

import java.io.File;
import java.io.FileOutputStream;

public class SyncFileInstruction extends SyncInstruction {

	/**
	 * Constructor
	 * Saving input parameters locally
	 * @param SkipError
	 * @param instructionText
	 * @param type
	 * @param dataObject
	 */
	public SyncFileInstruction(boolean SkipError, String instructionText, SyncCommand.SyncInstructionTypeEnum type,  Data dataObject) {
		super(SkipError, instructionText, type, dataObject);
	}


	@Override
	public void Execute() throws Exception {
		
		String path = ((DataFile)DataObject).GetFileName();	
		
		// A data object with no file name makes the instruction do nothing.
		if(path==null)return;		
		
		final String pathTemp = path + "$Temp$";
		
		MnZip mnZip = new MnZip();
		try {
			switch (Type) {
				case Read:
					// Split parts share the result item SafeExecute assigns, so the path lands in
					// the one result for the command.
					DataObject.syncCommand.resultItem.CreateFileResultData(path);
					break;
				case Write:
				{
					File file;
					FileHelper.CheckAndCreatePath(
							((DataFile)DataObject).GetFilePath());
					file = new File (pathTemp);
					
					// Whole or a first part that finds an old temp file clears it; middle and last
					// parts leave it, so the append below adds to earlier parts.
					if(DataObject.syncCommand.SplitStatus == SyncCommand.SplitStatusEnum.Whole ||
						DataObject.syncCommand.SplitStatus == SyncCommand.SplitStatusEnum.SplitFirst && file.exists()){
						file.delete();
					}
					FileOutputStream fos = new FileOutputStream(file, true);
					try {
						// Each part's text is taken as ASCII bytes and decoded by MnZip before
						// being appended to the temp file.
						byte[] btData = mnZip.Decode(
								((DataFile)DataObject).getDataText().getBytes("ASCII")				
						);
						
						fos.write(btData);
					} finally {
						fos.close();
					}
					if(DataObject.syncCommand.SplitStatus == SyncCommand.SplitStatusEnum.Whole || 
						DataObject.syncCommand.SplitStatus == SyncCommand.SplitStatusEnum.SplitLast){		
						// The combined temp file is decompressed into the final path once every
						// part is written.
						mnZip.FileToFileDecompressOnly(pathTemp,path);
						
						final int MAX_RETRY_COUNT = 10;			
						
						// Up to eleven delete attempts, stopping as soon as delete reports
						// success.
						for (int RetryCounter = 0; MAX_RETRY_COUNT + 1 > RetryCounter; RetryCounter++) {
							
							boolean bFileDeleted = false;
							
							try {
								bFileDeleted = file.delete();	
							}
							catch (Exception ex) {
								SyncException syncEx = SyncException.CreateSyncException(ex);
								LogHelper.ExceptionWrite(syncEx);
								LogHelper.ErrorWrite(ex.toString() + "\r\nFilename:  " + pathTemp + "\r\n");
								if(RetryCounter == MAX_RETRY_COUNT - 1) {
									throw syncEx;
								}
								else {
									continue;
								}
							}
							
							if (bFileDeleted) {
								break;
							}
						}
					}
					break;
				}	
				case Delete:
					FileHelper.DeleteFile(path);
					break;
			}
		} catch (Exception ex) {
			// With SkipError set, any failure in this instruction is dropped and the command goes
			// on.
			if (!SkipError) throw ex;				
		}
	}

}
