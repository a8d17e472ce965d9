/*
 * Fetches cell images through an online sync service and keeps the results in a file cache under
 * OnlineCachePath. Each request first checks the cache, using a key built from the row key and the
 * column name. A cached command with a decodable "Image" is returned directly. Otherwise a command
 * named by the column's "Method" is sent, or held until the service connects, and the placeholder
 * is shown. OnlineServiceController calls commandReceived or commandError, which clear the queued
 * cell and, on success, push the image into it.
 */
package com.velbetra.agent.Controls.GridControls.ImageManager;

import Common.CmnUtil;

import BradeRio.Infrastructure.CacheProvider;
import BradeRio.Infrastructure.DataMapper;
import BradeRio.Infrastructure.FileCacheProvider;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ByteArrayWrap;
import BradeRio.onSyncCommands.params.IOnSyncParam;

import SyncClient.LogHelper;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormResourceProvider;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnlineServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class GridImageAsyncDisplayerFromService extends GridImageAsyncDisplayerBase implements OnlineServiceController.OnSyncClient
{
	private CacheProvider _cacheProvider;
	private OnlineServiceController _onlineServiceController;
	
	/**
	 * Commands created before the service is bound; serviceConnected sends them and empties the
	 * list.
	 */
	private ArrayList<OnSyncCommand> _delayedCommandList;
	
	public GridImageAsyncDisplayerFromService(GridImageManager imageManager, FormResourceProvider formResourceProvider, IMnGrid grid)
	{
		super(imageManager, formResourceProvider, grid);
		
		_delayedCommandList = new ArrayList<OnSyncCommand>();
		_cacheProvider = new FileCacheProvider(new File(globalData.OnlineCachePath), new DataMapper());		
		_onlineServiceController = new OnlineServiceController(_grid.getContext(), this, _cacheProvider);
	}
	
	@Override
	public Drawable getImageForCell(ImageCellDescription cellDescription) 
	{
		Drawable image = getFromService(cellDescription);
		
		if (image == null)
			image = getDefaultCellImage(cellDescription);
		
		return image;
	}

	private Drawable getFromService(ImageCellDescription cell)
	{
		try
		{
			// Построение ключа команды из ключа записи и имени колонки
			DataKey commandKey = getSyncCommandKey(cell);
			
			OnSyncCommand cachedCmd = (OnSyncCommand)_cacheProvider.fetchCachedResult(commandKey);
			
			if (cachedCmd != null)
			{
				Drawable image = getImageFromSyncCommand(cachedCmd);
				
				if (image != null)
					return image;
				
				// A cached command without a usable image is removed so that a fresh request is
				// sent.
				_cacheProvider.remove(commandKey);				
			}
			
			String method = getDataMethodName(cell);			
	
			// Without a "Method" parameter nothing is queued, and the caller shows the default
			// image.
			if (CmnUtil.IsNullOrEmpty(method))
				return null;
	
			OnSyncCommand syncCmd = OnSyncCommandCreator.CreateCommand(method);		
	
			syncCmd.addKey(getSyncCommandDataKey(cell), false);
			syncCmd.addKey(commandKey, true);		
	
			syncCmd.setGroup(_grid.getDataItem().getMethodName());
	
			// The command is built on every call, but only the first request for a key is sent;
			// later calls only show the placeholder.
			if (!isInQueue(commandKey))
			{
				addToQueue(commandKey, cell);
	
				if (_onlineServiceController.isServiceBounded())
					_onlineServiceController.placeCommandCacheResult(syncCmd);
				else
					_delayedCommandList.add(syncCmd);
			}			
		}
		catch (Exception ex)
		{
			// Any exception is logged and null is returned, so the default image is shown.
			LogHelper.ExceptionWrite(ex);	
		}
		
		return null;
	}

	/**
	 * Example: the row's key fields plus ColumnId=<column name>; this one key is used for the
	 * cache, the queue and the command.
	 */
	private DataKey getSyncCommandKey(ImageCellDescription cellDesc)
	{		
		DataKey commandKey = new DataKey(_grid.getDataItem().getKey(cellDesc.RowIndex));
		
		commandKey.set("ColumnId", cellDesc.ColumnName);
		
		return commandKey;
	}
	
	private DataKey getSyncCommandDataKey(ImageCellDescription cellDesc)
	{
		return new DataKey(_grid.getDataItem().getRowAsKey(cellDesc.RowIndex));
	}
	
	/**
	 * Returns null when there is no "Image" parameter, when its value is not a ByteArrayWrap, or
	 * when the data is empty.
	 */
	public static Drawable getImageFromSyncCommand(OnSyncCommand syncCommand)
	{
		Drawable image = null;
		
		Map<String, IOnSyncParam> pars = syncCommand.getParamsDictionary();
		
		if (pars.containsKey("Image"))
		{
			IOnSyncParam value = pars.get("Image");
			
			if (value.getObjectValue() instanceof ByteArrayWrap)
			{		
				ByteArrayWrap bytes = (ByteArrayWrap)value.getObjectValue();
				
				if (bytes != null && bytes.byteData.length > 0)
					image = BitmapDrawable.createFromStream(new ByteArrayInputStream(bytes.byteData), null);
			}
		}
		
		return image;
		
	}
	
	@Override
	public void commandReceived(OnSyncCommand command)
	{		
		DataKey commandKey = (DataKey) command.getKey();
		
		ImageCellDescription cellDesc = getFromQueue(commandKey);
		
		removeFromQueue(commandKey);

		if (cellDesc != null)
		{
			Drawable image = getImageFromSyncCommand(command);
			
			// With no decodable image the cell keeps its placeholder; the entry is already
			// removed, so the next request checks the cache again.
			if (image != null)
				setImageToCell(cellDesc, image);	
		}
	}
	
	/**
	 * Drops the pending entry so the cell can be requested again, and shows a short toast.
	 */
	@Override
	public void commandError(Object key, Exception exception)
	{
		if (key != null && key instanceof DataKey)
			removeFromQueue((DataKey) key);
		
		Toast.makeText(_grid.getContext(), "CommandError", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void serviceConnected()
	{
		// Sends every delayed command once, then clears the list so none is sent twice.
		if (_delayedCommandList.size() == 0)
			return;
		else
		{
			for (OnSyncCommand onSyncCommand : _delayedCommandList)
			{
				_onlineServiceController.placeCommandCacheResult(onSyncCommand);
			}
			
			_delayedCommandList.clear();
		}
	}

	@Override
	public void serviceDisconnected()
	{
		
	}
}
