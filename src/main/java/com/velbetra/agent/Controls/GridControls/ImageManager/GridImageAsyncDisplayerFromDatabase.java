/*
 * Loads cell images from the grid's database in the background, one query at a time. The raw bytes
 * are kept in a memory cache whose budget is counted in bytes. A cache miss queues the cell and
 * returns the placeholder. When the queue goes from empty to one entry, processQueue starts an
 * AsyncTask for the oldest entry. Each completion removes that entry and starts the next one.
 * Empty results are cached too, so a row without an image is not queried again.
 */
package com.velbetra.agent.Controls.GridControls.ImageManager;

import Common.MapEntry;

import SyncClient.LogHelper;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.MADatabase;
import com.velbetra.agent.FormEngine.FormResourceProvider;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MADataObject;

import java.io.ByteArrayInputStream;

import jsqlite.Stmt;

public class GridImageAsyncDisplayerFromDatabase extends GridImageAsyncDisplayerBase
{
	ImageLruCache cache;
	
	public GridImageAsyncDisplayerFromDatabase(GridImageManager imageManager, FormResourceProvider formResourceProvider, IMnGrid grid)
	{
		super(imageManager, formResourceProvider, grid);
		
		// The budget is one third of the memory class, converted from megabytes to bytes; for
		// example, a memory class of 48 gives 48*1024*1024/3 = 16,777,216 bytes.
		ActivityManager am = (ActivityManager) _grid.getContext().getSystemService( Context.ACTIVITY_SERVICE );
	    int appMemory = am.getMemoryClass()*1024*1024/3;
	    
		cache = new ImageLruCache(appMemory);
	}
	
	@Override
	public Drawable getImageForCell(ImageCellDescription cellDescription) 
	{
		Drawable result = null;
		
		DataKey cellKey = getCellKey(cellDescription);
		
		byte[] cacheData = getFromCache(cellKey);
		
		// A non-null entry means the row was already loaded; an empty array marks "no image" and
		// leaves result null without another query.
		if (cacheData != null)
		{
			if (cacheData.length != 0)
				result = getImageFromBinary(cacheData);
		}
		else
		{
			// Обнуляем ячейку: после загрузки изображение ставится в ячейку, найденную по строке и колонке
			cellDescription.GridCell = null; 
			
			// Already pending: show the placeholder without starting a second load for the same
			// key.
			if (isInQueue(cellKey))
				result = getDefaultCellImage(cellDescription);
			else
			{
				addToQueue(cellKey, cellDescription);
				
				// Loading starts only when this is the sole entry; otherwise a load is already
				// running and its completion will pick up the next entry.
				if (_cellQueue.size() == 1)
					processQueue();
				
				result = getDefaultCellImage(cellDescription);
			}
		}
		
		return result;
	}
	
	private byte[] getFromCache(DataKey cellKey)
	{
		return cache.get(cellKey);
	}
	
	/**
	 * Combines the row's key fields with the column name, so each image column of a row is cached
	 * and queued separately.
	 */
	private DataKey getCellKey(ImageCellDescription cellDescription)
	{
		DataKey key = new DataKey();
		
		key.set(_grid.getDataItem().getKey(cellDescription.RowIndex), false);
		key.set("ImageColumnName", cellDescription.ColumnName);		
		
		return key;
	}
	
	private void processQueue()
	{			
		if (getQueueSize() == 0)
			return;
		else
		{
			MapEntry<DataKey, ImageCellDescription> entry = getNextQueueItem();
		
			loadImageForCell(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * The row's values are passed as parameters for substitution into the "Method" query.
	 */
	private void loadImageForCell(DataKey cellKey, ImageCellDescription cellDescription)
	{
		MADataContext ctx = _grid.getDataItem().getContext();
	
		DataKey dataRow = _grid.getDataItem().getRowAsKey(cellDescription.RowIndex);
		
		String methodName = getDataMethodName(cellDescription);
		
		MADatabase database = _grid.getDataItem().getDatabase();
		
		AsyncLoaderFromDatabase loaderTask = new AsyncLoaderFromDatabase(this, database, methodName, cellKey, ctx, dataRow);
		
		loaderTask.execute(new Void[0]);
	}
	
	/**
	 * A null result is stored as an empty array, because LruCache rejects null values; this also
	 * prevents repeated queries for a row with no image.
	 */
	private void onDataLoaded(DataKey cellKey, byte[] resultData)
	{
		saveToCache(cellKey, resultData == null ? new byte[]{} : resultData);
			
		ImageCellDescription cellDesc = getFromQueue(cellKey);
		removeFromQueue(cellKey);
	
		if (cellDesc != null)
		{
			setImageToCell(cellDesc, resultData == null ? null : getImageFromBinary(resultData));
		}
	
		processQueue();
	}	
	
	/**
	 * Failures are not cached, so the cell keeps its placeholder and is queried again the next
	 * time it is requested.
	 */
	private void onDataLoadFailed(DataKey cellKey)
	{
		removeFromQueue(cellKey);
		processQueue();
	}
	
	private void saveToCache(DataKey cellKey, byte[] data)
	{
		cache.put(cellKey, data);
	}

	/**
	 * Returns null for null or empty data, and when the bytes cannot be decoded.
	 */
	private Drawable getImageFromBinary(byte[] binaryData)
	{
		Drawable image = null;
	
		if (binaryData != null && binaryData.length > 0)
		{
			image = BitmapDrawable.createFromStream(new ByteArrayInputStream(binaryData), null);
		}
		
		return image;
	}
	
	
	@Override
	protected void onGridRefreshed()
	{
	}
	
	/**
	 * Runs one query off the UI thread, and reports success or failure back to the displayer in
	 * onPostExecute.
	 */
	private final class AsyncLoaderFromDatabase extends AsyncTask<Void, Void, Void>
	{
		private MADataContext _methodContext;
		private DataKey _methodParams;
		private String _dbMethod;
		private MADatabase _maDatabase;
		private DataKey _cellKey;
		private GridImageAsyncDisplayerFromDatabase _asyncDisplayer;
		private byte[] _result;
		private boolean _failed;
		
		public AsyncLoaderFromDatabase(GridImageAsyncDisplayerFromDatabase displayer, MADatabase database, String dbMethod, DataKey cellKey, MADataContext context, DataKey methodParams)
		{
			_dbMethod = dbMethod;
			_methodContext = context == null ? new MADataContext() : context;
			_methodParams = methodParams;
			
			_asyncDisplayer = displayer;
			_maDatabase = database;
			_cellKey = cellKey;
			_result = null;				
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Row values go into a fresh context, and the grid's context is passed separately;
			// SubstAllParams uses both to fill the query text.
			MADataContext ctx = new MADataContext();
			
			if (_methodParams != null && _methodParams.size() > 0)
				ctx.setKey(_methodParams);
			
			try
			{
				_result = execStmt(MADataObject.SubstAllParams(_dbMethod, _methodContext, ctx));
			}
			catch (Exception ex)
			{
				_failed = true;
				LogHelper.ExceptionWrite(ex);
			}
			
			return null;
		}

		/**
		 * Reads only the first column of the first result row; no row gives null, which
		 * onDataLoaded caches as "no image".
		 */
		private byte[] execStmt(String query) throws jsqlite.Exception
		{
			Stmt stmt = _maDatabase.prepare(query);
			
			try
			{			
				if (stmt.step())
				{
					return stmt.column_bytes(0);
				}
				else
					return null;
			}
			finally
			{
				// Closing in finally releases the statement even when step throws.
				stmt.close();
			}
		}
		
		/**
		 * onPostExecute runs on the UI thread, so the queue and cache are updated there and the
		 * next load starts from there.
		 */
		@Override
		protected void onPostExecute(Void result) 
		{
			if (_failed)
				_asyncDisplayer.onDataLoadFailed(_cellKey);
			else
				_asyncDisplayer.onDataLoaded(_cellKey, _result);	
		}
	}
	
	private final class ImageLruCache extends LruCache<DataKey, byte[]> 
	{
		public ImageLruCache(int maxSize)
		{
			super(maxSize);
		}
		
		/**
		 * Empty "no image" markers weigh zero bytes, so they do not use up the cache budget.
		 */
		@Override
		protected int sizeOf(DataKey key, byte[] value) 
		{
			//The cache size will be measured in bytes rather than number of items.
			return value.length;
		}
	}
}
