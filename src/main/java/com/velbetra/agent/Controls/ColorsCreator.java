/*
 * Turns color descriptions from grid data rows and column settings into Android color ints. Row
 * colors come from fixed columns of the row. Cell colors come from a column setting that holds
 * either the color itself or, with a leading '&', the name of the row column that holds it.
 * getColor accepts null, Integer codes, '#' or '&' hex strings, or numeric code strings, and can
 * cache string results in a caller-supplied table.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import android.graphics.Color;

import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataRow;

import java.util.Hashtable;

public class ColorsCreator {

	public static int getRowTextColor(DataRow dataRow) {
		return getColor(dataRow.getByName("GridRowStyle"), true, null);
	}
	
	public static int getRowTextColor(DataRow dataRow, Hashtable<String, Integer> cachedColors) {
		return getColor(dataRow.getByName("GridRowStyle"), true, cachedColors);
	}
	
	public static int getRowBackColor(DataRow dataRow) {
		return getColor(dataRow.getByName("GridRowBackColor"), false, null);
	}
	
	public static int getRowBackColor(DataRow dataRow, Hashtable<String, Integer> cachedColors) {
		return getColor(dataRow.getByName("GridRowBackColor"), false, cachedColors);
	}

	 public static int getCellTextColor(ColumnInfo columnInfo, DataRow dataRow, int defaultColor) {
		return getCellTextColor(columnInfo, dataRow, defaultColor, null);
	}
	
	 public static int getCellTextColor(ColumnInfo columnInfo, DataRow dataRow, int defaultColor, Hashtable<String, Integer> cachedColors) {
		int resultColor = defaultColor;

		// Color.WHITE equals -1, so a lookup that yields white keeps the default. This covers
		// unknown codes, which map to white for text, and an explicit "#FFFFFF".
		if (!CmnUtil.IsNullOrEmpty(columnInfo.CellForeColor)) {
			int columnCellForeColor = getColor(getColorFromCellStyle(columnInfo.CellForeColor, dataRow), true, cachedColors);
			if (columnCellForeColor != -1)
				resultColor = columnCellForeColor;
		}

		return resultColor;
	}

	public static int getCellBackgroundColor(ColumnInfo columnInfo, DataRow dataRow) {
		return getCellBackgroundColor(columnInfo, dataRow, null);
	}
	
	public static int getCellBackgroundColor(ColumnInfo columnInfo, DataRow dataRow, Hashtable<String, Integer> cachedColors) {
		// With no back-color setting the result is 0, which is fully transparent.
		int resultColor = 0;
		
		if (!CmnUtil.IsNullOrEmpty(columnInfo.CellBackColor)) {
			Object colorObj = getColorFromCellStyle(columnInfo.CellBackColor, dataRow);
			resultColor = getColor(colorObj, false, cachedColors);
		}
		
		return resultColor;
	}

    // A leading '&' means the color is taken from the named column of the row
    public static Object getColorFromCellStyle(String colorDesc, DataRow dataRow) {
        Object resVal = colorDesc;

        Object colorObj = colorDesc;

        // The description must be non-empty, which callers ensure with IsNullOrEmpty. Example:
        // "&RowColor" returns whatever the row holds in column RowColor.
        if (colorDesc.charAt(0) == '&') {
            String cName = colorDesc.substring(1);
            String colorColumnName = cName;
            colorObj = dataRow.getByName(colorColumnName);
        }
        resVal = colorObj;
        return resVal;
    }

    protected static int getColorByCode(int colorCode, boolean bFore){
        // Unknown codes give white for text and 0, which is transparent, for backgrounds.
        int c = bFore ? Color.WHITE : 0;
        switch (colorCode) {
            case 1:  //FORM_CLR_HIGHLIGHT
            case 2:  //FORM_CLR_TEXT
            case 6:  //FORM_CLR_TEXT
            case 8:  //FORM_CLR_TEXT
                c = Color.BLACK;
                break;
            case 4:  //FORM_CLR_DISABLED
                c = Color.rgb(128, 128, 128);
                break;
            case 5:  //FORM_CLR_ERROR
                c = Color.rgb(255, 0, 0);
                break;
            case 3:  //FORM_CLR_BLUE
            case 9:  //FORM_CLR_FND_LK
                c = Color.rgb(0, 0, 255);
                break;
            case 7:  //FORM_CLR_SELECT
                c = Color.rgb(28, 150, 56);
                break;
            case 10:  //FORM_CLR_II
                c = Color.rgb(200, 200, 200);
                break;
            case 16: //DBR_BCLR_BASE
                c = Color.rgb(144, 238, 144);
                break;
            case 17: //DBR_BCLR_ERROR
                c = Color.rgb(240, 128, 128);
                break;
            case 18: //DBR_BCLR_CURR
                c = Color.rgb(173, 216, 230);
                break;
            case 19: //DBR_BCLR_NA
                c = Color.rgb(255, 255, 0);
                break;
        }
        return c;
    }

	public static int getColor(Object colorObjCode, boolean bFore, Hashtable<String, Integer> cachedColors){
		
		int colorResult = 0;
		
		// Null and the empty string both go through code -1, which gives the default for bFore.
		if (colorObjCode == null) {
			colorResult = getColorByCode(-1, bFore);
		} else if (colorObjCode instanceof Integer){
            // Integer codes are not cached; only string values use the table.
            colorResult = getColorByCode((Integer)colorObjCode, bFore);
		} else {
            String colorNameVal = colorObjCode.toString();
            if (colorNameVal.length() == 0)
                colorResult = getColorByCode(-1, bFore);
            else {
    	        Integer cachedColor = cachedColors == null ? null : cachedColors.get(colorNameVal);
    	        if (cachedColor != null) {
    	        	colorResult = cachedColor;
    	        } else {
                    // Every '&' is turned into '#', so "&FF0000" parses as "#FF0000", which is
                    // red. A malformed hex string makes parseColor throw IllegalArgumentException,
                    // and non-numeric text makes parseInt throw NumberFormatException; in either
                    // case nothing is cached.
                    if (colorNameVal.charAt(0) == '&')
                        cachedColor = Color.parseColor(colorNameVal.replace('&', '#'));
                    else if(colorNameVal.charAt(0) == '#')
                        cachedColor = Color.parseColor(colorNameVal);
                    else cachedColor = getColorByCode(Integer.parseInt(colorNameVal), bFore); //By Code

                	// The cache key is the text alone, not bFore, so a code string cached by a
                	// text-color lookup returns that same value to a back-color lookup that shares
                	// the table.
                	if (cachedColors != null)
                		cachedColors.put(colorNameVal, cachedColor);
                	
                	colorResult = cachedColor;
    	        }
    		}
        }
		
		
		return colorResult;
	}
}
