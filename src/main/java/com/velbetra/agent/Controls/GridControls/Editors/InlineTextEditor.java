package com.velbetra.agent.Controls.GridControls.Editors;

import Common.CmnUtil;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Common.InlineEditText;
import com.velbetra.agent.Controls.GridControls.Grid.LabelCell;

/**
 * In-place editor of editor types 2008 (text), 2009 (whole number) and 2010 (decimal). It has no
 * dialog: the value is edited in the InlineEditText of the grid's LabelCell. Enter applies the
 * edit; so does choosing another cell, because the grid applies the current edit first. The typed
 * text and selection are kept in an InlineEditTextState, so a row view recycled while scrolling
 * gets them back through restoreInlineEdit.
 */
public class InlineTextEditor extends BaseCellEditor {

	private LabelCell editedCell;
	private InlineEditTextState editState = new InlineEditTextState();

	private final InlineEditText.EditStateController editStateController = new InlineEditText.EditStateController() {
		@Override
		public boolean isAllowEdit(InlineEditText sender) {
			return isInitialized() && isEditedCell(sender.getParentCell());
		}

		@Override
		public void onEditStateChanged(InlineEditText sender, InlineEditTextState state) {
			if (isInitialized() && isEditedCell(sender.getParentCell()))
				editState = state;
		}
	};

	private final InlineEditText.OnPreProcKeyListener onPreProcKeyListener = new InlineEditText.OnPreProcKeyListener() {
		@Override
		public boolean onPreProcKey(InlineEditText sender, int keyCode, KeyEvent event) {
			if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER)
				return false;
			if (event.getAction() == KeyEvent.ACTION_DOWN && isInitialized())
				onApplyClick();
			return true;
		}
	};

	private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE && isInitialized()) {
				onApplyClick();
				return true;
			}
			return false;
		}
	};

	public InlineTextEditor(IMnGrid grid, int editorType) {
		super(grid, editorType);
	}

	private boolean isEditedCell(IGridCell cell) {
		return cell != null && columnInfo != null && !cell.isHeaderCell()
				&& columnInfo.Name.equals(cell.getMappingName()) && cell.getRowIndex() == rowIndex;
	}

	@Override
	protected boolean innerInitialize(IGridCell cell) {
		if (!(cell instanceof LabelCell) || ((LabelCell) cell).getEditView() == null)
			return false;
		Object value = _grid.getDataItem().getField(columnInfo.Name, rowIndex);
		editState = new InlineEditTextState();
		editState.Text = value == null ? CmnUtil.EmptyString : CmnUtil.convertNewLinesFromSQL(value.toString());
		editState.SelectionStart = 0;
		editState.SelectionEnd = editState.Text.length();
		return true;
	}

	@Override
	protected void innerEdit(IGridCell cell) {
		attach((LabelCell) cell);
		showKeyboard(editedCell.getEditView());
	}

	@Override
	public void restoreInlineEdit(IGridCell cell) {
		if (cell instanceof LabelCell && ((LabelCell) cell).getEditView() != null)
			attach((LabelCell) cell);
	}

	/** Shows the cell's editor with the kept text and selection. */
	private void attach(LabelCell cell) {
		editedCell = cell;
		InlineEditText editView = cell.getEditView();
		// Setting the view up retypes its old text; that must not replace the kept state.
		InlineEditTextState state = editState;
		editView.setEditStateController(null);
		if (editorType == GridFieldExFactory.EDITOR_TYPE_InlineTextEdit)
			editView.setInputType(InputType.TYPE_CLASS_TEXT);
		else
			editView.setKeyListener(new BaseNumberKeyListener(getAcceptedChars(),
					editorType == GridFieldExFactory.EDITOR_TYPE_InlineDecEdit));
		editView.setSingleLine(true);
		editView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editView.setOnKeyPreImeListener(onPreProcKeyListener);
		editView.setOnEditorActionListener(onEditorActionListener);
		cell.setEditState(true);
		editState = state;
		editView.setEditText(state.Text);
		editView.setEditState(state);
		editView.setEditStateController(editStateController);
		editView.requestFocus();
	}

	private void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) _grid.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public Object getValue() {
		if (!isInitialized())
			return null;
		String value = editState.Text;
		// The numeric types store an empty field as null.
		if (editorType != GridFieldExFactory.EDITOR_TYPE_InlineTextEdit && CmnUtil.IsNullOrEmpty(value))
			return null;
		return value;
	}

	@Override
	public void setValue(Object value) {
		editState.Text = value == null ? CmnUtil.EmptyString : value.toString();
		editState.SelectionStart = editState.SelectionEnd = editState.Text.length();
		if (editedCell != null && isEditedCell(editedCell)) {
			editedCell.getEditView().setEditText(editState.Text);
			editedCell.getEditView().setEditState(editState);
		}
	}

	/** Leaves the cell: its text view shows again, with the typed text until the grid redraws. */
	@Override
	protected void onCloseDialog() {
		if (editedCell != null && isEditedCell(editedCell)) {
			InlineEditText editView = editedCell.getEditView();
			InputMethodManager imm = (InputMethodManager) _grid.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
			if (dialogResult == DIALOG_RESULT_Apply)
				editedCell.endEdit();
			editedCell.setEditState(false);
			editView.setOnKeyPreImeListener(null);
			editView.setOnEditorActionListener(null);
		}
		editedCell = null;
	}

	@Override
	protected void innerApplyEditedValue() {
		// setField takes no row index, so the target row must be made current first.
		_grid.getDataItem().gotoRow(rowIndex);
		_grid.getDataItem().setField(columnInfo.Name, getValue());
	}
}
