/*
 * Chooses, opens and closes the cell editors of one grid. getEditorType maps a cell to an
 * EDITOR_TYPE code, asking an optional listener first and then the column's EditorType and
 * EditorParam. isCellEditable and processCellSelect decide whether editing may start, and
 * editCellValue fetches a cached editor for the type, initializes it and records it in curEditor.
 * Dismissing any editor's dialog leads to onEditDialogClose, which either reports an activated
 * link or runs end-edit, apply, after-apply and grid notification, and then clears curEditor. The
 * optional listeners let the host override each decision along that path.
 */
package com.velbetra.agent.Controls.GridControls.Editors;

import Common.CmnUtil;

import android.app.Service;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.DataItem.ColumnInfo;

import java.util.HashMap;

public class GridFieldExFactory {

	/**
	 * Returned by the type listener to mean no override, so the column's EditorType is used
	 * instead.
	 */
	public static final int EDITOR_TYPE_Unknown = -1;
	public static final int EDITOR_TYPE_None = 2000;      	//Нет редактора
	public static final int EDITOR_TYPE_Text = 2001;      	//Текстовый редактор
	public static final int EDITOR_TYPE_Date = 2002;      	//Редактор даты
	public static final int EDITOR_TYPE_Combo = 2003;     	//Выпадающий список (ComboBox)
	public static final int EDITOR_TYPE_Link = 2004;      	//Ссылочный тип
	public static final int EDITOR_TYPE_CheckBox = 2005;  	//CheckBox
	public static final int EDITOR_TYPE_IntEdit = 2006;   	//Целочисленный редактор
	public static final int EDITOR_TYPE_DecEdit = 2007;   	//Дробный редактор
	public static final int EDITOR_TYPE_InlineTextEdit = 2008;   	//Встроенный текстовый редактор
	public static final int EDITOR_TYPE_InlineIntEdit = 2009;   	//Встроенный целочисленный редактор
	public static final int EDITOR_TYPE_InlineDecEdit = 2010;   	//Встроенный дробный редактор
	
	/**
	 * Subtypes read from the "Subtype" key of a column's EditorParam; they choose between the
	 * text, integer and decimal variants of the text and inline editors.
	 */
	private static final int EDITOR_SUBTYPE_TEXT = 0;
	private static final int EDITOR_SUBTYPE_INT = 1;
	private static final int EDITOR_SUBTYPE_DEC = 2;

	/**
	 * Holds one editor per type code, created on first use and reused for every later cell of that
	 * type, so each edit works with the same instance and views.
	 */
	private HashMap<Integer, BaseCellEditor> _editorsMap = new HashMap<Integer, BaseCellEditor>();
	/**
	 * Non-null while an edit is open; set in editCellValue and cleared in onEditDialogClose.
	 */
	protected BaseCellEditor curEditor = null;
	
	private IMnGrid _grid;
	private OnGridGetCellEditorTypeListener onGridGetCellEditorTypeListener = null;
	private OnGridGetCellEditorDescribeListener onGridGetCellEditorDescribeListener = null;
	private OnGridBeginCellEditListener onGridBeginCellEditListener = null;
	private OnGridBeforeCloseEditDialogListener onGridBeforeCloseEditDialogListener = null;
	private OnGridCellEndEditListener onGridCellEndEditListener = null;
	private OnGridCellAfterApplyEditListener onGridCellAfterApplyEditListener = null;
	private OnGridLinkCellActivatedListener onGridLinkCellActivatedListener = null;
	private OnGridLinkCellCheckConditionListener externalOnGridLinkCellCheckConditionListener = null;
	private OnGridGetCellEditableListener onGridGetCellEditableListener = null;
	
	@SuppressWarnings("unused")
	private InputMethodManager imm; 
	
	public GridFieldExFactory(IMnGrid parentGrid) {
		_grid = parentGrid;
		imm = ((InputMethodManager)_grid.getContext().getSystemService(Service.INPUT_METHOD_SERVICE));		
	}
	
	
	/**
	 * Installed on every LinkCellEditor in place of the external listener, so a listener set later
	 * still reaches already cached editors; with none set, every condition counts as failed.
	 */
	OnGridLinkCellCheckConditionListener onGridLinkCellCheckConditionListener = new OnGridLinkCellCheckConditionListener() {
		
		@Override
		public boolean OnGridLinkCellCheckCondition(String condition) {
			if (externalOnGridLinkCellCheckConditionListener != null)
				return externalOnGridLinkCellCheckConditionListener.OnGridLinkCellCheckCondition(condition);
			
			return false;
		}
	};

	/**
	 * Forwards to the host listener and allows the close when none is set.
	 */
	private OnGridBeforeCloseEditDialogListener onBeforeCloseEditDialogListener = new OnGridBeforeCloseEditDialogListener() {

		@Override
		public boolean onGridBeforeCloseEditDialog(BaseCellEditor editor, int dialogResult) {
			if (onGridBeforeCloseEditDialogListener != null)
				return onGridBeforeCloseEditDialogListener.onGridBeforeCloseEditDialog(editor, dialogResult);
			return true;
		}
	
	};

	/**
	 * Shared by all cached editors, so closing any editor's dialog ends the current edit.
	 */
	private DialogInterface.OnDismissListener onDialogDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			onEditDialogClose();
		}
	};
	
	public void setOnGridGetCellEditorTypeListener(OnGridGetCellEditorTypeListener listener)
	{
		onGridGetCellEditorTypeListener = listener;
	}
	
	public void setOnGridGetCellEditorDescribeListener(OnGridGetCellEditorDescribeListener listener)
	{
		onGridGetCellEditorDescribeListener = listener;
	}
	
	/**
	 * Установить обработчик события начала редактирования ячейки
	 * @param listener event handler
	 */
	public void setOnGridBeginCellEditListener(OnGridBeginCellEditListener listener)
	{
		onGridBeginCellEditListener = listener;
	}
	
	/**
	 * Установить обработчик события перед закрытием диалога редактирования
	 * @param listener event handler
	 */
	public void setOnGridBeforeCloseEditDialogListener(OnGridBeforeCloseEditDialogListener listener)
	{
		onGridBeforeCloseEditDialogListener = listener;
	}
	
	public void setOnGridCellEndEditListener(OnGridCellEndEditListener listener)
	{
		onGridCellEndEditListener = listener;
	}

	/**
	 * Установить обработчик события после применения значений отредактированной ячейки
	 * @param listener event handler
	 */
	public void setOnGridCellAfterApplyEditListener(OnGridCellAfterApplyEditListener listener)
	{
		onGridCellAfterApplyEditListener = listener;
	}
	
	/**
	 * Установить обработчик нажатия на ссылочную ячейку
	 * @param listener event handler
	 */
	public void setOnGridLinkCellActivatedListener(OnGridLinkCellActivatedListener listener)
	{
		onGridLinkCellActivatedListener = listener;
	}
	
	/**
	 * Установить обработчик проверки условия выбора ссылочной ячейки
	 * @param listener event handler
	 */
	public void setOnGridLinkCellCheckConditionListener(OnGridLinkCellCheckConditionListener listener)
	{
		externalOnGridLinkCellCheckConditionListener = listener;
	}


		/**
		 * Предоставим внешнему производителю возможность вручную управлять состоянием редактируемой ячейки.
		 * Здесь реализуется установка управляющего параметра, если для этого задан обработчик события
		 * @param listener event handler
		 */
		public void setOnGridGetCellEditableListener(OnGridGetCellEditableListener listener)
		{
			onGridGetCellEditableListener = listener;
		}
		
		public boolean isCellEditable(IGridCell cell)
		{
			if (cell.isHeaderCell()) return false;
			// Header cells are never editable; a read-only grid still lets link cells through so
			// they can be activated.
			if (_grid.isReadOnly() && getEditorType(cell) != EDITOR_TYPE_Link) return false;
			// The column must have EditMode 1200 and must also accept the cell itself.
			if (cell.getColumnInfo().EditMode != 1200 ||
				!cell.getColumnInfo().isCellEditable(cell)
				)
				return false;
			
			// The host listener runs last, so it can only refuse cells that the built-in checks
			// already allowed.
			if (onGridGetCellEditableListener != null)
				return onGridGetCellEditableListener.onGridGetCellEditable(cell);
			
			return true;
		}
		
		/**
		 * Метод возвращает признак возможности редактирования доступного типа ячейки
		 * То есть определяет, можно ли в принципе выполнять редактирование значений ячейки
		 * (здесь не имеет значения возмножность или невозможность редактирования конкретного значения)
		 * @param cell grid cell
		 * @return is cell value editable
		 */
		public boolean isCellValueEditable(IGridCell cell)
		{
			if (!isCellEditable(cell)) return false;
			// Link and None cells can pass isCellEditable, yet have no value to change.
			int editorType = getEditorType(cell);
			return (editorType != EDITOR_TYPE_None && editorType != EDITOR_TYPE_Link);
		}

	/**
	 * Has a side effect: when the CustomGrid has a context menu for the cell's mapping name, the
	 * menu is shown at the cell view's screen position and true is returned.
	 */
	public boolean isContextMenuCell(IGridCell cell)
	{
		if (!(cell.getParentGrid() instanceof CustomGrid)) return false;
		if (cell.getParentGrid().isReadOnly()) {
			return false;
		} else {
			// The local _grid shadows the field of the same name.
			CustomGrid _grid = ((CustomGrid)cell.getParentGrid());
			if (_grid.isExistsContextMenuForCell(cell.getMappingName())) {
				int[] location = new int[2];
				cell.getCellView().getLocationOnScreen(location);
				((CustomGrid)cell.getParentGrid()).showCellContextMenu(cell, location[0], location[1], false);
				return true;
			} else {
				return false;
			}
		}
	}
	
	public boolean isInEdit()
	{
		return curEditor != null;
	}
	
	public void abortCurrentEdit()
	{
		if (isInEdit())
			curEditor.onAbortEdit();
	}
	
	/**
	 * Returns true when nothing is being edited, so callers can treat no open edit as a successful
	 * apply; otherwise the editor's apply handler decides.
	 */
	public boolean applyCurrentEdit()
	{
		if (!isInEdit())
			return true;
		else
			return curEditor.onApplyClick();
	}

	public static boolean isInlineEditor(int editorType) {
		return (editorType == EDITOR_TYPE_InlineDecEdit) ||
				(editorType == EDITOR_TYPE_InlineIntEdit) ||
				(editorType == EDITOR_TYPE_InlineTextEdit);		
	}

	public boolean processCellSelect(IGridCell cell)
	{
		if (!isCellEditable(cell)) return false;
		return editCellValue(cell, getEditorType(cell));
	}
	
	/**
	 * Resumes the open inline editor only for the same mapping name and row, for example when the
	 * grid supplies a new view for that cell; any mismatch returns false.
	 */
	public boolean restoreInlineEdit(IGridCell cell) {
		if (curEditor == null) return false;
		if (!isInlineEditor(curEditor.editorType)) return false;
		if (!cell.getMappingName().equals(curEditor.getMappingName())) return false;
		if (cell.getRowIndex() != curEditor.getRowIndex()) return false;
		
		curEditor.restoreInlineEdit(cell);
		return true;
	}
	
	/**
	 * Open cell editor dialog or activate editor control directly at cell
	 */
	private boolean editCellValue(IGridCell cell, int editorType) {
		boolean rc = false;
		BaseCellEditor editor = getEditorDialog(editorType);
		// The describe listener may return a replacement ColumnInfo for this edit; null keeps the
		// column's own.
		ColumnInfo describeColumnInfo = (onGridGetCellEditorDescribeListener == null) ? null : onGridGetCellEditorDescribeListener.onGridGetCellEditorDescribe(cell, editorType);
		if (editor != null) {
			// When initialize fails, the cell's context menu is tried instead, and showing it also
			// counts as handled.
			if (editor.initialize(cell, describeColumnInfo)) {
				// The begin listener can veto the edit. curEditor is set before edit(cell) so that
				// a close raised during edit still finds it.
				if (onGridBeginCellEditListener == null || onGridBeginCellEditListener.onGridBeginCellEdit(editor)) {
					curEditor = editor;
					editor.edit(cell);
					rc = true;
				}
			} else if (isContextMenuCell(cell)) {
				rc = true;				
			}
		}
			
		return rc;
	}
	
	
	private BaseCellEditor getEditorDialog(int editorType) {
		BaseCellEditor editor = null;
		// EDITOR_TYPE_None has no editor. Any other type is created once, wired to the factory's
		// wrapper listeners and cached; if createByType returns null, nothing is cached and
		// creation is retried on the next request.
		if (editorType == EDITOR_TYPE_None) {
			return editor;
		} else {
			editor = _editorsMap.get(editorType);
			if (editor == null) {
				editor = BaseCellEditor.createByType(_grid, editorType);
				
				if (editor != null) 
				{
					if (editor.editorType == GridFieldExFactory.EDITOR_TYPE_Link)
						((LinkCellEditor)editor).setOnGridLinkCellCheckConditionListener(onGridLinkCellCheckConditionListener);

					editor.setOnGridBeforeCloseEditDialogListener(onBeforeCloseEditDialogListener);
					editor.setOnDialogDismissListener(onDialogDismissListener);
					_editorsMap.put(editorType, editor);
				}
			}
		}
		
		return editor;
	}
	
	public int getEditorType(IGridCell cell) 
	{
		// A missing grid, cell or column info, and any header cell, all yield EDITOR_TYPE_None.
		if (_grid == null || cell == null || cell.getColumnInfo() == null || cell.isHeaderCell()) 
			return EDITOR_TYPE_None;
		
		int editor = EDITOR_TYPE_Unknown;
		if (onGridGetCellEditorTypeListener != null)
		{
			editor = onGridGetCellEditorTypeListener.onGridGetCellEditor(cell);
		}
			
	    // Only EDITOR_TYPE_Unknown from the listener falls through to the column mapping; any
	    // other value, including None, is used as is.
	    if (editor == EDITOR_TYPE_Unknown)
	    {
	    	ColumnInfo colInfo = cell.getColumnInfo();
			switch (colInfo.EditorType) {
			// For example, a CTRL_text column with EditorParam "Subtype:Integer" maps to
			// EDITOR_TYPE_IntEdit, while a CTRL_RefText column with the same parameter maps to
			// EDITOR_TYPE_InlineIntEdit.
			case ColumnInfo.CTRL_text:
			case ColumnInfo.CTRL_MultiLineText:
				editor = getTextEditor(colInfo);
				break;
			case ColumnInfo.CTRL_ComboBox:
				editor = EDITOR_TYPE_Combo;
				break;
			case ColumnInfo.CTRL_DateTime:
				editor = EDITOR_TYPE_Date;
				break;
			case ColumnInfo.CTRL_RefText:
				editor = getInlineEditor(colInfo);
				break;
			case ColumnInfo.CTRL_Enum:
				editor = EDITOR_TYPE_CheckBox;
				break;
			case ColumnInfo.CTRL_OLEForm:
			case ColumnInfo.CTRL_Link:
				editor = EDITOR_TYPE_Link;
				break;
			default:
				editor = EDITOR_TYPE_None;
				break;
			}
	    }
	    
	    return editor;
		
	}

	private int getInlineEditor(ColumnInfo colInfo) {
		int subtype = getEditorSubtype(colInfo);
		switch (subtype) {
		case EDITOR_SUBTYPE_INT:
			return EDITOR_TYPE_InlineIntEdit;
		case EDITOR_SUBTYPE_DEC:
			return EDITOR_TYPE_InlineDecEdit;
		default:
			return EDITOR_TYPE_InlineTextEdit;
		}
	}

	private int getTextEditor(ColumnInfo colInfo) {
		int subtype = getEditorSubtype(colInfo);
		switch (subtype) {
		case EDITOR_SUBTYPE_INT:
			return EDITOR_TYPE_IntEdit;
		case EDITOR_SUBTYPE_DEC:
			return EDITOR_TYPE_DecEdit;
		default:
			return EDITOR_TYPE_Text;
		}
	}

	private int getEditorSubtype(ColumnInfo columnInfo) {
		int subtypeCode = EDITOR_SUBTYPE_TEXT;
		if (columnInfo == null) return subtypeCode;
		// The contains check skips parsing when the key is absent. Otherwise the parameter is
		// split into pairs on "," and ":" and the Subtype value is compared case-insensitively, so
		// "Subtype:decimal" gives EDITOR_SUBTYPE_DEC and an unrecognized value stays text.
		if (!CmnUtil.IsNullOrEmpty(columnInfo.EditorParam) && columnInfo.EditorParam.contains("Subtype")) {
			HashMap<String, String> val = CmnUtil.getParsedParam(columnInfo.EditorParam, ",", ":", "Subtype");
			if (val != null && !val.isEmpty()) {
				String subtype = val.get("Subtype");
				if (!CmnUtil.IsNullOrEmpty(subtype)) {
					if (subtype.equalsIgnoreCase("Integer")) {
						subtypeCode = EDITOR_SUBTYPE_INT;
					} else if (subtype.equalsIgnoreCase("Decimal")) {
						subtypeCode = EDITOR_SUBTYPE_DEC;
					}						
				}
			}
		}
		
		return subtypeCode;
	}
	
	private void onEditDialogClose()
	{
		// Captured so the finally block ends only this editor; if a listener started another edit
		// meanwhile, curEditor points to that one and it is left open.
		BaseCellEditor closingEditor = curEditor;
		try {
			if (curEditor == null)
			{
				return;
			}
	
			if (curEditor instanceof LinkCellEditor)
			{
				// A link activates only with result 0 and a listener present. curEditor is cleared
				// before the listener runs so the listener can open a new edit; in every other
				// case the finally block ends the link editor.
				if (curEditor.dialogResult == 0 &&
						onGridLinkCellActivatedListener != null)
				{
					ColumnInfo columnInfo = curEditor.getColumnInfo();
					String value = (String) curEditor.getValue();
					curEditor.onEditEnded();
					curEditor = null;
					onGridLinkCellActivatedListener.OnGridLinkCellActivated(value, columnInfo);
				}
				return;
			}
			// The end-edit listener sees every close, including cancelled ones, and returning
			// false skips the apply.
			curEditor.onCloseDialog();
			
			if (onGridCellEndEditListener != null && !onGridCellEndEditListener.onGridCellEndEdit(curEditor))
			{
				return;
			}
			
			// Only result 0 leads to applying the edited value.
			if (curEditor.getResult() != 0)
				return;
	
			curEditor.applyEditedValue();
	
			if (onGridCellAfterApplyEditListener != null)
				onGridCellAfterApplyEditListener.onGridCellAfterApplyEdit(curEditor);
	
			//Уведомляем грид об изменении данных
			_grid.notifyOnDataChanged();
		} finally {
			// Ends and clears the editor on every path, including early returns and exceptions,
			// unless it was already cleared or replaced.
			if (curEditor != null && curEditor == closingEditor) {
				curEditor.onEditEnded();
				curEditor = null;
			}
		}
	}
	
}
