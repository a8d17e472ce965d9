/*
 * Lets a spinner show the rows of a ComboBox's data item. getCount and getItem read the rows from
 * comboBox.getDataItem(). Each row view comes from the ComboBox itself: from its adapter in grid
 * mode, from getItemView otherwise. An optional IGetTitleView supplies the collapsed (selected)
 * view in place of the ComboBox. In non-grid mode, views built here are sized to half the display
 * width minus 50 pixels.
 */
package com.velbetra.agent.forms.AuditWorksite;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.forms.R;

public class NavigationComboDataAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * A null ComboBox, or one without a data item, makes the adapter empty: getCount returns 0 and
     * getItem returns null.
     */
    private ComboBox comboBox = null;
    private IGetTitleView titleView = null; // титл вью для всей комбобоксы
    private Context context;

    public NavigationComboDataAdapter(Context context, ComboBox comboBox){
        this.comboBox = comboBox;
        this.context = context;
    }

    public void setData(ComboBox comboBox){
        this.comboBox = comboBox;
    }

    public void setTitleView(IGetTitleView titleView){
        this.titleView = titleView;
    }


    @Override
    public int getCount() {
        return (comboBox != null && comboBox.getDataItem() != null) ? comboBox.getDataItem().getRowsCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (comboBox != null && comboBox.getDataItem() != null) ? comboBox.getDataItem().getDataRow(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not tied to the row data.
        return position;
    }

    /**
     * A title view, when set, takes priority. Otherwise the view comes from the ComboBox in its
     * current mode, with the width rule applied only in non-grid mode.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (titleView != null){
            view = titleView.getTitleView(position, convertView, parent);
        }
        else {
            if (comboBox.isGridMode())
                view = comboBox.getAdapter()
                        .getView(position, convertView, null);
            else {
                view = comboBox.getItemView(convertView, position, true);
            }
            if(!comboBox.isGridMode()){
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int value = display.getWidth();
                // For example, a 1080-pixel-wide display gives 1080 / 2 - 50 = 490 pixels.
                int width = (value / 2 - 50);
                view.setLayoutParams(new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT));
            }
        }
        return view;
    }

    /**
     * With a title view set, a missing recycled view is first inflated from
     * drop_down_navigation_item, so the ComboBox receives a view of that layout; this branch
     * applies no width override. Without a title view, rows get the same width rule as getView.
     * Both branches paint the row white.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (titleView != null){
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.drop_down_navigation_item, null);
            }

            View view = null;
            if (comboBox.isGridMode())
                view = comboBox.getAdapter().getView(position, convertView, null);
            else {
                view = comboBox.getItemView(convertView, position);
            }

            view.setBackgroundColor(Color.WHITE);
            convertView = view;

        }
        else{
            View view = null;
            if (comboBox.isGridMode())
                view = comboBox.getAdapter().getView(position, convertView, null);
            else {
                view = comboBox.getItemView(convertView, position);
            }
            if(!comboBox.isGridMode()){
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int value = display.getWidth();
                int width = (value / 2 - 50);
                view.setLayoutParams(new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            view.setBackgroundColor(Color.WHITE);
            convertView = view;
        }

        return convertView;
    }

    /**
     * Callback that builds the collapsed spinner view for a position; setting it switches getView
     * to this path.
     */
    public static interface IGetTitleView{
        public View getTitleView(int position, View convertView, ViewGroup parent);
    }
}
