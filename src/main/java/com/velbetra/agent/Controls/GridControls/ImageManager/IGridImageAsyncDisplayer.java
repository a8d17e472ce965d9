/*
 * Contract for producing a cell's drawable from an image cell description.
 */
package com.velbetra.agent.Controls.GridControls.ImageManager;

import android.graphics.drawable.Drawable;

public interface IGridImageAsyncDisplayer {
	Drawable getImageForCell(GridImageAsyncDisplayerBase.ImageCellDescription element);
}
