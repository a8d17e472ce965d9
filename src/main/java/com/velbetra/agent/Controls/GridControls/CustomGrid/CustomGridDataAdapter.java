/*
 * Adapts a CustomGrid's visible rows into list item views. Each row view holds one child per
 * layout id, and each child can hold a second, selected-row layout. initRowLayout inflates each
 * layout once to find which columns have a data or header view, and records each view's default
 * text color, typeface and background. getView picks the child to show from per-row state that the
 * row views report back through onDisplayedChildChanged. The layout-setting methods must be called
 * before initRowLayout, and initRowLayout before rows are filled, or the column mappings stay
 * empty.
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

import Common.CmnUtil;
import Common.MapEntry;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboItemView;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.forms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class CustomGridDataAdapter extends BaseAdapter {

    /**
     * Prefixes for the view ids looked up by reflection. A column named Price maps to
     * R.id.fldPrice for its data view and R.id.hdrPrice for its header view.
     */
    protected final String STR_DATAFIELD_ID_PREFIX = "fld";
    protected final String STR_HEADER_ID_PREFIX="hdr";
    private boolean _isComboMode=false;
    /**
     * Minimum row height in dp. The default of -1 means unset, because createRowView applies it
     * only when it is positive.
     */
    private int _minRowHeight = -1;

    /**
     * Maps a data row index to the child index that row last displayed. Rows with no entry fall
     * back to the last child index in getView.
     */
    private Hashtable<Integer, Integer> _dictRowState = new Hashtable<Integer, Integer>();
    /**
     * Child view heights keyed by data row index, filled by addChildViewHeight and cleared
     * together with the row state.
     */
    protected Hashtable<Integer, Integer> _dictRowHeight = new Hashtable<Integer, Integer>();
    /**
     * Holds one inner list per layout id, in the same order as _layoutIdList. Each entry pairs a
     * column with the id of the view found for it in that layout.
     */
    protected ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> _mappedViewIdList = new ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>>();
    private ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> _selectedMappedViewIdList = new ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>>();
    private ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> _mappedHeaderIdList = new ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>>();
    private ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> _selectedMappedHeaderIdList = new ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>>();
    protected Hashtable<String,Integer> htCachedColors=new Hashtable<String,Integer>();

    /**
     * Default styling keyed by view id, captured from the probe inflation in initRowLayout. The
     * selected variants hold the same data for the selected-row layouts.
     */
    private Hashtable<Integer, Integer> _htDefaultColors = new Hashtable<Integer, Integer>();
    private Hashtable<Integer, Integer> _htDefaultBackgroundColors = new Hashtable<Integer, Integer>();
    private Hashtable<Integer, Integer> _htSelectedDefaultColors = new Hashtable<Integer, Integer>();
    private Hashtable<Integer, Integer> _htSelectedDefaultBackgroundColors = new Hashtable<Integer, Integer>();

    private HashMap<Integer, Typeface> _htDefaultTextStyle = new HashMap<Integer, Typeface>();
    private HashMap<Integer, Typeface> _htSelectedDefaultTextStyle = new HashMap<Integer, Typeface>();

    protected CustomGrid _grid;

    private Context _activityContext;

    private final LayoutInflater _inflater;

    private ArrayList<Integer> _layoutIdList;
    private ArrayList<Integer> _selectedLayoutIdList;

    /**
     * Takes its context and inflater from the grid, so the grid must already have a context when
     * the adapter is built.
     */
    public CustomGridDataAdapter(CustomGrid grid)
    {
        this._grid = grid;
        this._activityContext = _grid.getContext();
        this._inflater = (LayoutInflater) this._activityContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this._layoutIdList = new ArrayList<Integer>();
        this._selectedLayoutIdList = new ArrayList<Integer>();
    }

    protected DataRow getDataRow(Integer rowIndex)
    {
        // A null index means the data item's current row.
        return _grid._dataItem.getDataRow(rowIndex==null ? _grid._dataItem.getCurrentIndex() : rowIndex);
    }

    public boolean isComboBoxMode()
    {
        return _isComboMode;
    }


    public void setIsComboBoxMode(boolean value)
    {
        _isComboMode=value;
    }

    @Override
    public int getCount()
    {
        return _grid.getVisibleRowsCount();
    }

    @Override
    public Object getItem(int visiblePosition) {
        // Converts the visible position to a data row index first, so hidden rows are skipped.
        return this._grid.getDataItem().getDataRow(this._grid.getDataItem().visibleRowToDataRow(visiblePosition));
    }

    @Override
    public long getItemId(int visiblePosition) {
        // The id is the visible position itself, so it changes whenever the set of visible rows
        // changes.
        return visiblePosition;
    }

    @Override
    public View getView(int visiblePosition, View convert, ViewGroup parent)
    {
        int dataPosition=this._grid.getDataItem().visibleRowToDataRow(visiblePosition);
        Integer childIndex=_dictRowState.get(dataPosition);

        // With no stored state the last child is shown. For three layouts this is child 2, which
        // holds layout 0 because createRowView inserts each layout at the front. An empty layout
        // list gives -1.
        if(childIndex==null)
            childIndex=getLayoutIdList(dataPosition).size()-1;

        CustomGridItemView convertView = null;
        if( convert == null)
            convertView = createRowView();
        else
            convertView =(CustomGridItemView) convert;

        convertView.setPosition(dataPosition);
        // Clearing the animations lets a recycled row jump to its child without playing a
        // transition.
        convertView.setInAnimation(null);
        convertView.setOutAnimation(null);
        convertView.setDisplayedChild(childIndex);
        // Reuses a recycled row view, so its position and size are reset here before the new data
        // is filled in.
        convertView.resizeView(childIndex);

            if (_grid.getRowSideSpotArea()>=0) {
                convertView.setSideSpotArea(_grid.getRowSideSpotArea());
            }

        convertView.fillData(this._grid._dataItem.getDataRow(dataPosition), childIndex.intValue());

        return convertView;
    }

    /**
     * Works like getView, except that the caller decides whether the row is drawn with the
     * selected layouts and mappings rather than the grid's selected row index.
     */
    public View getViewBySelectedItemFlag(int visiblePosition, View convert, ViewGroup parent, boolean isSelectedItem)
    {
        int dataPosition=this._grid.getDataItem().visibleRowToDataRow(visiblePosition);
        Integer childIndex=_dictRowState.get(dataPosition);

        // The flag is only re-evaluated when the row has no stored state. In that case it stays
        // true only if selected layouts exist. A row with stored state keeps the flag exactly as
        // the caller passed it.
        if(childIndex==null) {

            if (isSelectedItem&&_selectedLayoutIdList.size() > 0) {
                childIndex = _selectedLayoutIdList.size() - 1;
                isSelectedItem=true;
            } else {
                isSelectedItem=false;
                childIndex = _layoutIdList.size() - 1;
            }
         }

        CustomGridItemView convertView = null;
        if( convert == null)
            convertView = createRowView();
        else
            convertView =(CustomGridItemView) convert;

        convertView.setPosition(dataPosition);
        convertView.setInAnimation(null);
        convertView.setOutAnimation(null);
        convertView.setDisplayedChild(childIndex);
        convertView.resizeView(childIndex);

        if (_grid.getRowSideSpotArea()>=0) {
            convertView.setSideSpotArea(_grid.getRowSideSpotArea());
        }

        // Chooses the mappings that match the flag, so the selected layouts' view ids are used
        // only for selected rows.
        ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> mappedViewIdList = null;

        if (isSelectedItem)
            mappedViewIdList = _selectedMappedViewIdList;
        else
            mappedViewIdList = _mappedViewIdList;
        
        convertView.fillDataBySelectedItemFlag(this._grid._dataItem.getDataRow(dataPosition), childIndex, mappedViewIdList,isSelectedItem);



        return convertView;

    }

    protected ArrayList<Integer> getLayoutIdList(int rowIndex)
    {
        return isSelectedLayout(rowIndex) ? _selectedLayoutIdList : _layoutIdList;
    }

    protected ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> getMappedLayoutIdList(int rowIndex)
    {
        return isSelectedLayout(rowIndex) ? _selectedMappedViewIdList : _mappedViewIdList;
    }

    protected ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> getMappedHeaderIdList(int rowIndex)
    {
        return isSelectedLayout(rowIndex) ? _selectedMappedHeaderIdList : _mappedHeaderIdList;
    }

    protected Hashtable<Integer, Integer> getDefaultColors(int rowIndex)
    {
        return isSelectedLayout(rowIndex) ? _htSelectedDefaultColors : _htDefaultColors;
    }

    protected Hashtable<Integer, Integer> getDefaultBackgroundColors(int rowIndex)
    {
        return isSelectedLayout(rowIndex) ? _htSelectedDefaultBackgroundColors : _htDefaultBackgroundColors;
    }

    protected HashMap<Integer,Typeface> getDefaultTextStyle(int rowIndex)
    {
        return isSelectedLayout(rowIndex) ? _htSelectedDefaultTextStyle : _htDefaultTextStyle;
    }

    /**
     * A row uses the selected layout set only when selected layouts were configured and the row is
     * the grid's selected row. Without selected layouts, even the selected row uses the normal
     * set.
     */
    protected boolean isSelectedLayout(int rowIndex)
    {
        return _selectedLayoutIdList.size() > 0 && isSelectedRow(rowIndex);
    }

    protected boolean isSelectedRow(int rowIndex)
    {
        return _grid.getSelectedRowIndex() == rowIndex;
    }

    /**
     * Keeps the caller's list itself, not a copy. It empties the old mappings, so initRowLayout
     * has to run afterwards to rebuild them.
     */
    protected void setRowLayout(ArrayList<Integer> layoutIdList, int minRowHeight) {
        _layoutIdList = layoutIdList;
        _minRowHeight = minRowHeight;
        clearRowLayout(_mappedViewIdList);
    }

    protected void setSelectedRowLayout(ArrayList<Integer> layoutIdList)
    {
        _selectedLayoutIdList = layoutIdList;
        clearRowLayout(_selectedMappedViewIdList);
    }

    /**
     * Rebuilds the normal and the selected mappings in two independent passes that use the same
     * rules.
     */
    protected void initRowLayout() {
        initRowLayout(_layoutIdList, _mappedViewIdList, _mappedHeaderIdList, _htDefaultColors, _htDefaultBackgroundColors, _htDefaultTextStyle);
        initRowLayout(_selectedLayoutIdList, _selectedMappedViewIdList, _selectedMappedHeaderIdList, _htSelectedDefaultColors, _htSelectedDefaultBackgroundColors, _htSelectedDefaultTextStyle);
    }

    private void initRowLayout(ArrayList<Integer> layoutIdList, ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> mappedViewIdList, ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> mappedHeaderIdList,
                               Hashtable<Integer, Integer> htDefaultColors, Hashtable<Integer, Integer> htDefaultBackgroundColors, HashMap<Integer, Typeface> htDefaultTextStyle) {
        // Empties each inner list and then drops them all, so the outer list ends up rebuilt with
        // exactly one entry per layout id.
        clearRowLayout(mappedViewIdList);
        mappedViewIdList.clear();
        mappedHeaderIdList.clear();
        // With no layouts the mappings stay empty, and filled rows then get no column views.
        if(layoutIdList==null||layoutIdList.size()==0)
            return;
        // These inflated views only serve to probe which ids each layout contains. They are never
        // shown.
        ArrayList<View> arrLayouts = new ArrayList<View>();
        for (int id : layoutIdList) {
            arrLayouts.add(this._inflater.inflate(id, null));
            mappedViewIdList.add(new ArrayList());
            mappedHeaderIdList.add(new ArrayList());
        }
        // Columns whose ColumnInfo is null get no mapping at all.
        for (int i = 0; i < this._grid._dataItem.getColumnCount(); i++) {
            ColumnInfo colInfo = this._grid._dataItem.getColumnInfo(i);
            if (colInfo != null) {
                mappedDataField(mappedViewIdList, getIdForDataField(colInfo.Name), htDefaultColors, htDefaultBackgroundColors, htDefaultTextStyle, colInfo, arrLayouts);
                mappedDataField(mappedHeaderIdList, getIdForHeaderField(colInfo.Name), htDefaultColors, htDefaultBackgroundColors, htDefaultTextStyle, colInfo, arrLayouts);
            }
        }
    }

    /**
     * A null id means the column has no view with that prefix. Layouts are searched in order and
     * only the first one containing the id gets the entry and defaults. For example, if fldName is
     * in layouts 1 and 2, only inner list 1 records it.
     */
    private void mappedDataField(ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> mappedIdList, Integer id, Hashtable<Integer, Integer> htDefaultColors,
                             Hashtable<Integer, Integer> htDefaultBackgroundColors, HashMap<Integer, Typeface> htDefaultTextStyle, ColumnInfo colInfo, ArrayList<View> arrLayouts) {
        if (id == null)
            return;

        for (int j = 0; j < arrLayouts.size(); j++) {
            View v = arrLayouts.get(j).findViewById(id);
            if (v != null) {
                mappedIdList.get(j).add(new MapEntry(colInfo, id));
                if( v instanceof TextView)
                {
                    // Stores the ColorStateList's default color, which is the text color the view
                    // shows in its default state.
                    htDefaultColors.put(id, ((TextView) v).getTextColors().getDefaultColor());
                    htDefaultTextStyle.put(id,((TextView)v).getTypeface()!=null?((TextView)v).getTypeface():null);
                }
                int colorBG=CmnUtil.getBackgroundColor(v);

                htDefaultBackgroundColors.put(id, colorBG);
                break;
            }
        }
    }

    private Integer getIdForDataField(String dataFieldName) {
        return getIdForField(dataFieldName,STR_DATAFIELD_ID_PREFIX);
    }

    private Integer getIdForHeaderField(String dataFieldName) {
        return getIdForField(dataFieldName,STR_HEADER_ID_PREFIX);
    }

    // Looks up the view id R.id.<prefix><field name> by reflection; null if there is none.
    private Integer getIdForField(String dataFieldName, String prefix )
    {
        Integer id = null;
        try {
            id = R.id.class.getField(prefix + dataFieldName).getInt(null);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
        return id;
    }

    /**
     * Empties each per-layout list while keeping the outer list's size unchanged.
     */
    private void clearRowLayout(ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> mappedViewIdList) {
        for( ArrayList<MapEntry<ColumnInfo, Integer>> hashtable : mappedViewIdList)
            hashtable.clear();
    }

    /**
     * Builds a fresh row view with one FrameLayout child per entry in _layoutIdList, which is why
     * every recycled row has the same child count.
     */
    private CustomGridItemView createRowView() {
        CustomGridItemView rowView = new CustomGridItemView(this._grid.getContext());
        rowView.setMeasureAllChildren(false);
        rowView.setAdapter(this);
        for (int i = 0; i < this._layoutIdList.size(); i++) {
            int id = this._layoutIdList.get(i).intValue();
            View view = this._inflater.inflate(id, null);
            FrameLayout mainView = new FrameLayout(this._grid.getContext());
            if (_minRowHeight>0)
                view.setMinimumHeight(CmnUtil.convertDPtoPX(_minRowHeight,_activityContext.getResources()));
            mainView.addView(view);

                // The selected layout at the same index is stacked into the same FrameLayout. This
                // needs the selected list to have at least as many entries as _layoutIdList.
                if ( this._selectedLayoutIdList.size()>0) {
                view = this._inflater.inflate(this._selectedLayoutIdList.get(i).intValue(), null);
                if (_minRowHeight>0)
                    view.setMinimumHeight(CmnUtil.convertDPtoPX(_minRowHeight,_activityContext.getResources()));
                mainView.addView(view);
            }

            // Inserting at index 0 reverses the order, so the last layout id becomes child 0.
            rowView.addView(mainView, 0);
        }

        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Builds the drop-down row through getView, then replaces its background with the
        // drop-down drawable.
        View view = this.getView(position, convertView, parent);
        if ((view instanceof ComboItemView))
            ((ComboItemView) view).getRowView().setBackgroundResource(R.drawable.combobox_rectangle_dropdownlist);
       else if ((view instanceof CustomGridItemView))
                 view.setBackgroundResource(R.drawable.combobox_rectangle_dropdownlist);

        return view;
    }

    /**
     * When the grid allows only one row to change its view, all earlier states are dropped first,
     * so only this row keeps its displayed child.
     */
    protected void onDisplayedChildChanged(int dataRowIndex, int displayedChild) {
        if (_grid != null && _grid.isSingleRowChangeView())
            _dictRowState.clear();
        _dictRowState.put(dataRowIndex, displayedChild);
    }

    protected void addChildViewHeight(int dataRowIndex, int height) {
        _dictRowHeight.put(dataRowIndex, height);
    }

    /**
     * Used in single-row mode. Any visible row without stored state, which after
     * onDisplayedChildChanged is every row but the last one changed, goes back to its main view.
     */
    public void closeDisplayedChildView() {
        if (_grid != null && _grid.isSingleRowChangeView()) {
            for (int i = 0; i < this._grid.getChildCount(); i++) {
                final View v = this._grid.getChildAt(i);
                if (v != null && v instanceof CustomGridItemView) {
                    if (!_dictRowState.containsKey(((CustomGridItemView)v).getPosition()))
                        ((CustomGridItemView)v).showMainRowView();
                }
            }
        }
    }

    /**
     * Forgets all displayed-child states and heights, so every row returns to the default child
     * the next time getView runs.
     */
    public void clearDisplayedChildChangedList() {
        if (_dictRowState != null)
            _dictRowState.clear();
        if(_dictRowHeight != null)
            _dictRowHeight.clear();
    }
}
