/*
 * Lays out one combo row as a TableLayout holding a single TableRow, to which cells and separators
 * are appended in the order they are added. Cells are also kept in two parallel lists, so
 * getChildView can find a cell by its column name. A height given to setHeight makes later
 * separators fixed-height and lets recreateViewsParams rewrite cell layout params; before that,
 * both follow the parent.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class ComboItemView extends TableLayout {

    Context context;
    /**
     * Parallel to mappingNames: index i in each list belongs to the same cell.
     */
    ArrayList<View> childViews;
    ArrayList<String> mappingNames;
    private TableRow tableRow;
    /**
     * Stays -1 until setHeight is called; it sets the separator height and decides whether
     * recreateViewsParams does anything.
     */
    private int _height = -1;

    public ComboItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableRow = new TableRow(context);
        tableRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        addView(tableRow);

        this.context = context;
        childViews = new ArrayList<View>();
        mappingNames = new ArrayList<String>();
    }

    public ComboItemView(Context context) {
        this(context, null);
    }

    public View getRowView() {
        return tableRow;
    }

    /**
     * A cell with an empty name is dropped entirely, so it is neither shown nor found by
     * getChildView.
     */
    public void addChildView(String mappingName, View view) {
        if(!CmnUtil.IsNullOrEmpty(mappingName)) {
            childViews.add(view);
            mappingNames.add(mappingName);
            tableRow.addView(view);
        }
    }

    public View getChildView(String mappingName) {
        View view = null;
        if(!CmnUtil.IsNullOrEmpty(mappingName)) {
            // With duplicate names the first cell added wins.
            int index = mappingNames.indexOf(mappingName);
            if(index >= 0)
                view = childViews.get(index);
        }
        return view;
    }

    public void addSeparator()
    {
        View view = new View(context);
        if(_height < 0) {
            // for dropdown view
            view.setLayoutParams(new
                    TableRow.LayoutParams(CmnUtil.convertDPtoPX(1, getResources()), LayoutParams.MATCH_PARENT));
        }
        else {
            // for current view (selected item view)
            view.setLayoutParams(new
                    TableRow.LayoutParams(CmnUtil.convertDPtoPX(1, getResources()), CmnUtil.convertDPtoPX(_height, getResources())));
        }
        view.setBackgroundColor(Color.argb(255, 120, 120, 120));
        tableRow.addView(view);
    }

    public void setHeight(int mHeight) {
        _height = mHeight;
    }

    /**
     * Keeps each child's width and weight but replaces its height: text cells fill the row with
     * 1dp margins, separators take the stored height, and image cells are left untouched.
     */
    public void recreateViewsParams() {
        if(_height < 0) return;
        int dip1 = CmnUtil.convertDPtoPX(1, getResources());
        TableRow.LayoutParams parsView, pars;
        for(int i=0; i<tableRow.getChildCount(); i++) {
            View view = tableRow.getChildAt(i);
            if(view instanceof ImageView) continue;
            parsView = (TableRow.LayoutParams)view.getLayoutParams();
            if(view instanceof TextView) {
                pars = new TableRow.LayoutParams(parsView.width, LayoutParams.FILL_PARENT);
                pars.setMargins(dip1, dip1, dip1, dip1);
            }
            else
                pars =  new TableRow.LayoutParams(parsView.width, _height);
            pars.weight = parsView.weight;
            view.setLayoutParams(pars);
        }
    }
}
