/*
 * Describes one grid column, built from a DataRow whose named fields are read once in the
 * constructor. Initialize reads Action first, because the virtual-column flag, the visibility and
 * editability rules and sorting are all derived from it. It then maps text codes for edit mode and
 * editor type to the class constants, and parses the cell style and OLE-form parameters.
 * isCellEditable evaluates the editability rules against a live grid row, and the header text is
 * localized on each read.
 */
package com.velbetra.agent.DataItem;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import com.velbetra.agent.Controls.GridControls.Common.GridUpdateRules;
import com.velbetra.agent.Controls.GridControls.Common.IGridCell;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ColumnInfo {

	// EditMode
	public final static int EDIT_MODE_Enabled = 1200;
	public final static int EDIT_MODE_EnabledOnInsert = 1201;
	public final static int EDIT_MODE_Disabled = 1203;
	
	// OLEType
	public static final int OLETYPE_None = 1100;
	public static final int OLETYPE_ImageRes = 1105;
	public static final int OLETYPE_ImageData = 1110;
	public final static int OLETYPE_ImageDataDelayOnSync = 1115;
	public final static int OLETYPE_ImageDataDelayDB = 1120;
	public static final int OLETYPE_CustomBackColor = 1125;
	public final static int OLETYPE_ImageFileType = 1107;
	
	// EditorType
	public final static int CTRL_OLEControl     = 1000;
	public final static int CTRL_OLEFormExCheck	= 1001;
	public final static int CTRL_text           = 1002;
	public final static int CTRL_None           = 1003;
	public final static int CTRL_DateTime       = 1004;
	public final static int CTRL_Enum           = 1005;
	public final static int CTRL_OLEFormModeless = 1006;
	public final static int CTRL_OLEForm         = 1007;
	public final static int CTRL_Grid            = 1008;
	public final static int CTRL_ComboBoxEdit    = 1009;
	public final static int CTRL_OLEFormEx       = 1010;
	public final static int CTRL_ComboBox        = 1011;
	public final static int CTRL_MultiLineText	 = 1012;
	public final static int CTRL_ComboBoxMap	 = 1013;
	public final static int CTRL_Link		     = 1014;
	public final static int CTRL_RefText 		 = 1015;
	
	// SortMethod
	public final static int SORT_NONE = 0;
	public final static int SORT_ASC = 1;
	public final static int SORT_DESC = 2;
	
	public String Action;
	public String CellBackColor;
	public String CellForeColor;
	public String CellTextStyle;
	public int EditMode;
	public int EditorType;
	public String EditorMethod;
	public String EditorObject;
	public String EditorParam;
	public int HorizontalAlignment;
	public boolean IsHidden;
	public boolean IsKeyColumn;
	public String Name;
	public int RowIndex;
	public String SelectId;
	public String Style;
	public String Type;
	public int ViewOrder;
	public int Width;
	public int WidthPercent;
	public GridUpdateRules Rules;
	
	public String OLEMethod;
	/**
	 * Set only when EditorType is CTRL_OLEForm; for other editors OLEType stays 0 and OLEPars
	 * stays null.
	 */
	public int OLEType;
	public HashMap<String, String> OLEPars;

	public boolean AllowUserSort = false;
	public String VisibilityByField = null;
	public String VisibilityByExpression = null;
	
	public String EditableByField = null; // имя поля, значение которого определяет редактируемость ячейки
	public String EditableByExpression = null; // выражение, определяющее редактируемость ячейки
	
	public boolean IsNoBackground = false;
	
	public boolean IsVirtCol = false;

	/**
	 * Lower-case text codes mapped to constants, filled by the static blocks below and wrapped as
	 * unmodifiable.
	 */
	static private Map<String, Integer> oleTypes;
	static private Map<String, Integer> ctrlTypes;

    static
    {
        // Filled as an anonymous HashMap subclass with an instance initializer, which is why the
        // serial warning is suppressed.
        @SuppressWarnings("serial")
		Map<String, Integer> itemsMap = new HashMap<String, Integer>()
        {
            {
                put("olecontrol", ColumnInfo.CTRL_OLEControl);
                put("oleformexcheck", ColumnInfo.CTRL_OLEFormExCheck);
                put("text", ColumnInfo.CTRL_text);
                // "reftext" resolves to the plain text editor, not to CTRL_RefText.
                put("reftext", ColumnInfo.CTRL_text);
                put("None", ColumnInfo.CTRL_None);
                put("datetime", ColumnInfo.CTRL_DateTime);
                put("enum", ColumnInfo.CTRL_Enum);
                put("oleformmodeless", ColumnInfo.CTRL_OLEFormModeless);
                put("oleform", ColumnInfo.CTRL_OLEForm);
                put("grid", ColumnInfo.CTRL_Grid);
                put("comboboxedit", ColumnInfo.CTRL_ComboBoxEdit);
                put("oleformex", ColumnInfo.CTRL_OLEFormEx);
                put("combobox", ColumnInfo.CTRL_ComboBox);
                put("multilinetext", ColumnInfo.CTRL_MultiLineText);
                put("comboboxmap", ColumnInfo.CTRL_ComboBoxMap);
                put("link", ColumnInfo.CTRL_Link);
            }
        };

        ctrlTypes = Collections.unmodifiableMap(itemsMap);
    }

	// заполнение oleTypes
    static
    {
        @SuppressWarnings("serial")
		Map<String, Integer> itemsMap = new HashMap<String, Integer>()
        {
            {
                put("imageres", ColumnInfo.OLETYPE_ImageRes);
                put("imagedata", ColumnInfo.OLETYPE_ImageData);
                put("imagedatadelayonsync", ColumnInfo.OLETYPE_ImageDataDelayOnSync);
                put("imagedatadelaydb", ColumnInfo.OLETYPE_ImageDataDelayDB);
                put("custombackcolor", ColumnInfo.OLETYPE_CustomBackColor);
                put("imagefiletype", ColumnInfo.OLETYPE_ImageFileType);
            }
        };

        oleTypes = Collections.unmodifiableMap(itemsMap);
    }
	
	/**
	 * Строка с описанием текущего элемента грида
	 */
	final private DataRow _describeRow;
	/**
	 * Raw header from the row; getHdrText returns a localized version when one exists.
	 */
	private String HdrText;
	
	public ColumnInfo(DataRow describeRow) {
		_describeRow = describeRow;
		Initialize();
	}
	
	private void Initialize() {
		// Read first, because IsVirtCol, AllowUserSort and the visibility and editability parsers
		// all depend on Action.
		Action = getString("Action");
		IsVirtCol = !CmnUtil.IsNullOrEmpty(Action) && Action.contains("virtcol");

		EditMode = getEditMode();
		
		EditorMethod = getString("EditorMethod");
		EditorObject = getString("EditorObject");
		EditorParam = getString("EditorParam");
		
		EditorType = getControlType();
		
		SelectId = getString("SelectId");
		Name = getString("Name");

		HdrText = getString("HdrText");
		
		HorizontalAlignment = getInt("HorizontalAlignment", 0);
		IsHidden = getBool("IsHidden", false);
		IsKeyColumn = getBool("IsKeyColumn", false);
		RowIndex = getInt("RowIndex", 0);
		
		SelectId = getString("SelectId");
		Style = getString("Style");
		Type = getString("Type");
		ViewOrder = getInt("ViewOrder", -1);
		Width = getInt("Width", -1);
		WidthPercent = getInt("WidthPercent", -1);
		
		Rules = new GridUpdateRules(getString("Rules"));
		
		parseCellStyle(Style);
		parsVisibleByExpression();
		parsVisibleByField();
		parsEditable();
		
		// Requires EditorMethod and EditorType to be read already.
		if (EditorType == CTRL_OLEForm)
		{
			parsOLEFormObject();
		}

	    // A substring test, so any Action text containing "AllowSort" turns on user sorting.
	    if (!CmnUtil.IsNullOrEmpty(Action) && Action.contains("AllowSort")) {
			AllowUserSort = true;
		}
	}

	private void parseCellStyle(String style){
		if (!CmnUtil.IsNullOrEmpty(style)){
			// A substring test: "NoBackground" anywhere in Style sets the flag, independent of the
			// CellStyle parameter.
			if(style.contains("NoBackground"))
				IsNoBackground=true;
			HashMap<String, String> params = CmnUtil.parsParams(style, "[;]", "[:]");
			String cellStyle = params.get("CellStyle");
			if (!CmnUtil.IsNullOrEmpty(cellStyle)){
				// Comma-separated colors and text style: "Red,,Bold" sets back color Red, leaves
				// the fore color unset and sets text style Bold. The first entry is always
				// assigned, even when empty.
				String[] styles = cellStyle.split(",");
				CellBackColor = styles[0];
				if (styles.length>1 && styles[1].length() > 0)
					CellForeColor = styles[1];
				if (styles.length>2 && styles[2].length() > 0)
					CellTextStyle = styles[2];
			}
		}
	}
	
	public ColumnInfo Clone(){
		// Rebuilds from the same describe row, so anything changed after construction, such as a
		// header set with setHdrText, is not carried over.
		return new ColumnInfo(_describeRow);
	}
	
	/**
	 * Локализует заголовок
	 */
	private String getLocalizedHeader() {
		String hdrText = HdrText;

		// For SelectId "orders" and Name "qty" the key is "col_orders.qty". A null result, or the
		// key echoed back, means no translation, and the raw HdrText is used.
		String hdrResourceId = String.format("col_%s.%s", SelectId, Name);
		String localized = MnGlobals.str(hdrResourceId);
		
		return ((localized == null || localized.equals(hdrResourceId)) ? hdrText : localized);
	}

	

	private int getEditMode() {
		int result = EDIT_MODE_Disabled;
		
		int mode = getInt("EditMode", -1);
		// Row code 0 means enabled and 1 means enabled on insert; anything else, including a
		// missing value (-1), means disabled.
		switch (mode) {
		case 0:
			result = EDIT_MODE_Enabled;
			break;
		case 1:
			result = EDIT_MODE_EnabledOnInsert;
			break;
		}
		
		return result;
	}

	private int getControlType() {
		int result = CTRL_text; // по умолч.
		
		String ctrlType = getString("EditorType");
		// A missing or empty code gives the text editor, while an unknown code gives CTRL_None.
		// Codes are matched in lower case.
		if (ctrlType != null && !ctrlType.equals("")) {
			result = CTRL_None;
			if (ctrlTypes.containsKey(ctrlType.toLowerCase())) {
				result = ctrlTypes.get(ctrlType.toLowerCase());
			}
			
		}
		
		return result;
	}

	private String getString(String key) {
		Object val = _describeRow.getByName(key);
		return (val == null) ? null : val.toString();
	}
	
	private int getInt(String key, int defaultValue) {
		Object val = _describeRow.getByName(key);
		// Null or empty gives the default; any other non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		return (val != null && !val.toString().equals("")) ? Integer.parseInt(val.toString()) : defaultValue;
	}
	
	private boolean getBool(String key, boolean defaultValue) {
		Object val = _describeRow.getByName(key);
		// Any number greater than 0 is true, so "2" is true and "0" or "-1" is false; parsing
		// follows the same rules as getInt.
		return (val != null && !val.toString().equals("")) ? Integer.parseInt(val.toString()) > 0 : defaultValue; 
	}

	/**
	 * Разбор (подготовка) параметров для OLE-формы
	 */
	private void parsOLEFormObject()
	{
		OLEType = OLETYPE_None;
		OLEPars = new HashMap<String, String>();

		if (CmnUtil.IsNullOrEmpty(EditorMethod))
			return;

		final String editorObjectMask = "PPCAND";
		// Drops the last character of EditorMethod, such as the closing brace of a parameter
		// block; a one-character method leaves nothing to parse.
		String editorObject = EditorMethod.substring(0, EditorMethod.length()-1);
		if (CmnUtil.IsNullOrEmpty(editorObject))
			return;
		
		/*
		 PPCAND.ImageRes {
	         ColumnName=SubSkin_Icon_16x16_png;
	         SkinName=Default.Style;
	     }
		*/
		int pos = editorObject.indexOf(" ");
		// For "PPCAND.ImageData Encode=None", pos is 16 and the type part is "PPCAND.ImageData".
		// It splits into two parts, the second lower-cases to "imagedata", and OLEType becomes
		// OLETYPE_ImageData.
		String strOLEType = (pos < 0) ? editorObject : editorObject.substring(0, pos);
		
		String[] arrOLEType = strOLEType.split("[.]");
		if (arrOLEType.length != 2)
			return;

		strOLEType = arrOLEType[0].trim();
		if (!strOLEType.equalsIgnoreCase(editorObjectMask))
			return;

		strOLEType = arrOLEType[1].trim().toLowerCase();
		
		if (!oleTypes.containsKey(strOLEType))
			return;
		OLEType = oleTypes.get(strOLEType);
		
		// проверим на наличие параметров
		if (pos < 0)
			return;
		
		// The text after the type, here " Encode=None", is parsed into OLEPars with "," and "=" as
		// separators. An unknown type or wrong prefix leaves OLEType as OLETYPE_None with empty
		// pars.
		OLEPars = CmnUtil.parsParams(editorObject.substring(pos, editorObject.length()), "[,]", "[=]");
	}
	
	private void parsVisibleByField(){
		// Picks the VisField entry from Action, which uses "," and ":" separators; when it is
		// absent, VisibilityByField stays null.
		HashMap<String, String> dict = CmnUtil.getParsedParam(Action, ",", ":", "VisField");
		if (dict.size() == 0)
			return;				
		this.VisibilityByField = dict.get("VisField");
	}
	
	private void parsVisibleByExpression(){
		HashMap<String, String> dict = CmnUtil.getParsedParam(Action, ",", ":", "Visible");
		if (dict.size() == 0)
			return;				
		this.VisibilityByExpression = dict.get("Visible");
	}

	private void parsEditable(){
		HashMap<String, String> dict = CmnUtil.getParsedParam(Action, ",", ":", "Edit");
		if (dict.size() == 0)
			return;	
		String editField = dict.get("Edit");
		// A leading "$" names a row field holding the flag ("$CanEdit" reads field CanEdit); any
		// other text is kept as an expression.
		if (editField.startsWith("$"))
			this.EditableByField = editField.substring(1);
		else
			this.EditableByExpression = editField;
	}
	
	public boolean isCellEditable(IGridCell cell)
	{
		boolean result = true;
		// The field rule wins when the row has that column; if the column is missing, the
		// expression rule is tried next.
		if (!CmnUtil.IsNullOrEmpty(this.EditableByField)) {
			DataRow currentRow = cell.getParentGrid().getDataItem().getDataRow(cell.getRowIndex());
			if (currentRow != null && currentRow.isColumnExists(this.EditableByField)) {
				Object value = currentRow.getByName(this.EditableByField);
				if (value == null)
					return result;
					
				// A null field value leaves the cell editable; otherwise only the exact text "1"
				// does.
				return value.toString().equals("1");
			}
		}
		// The expression is evaluated by the parent grid at the cell's row; with no rule at all
		// the cell is editable.
		if (this.EditableByExpression != null)
			return cell.getParentGrid().checkCondition(this.EditableByExpression, cell.getRowIndex());
		
		return result;
	}

	public String getHdrText() {
		return getLocalizedHeader();
	}
	public void setHdrText(String hdrText) {
		this.HdrText = hdrText;
	}
}
