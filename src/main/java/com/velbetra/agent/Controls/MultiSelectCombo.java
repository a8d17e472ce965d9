/*
 * A multi-selection drop-down built on a read-only CustomGrid whose rows are shown in a popup from
 * ListPopupHelper. The inner adapter keeps one Boolean flag per data row, and clicking a row
 * toggles its flag and passes the click on. The popup stays open across clicks. Its dismiss
 * callback closes it and calls the external dismiss listener, which is also called after selection
 * changes made in code. setDataItem keeps the selection across a data change by matching row keys.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGridDataAdapter;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.FormEngine.FormResourceProvider;

import java.util.ArrayList;

public class MultiSelectCombo extends View implements PopupWindow.OnDismissListener {
	private View _anchorView;
	private CustomGrid _grid;
	private MultiSelectionDataAdapter _multiSelectionAdapter;
	private ListPopupHelper _listPopupHelper;
	private PopupWindow.OnDismissListener _onDismissListener;
	private AdapterView.OnItemClickListener _onItemClickListener;
	private Context _context;

	public MultiSelectCombo(Context context) {
		// No anchor or click listener is given here; supply them later through setAnchorView and
		// setOnItemClickListener.
		this(context, null, null);
	}

	public MultiSelectCombo(Context context, View anchorView,
			AdapterView.OnItemClickListener onItemClickListener) {
		super(context);
		_context = context;
		_anchorView = anchorView;
		_onItemClickListener = onItemClickListener;
		_grid = new CustomGrid(context);
		_grid.setReadOnly(true);
		// The grid must exist first, because the adapter reads its DataItem and its
		// CustomGridDataAdapter. The one adapter object is passed to the popup helper both as the
		// list adapter and as the click listener.
		_multiSelectionAdapter = new MultiSelectionDataAdapter(_grid,
				_onItemClickListener);
		_listPopupHelper = new ListPopupHelper(context, _multiSelectionAdapter,
				_anchorView, _multiSelectionAdapter);
		// Keeping the popup open lets several rows be toggled in one showing.
		_listPopupHelper.setDismissAfterItemClick(false);
		_listPopupHelper.setOnDismissListener(this);
	}

	public boolean isLeastOneSelectedItem() {
		return _multiSelectionAdapter.isLeastOneSelected();
	}

	public void setRowLayouts(int rowLayout, int selectedRowLayout) {
		setRowLayout(rowLayout);
		setSelectedRowLayout(selectedRowLayout);
	}

	public void setRowLayout(int rowLayout) {
		// A layout id of 0 is ignored.
		if (_grid != null && rowLayout != 0)
			_grid.setRowLayout(rowLayout, 35);
	}

	public void setSelectedRowLayout(int selectedRowLayout) {
		if (_grid != null && selectedRowLayout != 0)
			_grid.setSelectedRowLayout(selectedRowLayout);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		_onItemClickListener = onItemClickListener;
		// The outer class writes the inner adapter's private field directly, then passes the
		// adapter to the popup helper again.
		_multiSelectionAdapter._onItemSelectedListener = _onItemClickListener;
		_listPopupHelper.setAdapter(_multiSelectionAdapter,
				_multiSelectionAdapter);
	}

	public View getAnchorView() {
		return _anchorView;
	}

	public void setAnchorView(View anchor) {
		_anchorView = anchor;
		_listPopupHelper.setAnchorView(_anchorView);
	}

	public ArrayList<DataRow> getSelectedDataRows() {
		return _multiSelectionAdapter.getSelectedDataRows();
	}

	public DataItem getDataItem() {
		if (_grid == null)
			return null;
		return _grid.getDataItem();
	}

	public void setDataItem(DataItem dataItem) {
		// The keys are read before the adapter's flag array is rebuilt. Example: rows with keys A
		// and C were selected, and the new data holds C at row 0 and A at row 4, so rows 0 and 4
		// are toggled on. Keys that are not found are dropped. The dismiss listener fires only
		// when a selection existed before.
		ArrayList<DataKey> dataKeys = _multiSelectionAdapter
				.getSelectedRowsKeys();
		_grid.setDataItem(dataItem);
		// The adapter takes the grid's DataItem, while the keys below are matched against the
		// dataItem argument.
		_multiSelectionAdapter.setDataItem(_grid.getDataItem());
		if (dataKeys == null || dataKeys.size() == 0)
			return;
		for (DataKey dk : dataKeys) {
			for (int i = 0; i != dataItem.getRowsCount(); ++i) {
				DataKey rowKey = dataItem.getRowAsKey(i);
				if (dk.isEquals(rowKey)) {
					_multiSelectionAdapter.onSelectedRow(i);
					break;
				}
			}
		}
		if (_onDismissListener != null)
			_onDismissListener.onDismiss();
	}

	public void show() {
		_listPopupHelper.show();
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		_onDismissListener = onDismissListener;
	}

	@Override
	public void onDismiss() {
		if (_listPopupHelper != null)
			_listPopupHelper.dismiss();
		if (_onDismissListener != null)
			_onDismissListener.onDismiss();
	}

	public void setResourceProvider(FormResourceProvider resourceProvider) {
		if (_grid != null)
			_grid.setFormResourceProvider(resourceProvider);
	}

	/**
	 * If bCallListener is false, the flags are cleared without notifying the dismiss listener.
	 */
	public void unselectAll(boolean bCallListener) {
		_multiSelectionAdapter.unselectAll();
		if (_onDismissListener != null && bCallListener)
			_onDismissListener.onDismiss();
	}

	/**
	 * This toggles the flag rather than setting it, so calling it twice with the same data-row
	 * index deselects the row. Indexes out of range are ignored.
	 */
	public void setSelectedRow(int index) {
		_multiSelectionAdapter.onSelectedRow(index);
		if (_onDismissListener != null)
			_onDismissListener.onDismiss();
	}

	public class MultiSelectionDataAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private CustomGrid _grid;
		private DataItem _dataItem;
		private AdapterView.OnItemClickListener _onItemSelectedListener;
		/**
		 * The flags are indexed by data row, not by visible position, and the array length equals
		 * the row count of the current DataItem.
		 */
		private Boolean[] _selectedRow;
		private CustomGridDataAdapter _dataAdapter;

		public MultiSelectionDataAdapter(CustomGrid grid,
				AdapterView.OnItemClickListener onItemClickListener) {
			if (grid == null)
				return;
			_grid = grid;
			// _dataAdapter is still null at this point, so setDataItem only allocates the flag
			// array.
			setDataItem(_grid.getDataItem());
			_dataAdapter = (CustomGridDataAdapter) _grid.getAdapter();
			_dataAdapter.setIsComboBoxMode(true);
			_onItemSelectedListener = onItemClickListener;
		}

		public ArrayList<DataKey> getSelectedRowsKeys() {
			// This returns null when there are no flags, but may return an empty list when none is
			// set.
			if (_selectedRow == null || _selectedRow.length == 0)
				return null;
			ArrayList<DataKey> selectedRowsKeys = new ArrayList<DataKey>();
			for (int i = 0; i != _selectedRow.length; ++i) {
				if (_selectedRow[i])
					selectedRowsKeys.add(_dataItem.getRowAsKey(i));
			}
			return selectedRowsKeys;
		}

		public ArrayList<DataRow> getSelectedDataRows() {
			ArrayList<DataRow> dataRows = new ArrayList<DataRow>();
			// Unlike getSelectedRowsKeys, this returns an empty list rather than null.
			if (_selectedRow == null || _selectedRow.length == 0)
				return dataRows;
			for (int i = 0; i != _selectedRow.length; ++i) {
				if (_selectedRow[i])
					dataRows.add(_dataItem.getDataRow(i));
			}
			return dataRows;
		}

		public void setDataItem(DataItem dataItem) {
			_dataItem = dataItem;
			if (_dataItem == null)
				return;
			_selectedRow = new Boolean[_dataItem.getRowsCount()];
			// The false-fill runs only after _dataAdapter is set; until then the new array's
			// elements stay null.
			if (_dataAdapter == null)
				return;
			for (int i = 0; i != _selectedRow.length; ++i)
				_selectedRow[i] = false;
		}

		public boolean isLeastOneSelected() {
			if (_selectedRow == null || _selectedRow.length == 0)
				return false;
			for (boolean bSelected : _selectedRow) {
				if (bSelected)
					return true;
			}
			return false;
		}

		public void unselectAll() {
			if (_selectedRow == null)
				return;
			for (int i = 0; i != _selectedRow.length; ++i)
				_selectedRow[i] = false;
		}

		public void onSelectedRow(int index) {
			if (_selectedRow == null)
				return;
			if (index < 0 || index >= _selectedRow.length)
				return;
			_selectedRow[index] = !_selectedRow[index];
		}

		@Override
		public int getCount() {
			return _dataItem == null ? 0 : _dataItem.getRowsCount();
		}

		@Override
		public Object getItem(int position) {
			return _dataItem == null ? null : _dataItem.getDataRow(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The position is a visible row and is mapped to a data row to read its flag. Drawing
			// is left to the grid's adapter, which gets the selected state.
			if (_selectedRow == null)
				return null;
			boolean isChecked = _selectedRow[_dataItem
					.visibleRowToDataRow(position)];
			if (isChecked) {
				return _dataAdapter.getViewBySelectedItemFlag(position,
						convertView, parent, true);
			}
			return _dataAdapter.getViewBySelectedItemFlag(position, convertView,
					parent, false);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The visible position is mapped to a data row before toggling. getView is then called
			// with the clicked view after the flag has changed, and the listener gets the visible
			// position.
			onSelectedRow(_dataItem.visibleRowToDataRow(position));
			getView(position, view, parent);
			if (_onItemSelectedListener != null)
				_onItemSelectedListener.onItemClick(parent, view, position, id);

		}

	}
}
