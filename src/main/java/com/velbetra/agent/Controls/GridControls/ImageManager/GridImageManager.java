/*
 * Resolves the drawable shown in an image cell of a grid. setImageToCell asks the optional column
 * listener whether another column supplies the data, then hands the column and value to
 * getCellImage. getCellImage first follows a "virtcol" redirect, then picks how to build the image
 * from the column's OLEType: a named resource, a file-type icon, inline encoded bytes, or an async
 * displayer that is created once per OLE type and cached. Resource and file-type lookups return
 * null until setFormResourceProvider has been called, and onGridRefreshed forwards refreshes to
 * every cached displayer.
 */
package com.velbetra.agent.Controls.GridControls.ImageManager;

import Common.CmnUtil;
import Common.FileTypeImageParser;

import SyncClient.LogHelper;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.FormEngine.FormResourceProvider;
import com.velbetra.agent.Helpers.Base64;
import com.velbetra.agent.forms.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

public class GridImageManager {
    
    /**
     * Encoding modes for inline image data in getDrawableFromCellData; Base64 applies unless the
     * column's OLEPars set Encode to None.
     */
    private final static int ENCODE_Base64 = 0;
    private final static int ENCODE_None = 1;
    private FileTypeImageParser fileTypeParser;
	private IMnGrid _dataGrid;
	/**
	 * One async displayer per OLE type, built lazily by getCellImage, so every column of that type
	 * shares the same instance.
	 */
	private HashMap<Integer, GridImageAsyncDisplayerBase> _asyncDisplayerMap = new HashMap<Integer, GridImageAsyncDisplayerBase>();
	private OnGridGetImageCellColumnInfo onGridGetImageCellColumnInfoListener = null;
	private FormResourceProvider formResourceProvider;
	
	public GridImageManager(IMnGrid dataGrid) {
		_dataGrid = dataGrid;
		formResourceProvider = null;
		// Loads the file-type-to-resource mapping from XML through the grid's context, so the grid
		// must already have a context when this manager is built.
		fileTypeParser = new FileTypeImageParser(dataGrid.getContext().getResources().getXml(R.xml.file_type_resources));
	}
	
	public void setOnGridGetImageCellColumnInfoListener(OnGridGetImageCellColumnInfo listener) {
		onGridGetImageCellColumnInfoListener = listener;
	}
	
	public void setFormResourceProvider(FormResourceProvider provider) {
		formResourceProvider = provider;
	}
	
	public void setImageToCell(IGridCell cell) {
		if (cell == null || !cell.isImageCell() ) {
			return;
		}
		// Builds the image through the listener and getCellImage; non-image cells and null are
		// ignored.
		cell.setImage(getImageDrawable(cell));
	}
	/**
	 * Applies a drawable that has already been produced, with the same null and image-cell checks
	 * and no lookup.
	 */
	public void setImageToCell(IGridCell cell, Drawable drawable) {
		if (cell == null || !cell.isImageCell() ) {
			return;
		}
		cell.setImage(drawable);
	}
	
	private Drawable getImageDrawable(IGridCell cell) {
		ColumnInfo cellColumnInfo = null;
		if(onGridGetImageCellColumnInfoListener != null) {
			cellColumnInfo = onGridGetImageCellColumnInfoListener.onGridGetImageCellColumnInfo(cell.getColumnInfo(), cell.getRowIndex());
		}
		// A column returned by the listener is read by name from the data item at the cell's
		// row. With no listener, or when it returns null, the cell's own value is used.
		return getCellImage(cellColumnInfo, cellColumnInfo == null ? cell.getValue() : _dataGrid.getDataItem().getField(cellColumnInfo.Name, cell.getRowIndex()), cell);
	}
	
	/**
	 * Besides the five image OLE types, any virtual column counts as an image cell, whatever its
	 * OLEType.
	 */
	public static boolean isImageCellDescription(ColumnInfo columnInfo) {
		if (columnInfo == null)
			return false;

		switch (columnInfo.OLEType) {
			case ColumnInfo.OLETYPE_ImageRes:
			case ColumnInfo.OLETYPE_ImageData:
			case ColumnInfo.OLETYPE_ImageFileType:
			case ColumnInfo.OLETYPE_ImageDataDelayOnSync:
			case ColumnInfo.OLETYPE_ImageDataDelayDB:
				return true;
			default:
				return columnInfo.IsVirtCol; // считаем иконкой, если колонка - виртуальная
		}
	}

	public Drawable getCellImage(ColumnInfo columnInfo, Object cellValue, IGridCell cell) {
		// With no column info at all there is nothing to decide the image type, so null is
		// returned; otherwise a null column falls back to the cell's own column.
		if (columnInfo == null && cell == null) {
			return null;
		}
		else if (columnInfo == null) {
			columnInfo = cell.getColumnInfo();
		}
		
		ColumnInfo realColumnInfo = null;
		// For a "virtcol" column the cell value names the real column: with Action "virtcol" and
		// value "Icon", getColumnInfo("Icon") decides the image type.
		if (!CmnUtil.IsNullOrEmpty(columnInfo.Action)) {
			if (columnInfo.Action.contains("virtcol")) {
				if (!CmnUtil.IsNullOrEmpty(cellValue)) {
					realColumnInfo = _dataGrid.getDataItem().getColumnInfo(cellValue.toString());
				}
			}
		}
		
		if (realColumnInfo == null) {
			realColumnInfo = columnInfo;
		}
		else {
			// The value is re-read from the real column at the cell's row, replacing the column
			// name that was passed in.
			cellValue = _dataGrid.getDataItem().getField(realColumnInfo.Name, cell.getRowIndex());
		}
		
		Drawable result = null;
		switch (realColumnInfo.OLEType) {
			case ColumnInfo.OLETYPE_ImageRes:
				result = getDrawableFromResources(cellValue);
				break;
			case ColumnInfo.OLETYPE_ImageFileType:
				result = getDrawableForFileType(cellValue);
				break;
			case ColumnInfo.OLETYPE_ImageData:
				result = GridImageManager.getDrawableFromCellData(cellValue, realColumnInfo);
				break;
			case ColumnInfo.OLETYPE_ImageDataDelayOnSync:
			case ColumnInfo.OLETYPE_ImageDataDelayDB:
				if (cell != null) {
					// The delayed types need a cell to load into; with a null cell they give null.
					GridImageAsyncDisplayerBase asyncDisplayer = _asyncDisplayerMap.get(realColumnInfo.OLEType);
					if (asyncDisplayer == null) {
						asyncDisplayer = GridImageAsyncDisplayerBase.getAsyncDisplayer(realColumnInfo, this, formResourceProvider, _dataGrid);
						_asyncDisplayerMap.put(realColumnInfo.OLEType, asyncDisplayer);
					}
					result = asyncDisplayer.getImageForCell(cell, realColumnInfo);
				}
				break;
			default:
				result = null;
				break;
		}
		
		return result;
	}
	
	public Drawable getDrawableFromResources(Object resName) {
		Drawable result = null;
		if ((formResourceProvider != null) && (!CmnUtil.IsNullOrEmpty(resName))) {
			String propVal = resName.toString();
			// A "$f_" prefix marks a file-type icon: "$f_pdf" is looked up as extension "pdf"
			// instead of as a resource name.
			if(propVal.startsWith("$f_"))
				result = getDrawableForFileType(propVal.substring(3));
			else
				result = formResourceProvider.getDrawable(resName.toString());
		}
		return result;
	}
	
	public Drawable getDrawableForFileType(Object extStr) {
		Drawable result = null;
		// The extension is mapped to a resource name by the XML parser, and that name is then
		// loaded through the provider.
		if ((formResourceProvider != null) && (!CmnUtil.IsNullOrEmpty(extStr))) 
			result = formResourceProvider.getDrawable(fileTypeParser.getResourceFromXml(extStr.toString()));
		
		return result;
	}
	
	public static Drawable getDrawableFromCellData(Object rowData, ColumnInfo colInfo) {
		Drawable result = null;
		
		if (rowData == null) {
			return null;
		}
		
		// Encode is compared without regard to case, so "none" also turns off Base64 decoding.
		int imageAsBase64 = ENCODE_Base64;
		if (colInfo != null && colInfo.OLEPars != null) {
			if (!CmnUtil.IsNullOrEmpty(colInfo.OLEPars.get("Encode")) && colInfo.OLEPars.get("Encode").toString().equalsIgnoreCase("None")) {
				imageAsBase64 = ENCODE_None;
			}
		}
		
		byte[] barr = null;
		// A String is decoded only under Base64; under Encode=None, only byte arrays produce an
		// image and a String gives null. An empty string, or a decode failure (logged), also gives
		// null.
		if (imageAsBase64 == ENCODE_Base64 && (rowData instanceof String)) {
			if (((String)rowData).length() > 0)
				try {
					barr = Base64.decode((String) rowData);
				} catch (Exception ex) {
					LogHelper.ExceptionWrite(ex);
					return null;
				}
		} else if(rowData instanceof byte[]) {
			barr = (byte[])rowData;
		}
		
		// A null or zero-length byte array yields no drawable.
		if (barr != null && barr.length > 0) {
			ByteArrayInputStream bais = new ByteArrayInputStream(barr);
			result = BitmapDrawable.createFromStream(bais, null);
		}
		
		return result;
	}
	
	/**
	 * Passes the grid refresh to each cached async displayer so it can react to the new grid
	 * contents.
	 */
	public void onGridRefreshed() {
		if(_asyncDisplayerMap != null) {
			for(GridImageAsyncDisplayerBase displ: _asyncDisplayerMap.values()) {
				if(displ != null) 
					displ.onGridRefreshed();
			}
		}
	}
}
