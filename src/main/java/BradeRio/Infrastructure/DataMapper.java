/*
 * Stores cached commands as files. Keys become file names through an MD5 of their text, objects
 * are written as raw CommandEx bytes built by the transfer builder, and they are read back by
 * parsing those bytes with the transfer parser.
 */
package BradeRio.Infrastructure;

import Common.CmnUtil;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.TransferCommandBuilder;
import BradeRio.onSyncCommands.TransferCommandParser;

import SyncClient.LogHelper;

import com.velbetra.agent.DataItem.DataKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class DataMapper implements CacheDataMapper
{

	TransferCommandBuilder builder = new TransferCommandBuilder();
	TransferCommandParser parser   = new TransferCommandParser();

	@Override
	public String getFileName(Object cacheKey)
	{
		if (cacheKey instanceof DataKey)
		{
	        // Only DataKey keys are accepted; if MD5 is unavailable the error is logged and the
	        // plain key text is used as the name.
	        String keyRep =  ((DataKey)cacheKey).getString();
	        try
	        {
	            keyRep = CmnUtil.getMD5String(keyRep);
	        }
	        catch (NoSuchAlgorithmException e)
	        {
	            LogHelper.ExceptionWrite(e);
	        }
	        return 	keyRep;		
		}
		else
		{
			throw new IllegalArgumentException("cacheKey");
		}
	}
	@Override
	public Object load(File file) throws IOException, OnSyncException
	{
	    FileInputStream fos = new FileInputStream(file);
	    byte[] fileContent = new byte[(int) file.length()];
        int offset = 0;
        int numRead;
        try
        {
            // Reads until the buffer sized from the file length is full or read reports the end of
            // the stream.
            while (offset < fileContent.length && (numRead = fos.read(fileContent, offset, fileContent.length - offset)) >= 0)
            {
                offset += numRead;
            }
        }
        finally
        {
            fos.close();
        }
	    CommandEx  cx = new CommandEx(fileContent);
	    return parser.Parse(cx);
	}
	
	@Override
	public void store(File localFile, Object data) throws OnSyncException, IOException
	{
		// The object must be an OnSyncCommand; GetRawCommand writes the length header so that load
		// can parse the file.
		CommandEx cx = builder.build((OnSyncCommand) data);
		byte [] rawData = cx.GetRawCommand();
		if (!localFile.exists())
		{
			localFile.createNewFile();
		}
		else
		{
			localFile.delete();
		}
		FileOutputStream fos = new FileOutputStream(localFile, false);
		try
		{
			fos.write(rawData, 0, rawData.length);
			fos.flush();
		}
		finally
		{
			fos.close();
		}
	}

}
