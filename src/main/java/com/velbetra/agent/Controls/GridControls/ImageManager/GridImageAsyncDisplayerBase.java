/*
 * Gives grid cells an image right away and fills in the loaded image later. The factory picks a
 * concrete subclass from the column's OLEType. Subclasses implement
 * getImageForCell(ImageCellDescription) and record pending cells by DataKey with the queue
 * helpers. They call setImageToCell when a result arrives. Until then a cell shows the column's
 * "Default" image, with the form resource "wait" drawable as the fallback.
 */
package com.velbetra.agent.Controls.GridControls.ImageManager;

import Common.CmnUtil;
import Common.MapEntry;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.graphics.drawable.Drawable;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormResourceProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GridImageAsyncDisplayerBase implements IGridImageAsyncDisplayer
{
	protected GridImageManager 		_imageManager;
	protected FormResourceProvider _formResourceProvider;
	protected final Parameters globalData;
	protected IMnGrid _grid;
	
	protected Drawable _defaultWaitDrawable;

	/**
	 * Pending cells keyed by DataKey; a LinkedHashMap keeps insertion order, so getNextQueueItem
	 * returns the oldest pending entry.
	 */
	protected LinkedHashMap<DataKey, ImageCellDescription> _cellQueue;
	
	public GridImageAsyncDisplayerBase(GridImageManager imageManager, FormResourceProvider formResourceProvider, IMnGrid grid)
	{
		globalData = MnGlobals.getInstance().Pars;		
		_cellQueue = new LinkedHashMap<DataKey, ImageCellDescription>();
		
		_imageManager = imageManager;
		_formResourceProvider = formResourceProvider;
		_grid = grid;
		
		// With a null provider no placeholder is loaded here; it stays null until
		// setFormResourceProvider supplies one.
		initDefaultDrawable();
	}
	
	/**
	 * Returns null for any OLEType other than the two handled, so callers must check the result.
	 */
	public static GridImageAsyncDisplayerBase getAsyncDisplayer(ColumnInfo columnInfo, GridImageManager imageManager, FormResourceProvider formResourceProvider, IMnGrid grid)
	{
		GridImageAsyncDisplayerBase result;
		
		switch (columnInfo.OLEType)
		{
			case 1115 :
				result = new GridImageAsyncDisplayerFromService(imageManager, formResourceProvider, grid);
				break;
			case 1120 :
				result = new GridImageAsyncDisplayerFromDatabase(imageManager, formResourceProvider, grid);
				break;
			default : 
				result = null;				
		}
		
		return result;
	}
	
	/**
	 * initDefaultDrawable only fills an empty placeholder, so a new provider does not replace a
	 * "wait" drawable that was already loaded.
	 */
	public void setFormResourceProvider(FormResourceProvider formResourceProvider)
	{
		_formResourceProvider = formResourceProvider;
		
		initDefaultDrawable();
	}

	private void initDefaultDrawable()
	{
		if (_formResourceProvider != null && _defaultWaitDrawable == null)
			_defaultWaitDrawable = _formResourceProvider.getDrawable("wait");
	}
	
	public Drawable getImageForCell(IGridCell cell) {		
		return getImageForCell(cell, cell.getColumnInfo());
	}
	
	/**
	 * Row index and mapping name are copied now, so that when the image arrives setImageToCell can
	 * tell whether the cell still shows this position.
	 */
	public Drawable getImageForCell(IGridCell cell, ColumnInfo columnInfo) 
	{		
		ImageCellDescription cellDesc = new ImageCellDescription();
		
		cellDesc.ColumnName = cell.getMappingName();
		cellDesc.RowIndex = cell.getRowIndex();
		cellDesc.ColumnInfo = columnInfo;
		cellDesc.GridCell = cell;
		
		return getImageForCell(cellDesc);
	}
	
	/**
	 * Resolution order: no "Default" parameter or an empty one gives the wait drawable. A "$"
	 * value is looked up as a form resource. Any other value names a column that must be a
	 * CTRL_OLEForm column; that column's image for the same row is used. For example, Default
	 * "$logo" yields the provider's "$logo" drawable, and a missing resource falls back to the
	 * wait drawable, which itself may be null.
	 */
	protected Drawable getDefaultCellImage(ImageCellDescription cellDesc)
	{		
		Drawable result;
		
		if (cellDesc.ColumnInfo == null || cellDesc.ColumnInfo.OLEPars == null || !cellDesc.ColumnInfo.OLEPars.containsKey("Default"))
			result = _defaultWaitDrawable;
		else
		{
			String strDefaultImage = cellDesc.ColumnInfo.OLEPars.get("Default");
			
			if (CmnUtil.IsNullOrEmpty(strDefaultImage))
				result = _defaultWaitDrawable;
			else if (strDefaultImage.startsWith("$"))
			{
				result = _formResourceProvider.getDrawable(strDefaultImage);
				
				if (result == null)
					result = _defaultWaitDrawable;
			}
			else
			{
				// A value without "$" is treated as a column name of the grid's data item.
				ColumnInfo defColumnInfo = _grid.getDataItem().getColumnInfo(strDefaultImage);
				
				if (defColumnInfo == null || defColumnInfo.EditorType != ColumnInfo.CTRL_OLEForm)
					result = _defaultWaitDrawable;
				else
				{
					Object value = _grid.getDataItem().getField(defColumnInfo.Name, cellDesc.RowIndex);
					result = _imageManager.getCellImage(defColumnInfo, value, null);
					
					if (result == null)
						result = _defaultWaitDrawable;
				}
				
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the column's "Method" OLE parameter, or null when there is none; subclasses use it
	 * as the query text or command name.
	 */
	protected String getDataMethodName(ImageCellDescription cellDesc)
	{
		return cellDesc.ColumnInfo!= null && cellDesc.ColumnInfo.OLEPars != null 
		&& cellDesc.ColumnInfo.OLEPars.containsKey("Method") ? 				
				cellDesc.ColumnInfo.OLEPars.get("Method") : 
				null;
	}

	
	/**
	 * Grid cells can be reused for other rows while an image loads, so the stored cell is used
	 * only if it still shows the same row and column. Otherwise the cell is looked up again, and
	 * the image is dropped if that cell is not present (null).
	 */
	protected void setImageToCell(ImageCellDescription cellDescription, Drawable image)
	{
		if (cellDescription.GridCell != null && 
				cellDescription.GridCell.getRowIndex() == cellDescription.RowIndex &&
				cellDescription.GridCell.getMappingName().equals(cellDescription.ColumnName) )
		{				
			_imageManager.setImageToCell(cellDescription.GridCell, image);
		}
		else
		{
			IGridCell cell = _grid.getCell(cellDescription.RowIndex, cellDescription.ColumnName);
			if (cell != null)
				_imageManager.setImageToCell(cell, image);
		}
	}
	
	protected boolean isInQueue(DataKey key)
	{
		return _cellQueue.containsKey(key);
	}
	
	protected void addToQueue(DataKey key, ImageCellDescription cellDescription)
	{
		_cellQueue.put(key, cellDescription);
	}
	
	protected ImageCellDescription getFromQueue(DataKey key)
	{
		return _cellQueue.get(key);
	}
	
	protected int getQueueSize()
	{
		return _cellQueue.size();
	}
	
	protected void removeFromQueue(DataKey key)
	{
		_cellQueue.remove(key);
	}
	
	/**
	 * Calls next() on the iterator, which throws on an empty map; callers check getQueueSize
	 * first.
	 */
	protected MapEntry<DataKey, ImageCellDescription> getNextQueueItem()
	{
		Map.Entry<DataKey, ImageCellDescription> queueEntry = _cellQueue.entrySet().iterator().next();
		
		return new MapEntry<DataKey, ImageCellDescription>(queueEntry.getKey(), queueEntry.getValue());
	}
	
	protected void onGridRefreshed()
	{
		
	}
	/**
	 * Snapshot of a cell request; GridCell may be null, in which case the cell is found again by
	 * RowIndex and ColumnName.
	 */
	public final class ImageCellDescription
	{
		public IGridCell GridCell;
		public int RowIndex;
		public String ColumnName;
		public ColumnInfo ColumnInfo;
		
	}

	@Override
	public abstract Drawable getImageForCell(ImageCellDescription cell) ;
}
