/*
 * Shows the rows of a DataItem as a spinner, either drawing each row itself as a ComboItemView
 * with one cell per visible column, or, after setCustomLayout, handing rows to a read-only
 * CustomGrid adapter. The selected row is the DataItem's current row. The internal item-selected
 * listener calls setSelectedIndex, which moves the DataItem with gotoRow and then sets the spinner
 * selection. Only after that does it call the listener stored by setOnItemSelectedListener. Column
 * layout comes from visibleColumns, sorted by ViewOrder and rebuilt when setDataItem supplies new
 * data, while cell text, colours, typefaces and images are resolved per row through ColorsCreator
 * and FormResourceProvider.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;
import Common.FileTypeImageParser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGridDataAdapter;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.FormEngine.FormResourceProvider;
import com.velbetra.agent.forms.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ComboBox extends CustomSpinner {

    /**
     * Callback that setSelection runs only in grid mode, after the grid row has been selected.
     */
    public interface IOnAfterSelectedItem {
        public void onAfterSelected();
    }

    /**
     * Adapter for the default mode. It caches the DataItem when setData is called, so setData must
     * be called again after the combo's DataItem changes, as setDataItem does.
     */
    public class ComboDataAdapter extends BaseAdapter implements SpinnerAdapter {
        private DataItem dataItem;
        private ComboBox comboBox = null;

        public void setData(ComboBox comboBox) {
            this.comboBox = comboBox;
            dataItem = comboBox.getDataItem();
        }

        @Override
        public int getCount() {
            return dataItem == null ? 0 : dataItem.getRowsCount();
        }

        @Override
        public Object getItem(int position) {
            return dataItem == null ? null : dataItem.getDataRow(position);
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed view and the dropdown rows both come from the combo's own row builder,
            // which reuses convertView when it is a ComboItemView.
            return comboBox.getItemView(convertView, position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = getView(position, convertView, parent);
            // Only dropdown rows get the dropdown rectangle background on their inner TableRow;
            // the closed view keeps the plain row colour.
            if (view instanceof ComboItemView)
                ((ComboItemView)view).getRowView().setBackgroundResource(R.drawable.combobox_rectangle_dropdownlist);
            return view;
        }
    }

    FormResourceProvider formResourceProvider;
    /**
     * Either a ComboDataAdapter or, in grid mode, the grid's adapter; getRowsCount reads from
     * whichever one is current.
     */
    private BaseAdapter dataAdapter;
    private boolean _isGridMode = false;
    private CustomGrid _grid;

    public AdapterView.OnItemSelectedListener onComboItemSelectedListener = null;
    public IOnAfterSelectedItem onAfterComboItemSelectedListener = null;

    private Context context;

    private DataItem dataItem;
    /**
     * Non-hidden columns in ViewOrder order; each drawn row gets one cell per entry, in this
     * order.
     */
    private ArrayList<ColumnInfo> visibleColumns;

    /**
     * Pixel spacing: dip5 holds 3dp and dip10 holds 7dp and are used as horizontal and vertical
     * cell padding, while dip1 is the cell margin.
     */
    int dip5, dip10, dip1;


    /**
     * Moves the DataItem cursor before notifying, so the external listener can already read the
     * new row through getDataItem or getSelectedKey.
     */
    public void onSelectedItem(AdapterView<?> parent, View view, int pos, long id) {
        setSelectedIndex(pos);
        if(onComboItemSelectedListener != null)
            onComboItemSelectedListener.onItemSelected(parent, view, pos, id);
    }

    public ComboBox(Context context) {
        this(context, null, null);
    }

    public ComboBox(Context context, AttributeSet attrs){
        this(context, attrs, null);
    }

    public ComboBox(Context context, DataItem dataItem) {
        this(context, null, dataItem);
    }

    public ComboBox(Context context, AttributeSet attrs, DataItem dataItem) {
        super(context, attrs);

        // In the layout editor nothing else is set up, so data, adapter and listeners stay unset.
        if(isInEditMode()) return;

        this.context = context;
        this.dataItem = dataItem;
        visibleColumns = new ArrayList<ColumnInfo>();

        dip5 = CmnUtil.convertDPtoPX(3, getResources());
        dip10 = CmnUtil.convertDPtoPX(7, getResources());
        dip1 = CmnUtil.convertDPtoPX(1, getResources());

        // Sorts ascending by ViewOrder. Equal orders compare as 0, and because Collections.sort is
        // stable, such columns keep their column index order.
        columnViewOrderComparator = new Comparator<ColumnInfo>() {
            @Override
            public int compare(ColumnInfo obj1, ColumnInfo obj2) {
                return obj1.ViewOrder < obj2.ViewOrder ? -1 : (obj1.ViewOrder > obj2.ViewOrder ? 1 : 0);
            }
        };

        // Must run after the comparator is created, because fillVisibleColumns sorts with it.
        fillVisibleColumns();


        // set data adapter for combo box
        dataAdapter = new ComboDataAdapter();
        ((ComboDataAdapter)dataAdapter).setData(this);
        setAdapter(dataAdapter);
        _isGridMode = false;
        // set selected first row
        if(dataAdapter.getCount() > 0)
            this.setSelection(0);

        // Maps file-type names to resource names for getDrawableForFileType.
        fileTypeParser = new FileTypeImageParser(context.getResources().getXml(R.xml.file_type_resources));

        // Runs after the first layout. In the default mode it records the measured height of the
        // view shown in the closed spinner, so that later separators and recreateViewsParams use
        // that fixed height instead of matching the parent.
        super.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so the height is captured only on the first
                // layout pass.
                ComboBox.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if(!_isGridMode) {
                    final ComboItemView comboItemView = (ComboItemView)ComboBox.this.getChildAt(0);
                    if(comboItemView != null && comboItemView.getChildCount() != 0) {
                        final int mHeight = comboItemView.getHeight();
                        comboItemView.setHeight(mHeight);
                    }
                }
            }
        });

        // Installed on the superclass directly because this class's own setOnItemSelectedListener
        // only stores the caller's listener.
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ComboBox.this.onSelectedItem(parent, view, pos, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    public boolean isGridMode() {
        return _isGridMode;
    }

    public void setCustomLayout(int layoutId) {
        setCustomLayout(layoutId, 0);
    }

    /**
     * Switches to grid mode with no way back. Rows are then built by a read-only CustomGrid over
     * the current DataItem, and the default adapter is no longer used. The resource provider is
     * handed over here, so setFormResourceProvider must be called before this method for the grid
     * to receive it.
     */
    public void setCustomLayout(int layoutId, int selectedLayoutId) {

        _grid = new CustomGrid(context, dataItem);
        _grid.setReadOnly(true);
        _isGridMode = true;

        dataAdapter = (BaseAdapter)_grid.getAdapter();
        ((CustomGridDataAdapter)_grid.getAdapter()).setIsComboBoxMode(true);

        setAdapter(dataAdapter);

        _grid.setRowLayout(layoutId, 30);
        if (selectedLayoutId > 0)
            _grid.setSelectedRowLayout(selectedLayoutId);
        _grid.setFormResourceProvider(this.formResourceProvider);
    }

    /**
     * In grid mode the grid takes the new data as it is. In the default mode, columns are
     * recomputed, the adapter rebinds, and the first row is selected when one exists.
     */
    public void setDataItem(DataItem dataItem) {
        this.dataItem = dataItem;
        if(_isGridMode)
            _grid.setDataItem(this.dataItem);
        else {
            fillVisibleColumns();
            ((ComboDataAdapter)dataAdapter).setData(this);
            dataAdapter.notifyDataSetChanged();

            if(dataAdapter.getCount() > 0)
                setSelection(0);
        }
    }

    /**
     * Leaves the list empty when there is no DataItem or it has no rows, so columns are known only
     * once the data has rows; setDataItem calls this again.
     */
    private void fillVisibleColumns() {
        this.visibleColumns.clear();
        if(this.dataItem == null || this.dataItem.getRowsCount() == 0) return;

        for(int i=0; i<dataItem.getColumnCount(); i++) {
            ColumnInfo colInfo = dataItem.getColumnInfo(i);
            if(colInfo != null)
                if(!colInfo.IsHidden)
                    visibleColumns.add(colInfo);
        }

        Collections.sort(visibleColumns, columnViewOrderComparator);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // Stores the listener instead of registering it; onSelectedItem calls it after the
        // DataItem has moved.
        onComboItemSelectedListener = listener;
    }

    public void setOnAfterItemSelectedListener(IOnAfterSelectedItem listener) {
        onAfterComboItemSelectedListener = listener;
    }

    /**
     * A key that is not found clears the selection with -1; a found key selects the DataItem's new
     * current index.
     */
    public void setSelectedKey(DataKey key) {
        if(this.dataItem.gotoRow(key))
            setSelection(dataItem.getCurrentIndex());
        else
            setSelection(-1);
    }

    /**
     * gotoRow both checks the index and moves the cursor; an index it rejects clears the
     * selection.
     */
    public void setSelectedIndex(int index) {
        if(this.dataItem.gotoRow(index))
            setSelection(index);
        else
            setSelection(-1);
    }

    /**
     * In grid mode, the grid row and the after-selection callback are updated before the spinner
     * itself. In the default mode only the spinner changes, and the DataItem cursor is not moved
     * here.
     */
    @Override
    public void setSelection(int index) {
        if(_isGridMode) {
            _grid.setSelectedRow(index);
            if(onAfterComboItemSelectedListener != null)
                onAfterComboItemSelectedListener.onAfterSelected();
        }
        super.setSelection(index);
    }


    /**
     * Without a DataItem an empty key is returned. With no selection, the key holds each key
     * column's field name mapped to null, so callers still get the key's fields.
     */
    public DataKey getSelectedKey() {
        DataKey key = new DataKey();
        if(this.dataItem != null) {
            if(this.getSelectedIndex() >= 0) {
                key = this.dataItem.getKey();
            }
            else {
                for(int i=0; i<this.dataItem.getColumnCount(); i++) {
                    ColumnInfo colInfo = this.dataItem.getColumnInfo(i);
                    if(colInfo != null) {
                        if(colInfo.IsKeyColumn)
                            key.set(this.dataItem.getFieldName(i), null);
                    }
                }
            }
        }
        return key;
    }

    /**
     * Like getSelectedKey but covers every field: the whole current row as a key, or every field
     * name mapped to null when nothing is selected.
     */
    public DataKey getSelectedRow() {
        DataKey key;
        if(this.getSelectedIndex() >= 0) {
            key = this.dataItem.getRowAsKey();
        }
        else {
            key = new DataKey();
            for(int i=0; this.dataItem != null && i<this.dataItem.getColumnCount(); i++)
                key.set(this.dataItem.getFieldName(i), null);
        }
        return key;
    }

    /**
     * The selection is read from the DataItem's current index, not from the spinner; -1 means
     * there are no rows.
     */
    public int getSelectedIndex() {
        if(dataItem == null || dataItem.getRowsCount() == 0) return -1;
        return dataItem.getCurrentIndex();
    }

    public DataItem getDataItem() {
        return this.dataItem;
    }

    public int getRowsCount() {
        return dataAdapter.getCount();
    }

    public void setFormResourceProvider(FormResourceProvider provider) {
        formResourceProvider = provider;
    }

    // data control section
    int totalPercentWidth;
    /**
     * Filled by createView during a single getView call with text cells that have neither Width
     * nor WidthPercent; getView resets it and totalPercentWidth before each new row.
     */
    ArrayList<View> unsizedColumns;
    Comparator<ColumnInfo> columnViewOrderComparator;
    FileTypeImageParser fileTypeParser;

    public ComboItemView getItemView(View view, int index) {
        return getItemView(view, index, false);
    }

    /**
     * Returns an empty ComboItemView for missing data or a negative index. Otherwise it refreshes
     * a reused ComboItemView in place or builds a new one.
     */
    public ComboItemView getItemView(View view, int index, boolean isSelectedView) {
        if(dataItem == null || index < 0 || index > dataItem.getRowsCount())
            return new ComboItemView(context);

        if(view != null && view instanceof ComboItemView) {
            // row exists then analyze new value and redraw views with new values
            return fillView((ComboItemView)view, index, isSelectedView);
        }
        else {
            // row not exists then create new row with values
            return getView(index, isSelectedView);
        }
    }

    /**
     * Builds a fresh row with one cell per visible column and a separator between cells, unless
     * the column's Action contains NoSep. It then shares any unused percent among the unsized
     * cells.
     */
    private ComboItemView getView(int index, boolean isSelectedView) {
        DataRow row = dataItem.getDataRow(index);
        if(row == null) return null;

        ComboItemView itemView = new ComboItemView(context);
        itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        itemView.setBackgroundColor(ColorsCreator.getRowBackColor(row));
        // Reset here because createView adds each cell's WidthPercent to it.
        totalPercentWidth = 0;

        this.unsizedColumns = new ArrayList<View>();

        int i;
        for(i=0; i<visibleColumns.size(); i++) {
            ColumnInfo column = visibleColumns.get(i);
            itemView.addChildView(column.Name,
                    createView(row.getByName(column.Name), column, row, isSelectedView));
            // No separator follows the last cell.
            if(i < visibleColumns.size()-1) {
                if(column.Action == null || !column.Action.contains("NoSep"))
                    itemView.addSeparator();
            }
        }

        // share the remaining percent width between columns without explicit size
        if(unsizedColumns.size() > 0 && totalPercentWidth < 100) {
            // Example: three unsized cells and no percents give delta 100 and colWidth 33, so the
            // weights are 0.33, 0.33 and 0.34, with the last cell taking the rounding remainder.
            // One 40 percent cell and two unsized cells give delta 60, and each unsized cell gets
            // 0.30. If the percents reach 100, unsized cells keep weight 1.
            int delta = 100 - totalPercentWidth;
            int colWidth = delta / unsizedColumns.size();
            int curDelta = 0;

            for(i=0; i<unsizedColumns.size(); i++) {
                TableRow.LayoutParams pars;
                pars = (TableRow.LayoutParams)unsizedColumns.get(i).getLayoutParams();
                pars.width = 0;
                if(i < unsizedColumns.size()-1) {
                    pars.weight = (float)colWidth/100;
                    curDelta = curDelta + colWidth;
                }
                else
                    pars.weight = (float)(delta-curDelta)/100;
            }
        }

        // Applies the recorded height, if one is set, to the new cells and separators.
        itemView.recreateViewsParams();
        return itemView;
    }

    public Drawable getDrawableForFileType(Object value) {
        if(formResourceProvider == null || CmnUtil.IsNullOrEmpty(value))
            return null;

        return formResourceProvider.getDrawable(fileTypeParser.getResourceFromXml(value.toString()));
    }

    /**
     * A value starting with $f_ is a file-type name: the three-character prefix is cut off and the
     * rest is looked up through fileTypeParser, so $f_xyz looks up xyz. Any other value is used as
     * a resource name directly. Returns null without a provider or for an empty value.
     */
    public Drawable getDrawableFromResources(Object value) {
        Drawable drawable = null;
        if(formResourceProvider != null && !CmnUtil.IsNullOrEmpty(value)) {
            String strValue = value.toString();
            if(strValue.startsWith("$f_"))
                drawable = getDrawableForFileType(strValue.substring(3));
            else
                drawable = formResourceProvider.getDrawable(value.toString());
        }
        return drawable;
    }

    private View createView(Object value, ColumnInfo columnInfo, DataRow row, boolean isSelectedView) {
        View view;
        TableRow.LayoutParams pars;

        // Image columns fill the cell and get no width rules, so they never join unsizedColumns or
        // the percent total.
        if(columnInfo.EditorType == ColumnInfo.CTRL_OLEForm) {
            view = new ImageView(context);
            setDrawableInImageView(view, columnInfo, value, isSelectedView);

            pars = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
        }
        else {
            view = new TextView(context);
            pars = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
            // Width priority: a fixed Width in pixels with zero weight, then WidthPercent as a
            // weight fraction (25 gives 0.25), otherwise an unsized cell that starts at weight 1
            // until getView adjusts it.
            if(columnInfo.Width > 0) {
                pars.width = columnInfo.Width;
                pars.weight = 0;
            } else {
                if(columnInfo.WidthPercent > 0) {
                    pars.width = 0;
                    pars.weight = (float) columnInfo.WidthPercent / 100;
                    totalPercentWidth += columnInfo.WidthPercent;
                } else {
                    this.unsizedColumns.add(view);
                    pars.width = 0;
                    pars.weight = 1;
                }
            }

            ((TextView)view).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            setTextView(view, value, row, columnInfo, context, isSelectedView);
        }

        pars.setMargins(dip1, dip1, dip1, dip1);
        view.setLayoutParams(pars);

        view.setPadding(dip5, dip10, dip5, dip10);
        return view;
    }

    private void setTextView(View v, Object value, DataRow row, ColumnInfo columnInfo,
                             Context context) {
        setTextView(v, value, row, columnInfo, context, false);
    }

    private void setTextView(View v, Object value, DataRow row, ColumnInfo columnInfo,
                             Context context, boolean isSelectedView) {

        // Does nothing unless the view is a TextView and the row, column and context are all
        // present.
        if(!(v instanceof TextView && row != null && columnInfo != null && context != null)) return;

        Integer color;
        int rowTextColor = ColorsCreator.getRowTextColor(row);

        // A row text colour of -1 means none is set. In that case the view's current colour is
        // kept, or white on a selected view, and that colour is the fallback passed to
        // getCellTextColor.
        if(rowTextColor == -1) {
            color = ((TextView)v).getCurrentTextColor();
        } else {
            color = rowTextColor;
        }

        if (rowTextColor == -1 && isSelectedView)
            color = Color.WHITE;


        ((TextView)v).setText(CmnUtil.ValueToVisibleString(context, value));
        v.setBackgroundColor(ColorsCreator.getCellBackgroundColor(columnInfo, row) );
        ((TextView)v).setTextColor(ColorsCreator.getCellTextColor(columnInfo, row, color));
        setTextStyle(v, columnInfo, row);
    }

    /**
     * Only OLETYPE_ImageRes columns get an image; any other OLE type ends with a null drawable,
     * which clears the image.
     */
    private void setDrawableInImageView(View view, ColumnInfo columnInfo, Object value, boolean isSelectedView) {
        if(!(view instanceof ImageView && columnInfo != null)) return;
        Drawable drawable = null;

        if (columnInfo.OLEType == ColumnInfo.OLETYPE_ImageRes) {
            // A selected view first tries the value's _selected variant and falls back to the
            // plain resource when that variant is not found.
            if (isSelectedView && !CmnUtil.IsNullOrEmpty(value))
                drawable = getDrawableFromResources(value.toString() + "_selected");

            if (drawable == null)
                drawable = getDrawableFromResources(value);
        }
        ((ImageView) view).setImageDrawable(drawable);
    }

    /**
     * Reuses a recycled row by finding each visible column's cell by name and refreshing its
     * content and colours. Widths and separators stay as built, and columns without a matching
     * cell are skipped.
     */
    private ComboItemView fillView(ComboItemView view, int index, boolean isSelectedView) {
        if(view == null) return null;
        DataRow row = dataItem.getDataRow(index);
        if(row == null) return null;

        view.setBackgroundColor(ColorsCreator.getRowBackColor(row));
        for(ColumnInfo column : visibleColumns) {
            View v = view.getChildView(column.Name);
            if(v == null) continue;

            Object value = row.getByName(column.Name);

            if(v instanceof TextView) {
                setTextView(v, value, row, column, context, isSelectedView);
            }
            else if(v instanceof ImageView) {
                setDrawableInImageView(v, column, value, isSelectedView);
            }
        }

        view.recreateViewsParams();
        return view;
    }

    public void setTextStyle(View view, ColumnInfo columnInfo, DataRow dataRow) {
        // Without a CellTextStyle the typeface is left as it is; otherwise the style code may also
        // be read from the row.
        if(CmnUtil.IsNullOrEmpty(columnInfo.CellTextStyle)) return;

        Object textStyle = getTypefaceFromCellStyle(columnInfo.CellTextStyle, dataRow);

        ((TextView)view).setTypeface(null, getTypeface(textStyle));
    }

    // a style starting with '&' names the row field that holds the style code
    private Object getTypefaceFromCellStyle(String cellStyle, DataRow dataRow) {
        if(cellStyle.charAt(0) == '&')
            return dataRow.getByName(cellStyle.substring(1));
        else
            return cellStyle;
    }

    /**
     * The style code is a bit set where 1 means bold and 2 means italic: 3 gives BOLD_ITALIC, 2
     * gives ITALIC and 4 gives NORMAL. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getTypeface(Object textStyle) {
        int typeface = Typeface.NORMAL;
        if(textStyle != null) {
            Integer styleCode = Integer.parseInt(textStyle.toString());
            if (styleCode != 0) {
                if((styleCode & 1) == 1) //bold
                    if((styleCode & 2) == 2) // bold + italic
                        typeface = Typeface.BOLD_ITALIC;
                    else
                        typeface = Typeface.BOLD;
                else
                if((styleCode & 2) == 2) // italic
                    typeface = Typeface.ITALIC;
                else
                    typeface = Typeface.NORMAL;
            }
        }
        return typeface;
    }

}
