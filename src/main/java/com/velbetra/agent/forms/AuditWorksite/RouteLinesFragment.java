/*
 * Holds the views of route_list_fragment, a lines grid plus two combo boxes with their labels and
 * wrapping layouts, as public fields for the owning code to fill and show or hide. initLayout must
 * be called with an inflater before the fragment's onCreateView, which returns the view built
 * there and null if it was never built.
 */
package com.velbetra.agent.forms.AuditWorksite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.forms.R;

public class RouteLinesFragment extends Fragment{

    private View _fragmentView;

    public CustomGrid _linesGrid;

    public TextView _tbSourceRouteLabel;
    public TextView _tbPersonSourceLabel;

    public ComboBox _cbSourceRouteCombo;
    public ComboBox _cbPersonSourceCombo;

    public View _sourceRouteLayout;
    public View _personSourceLayout;

    public RouteLinesFragment(){
    }

    /**
     * Inflates without a parent; with a null inflater nothing happens and every field stays null.
     * Calling it again replaces all fields with a new view tree.
     */
    public void initLayout(LayoutInflater inflater){
        if (inflater != null) {
            _fragmentView = inflater.inflate(R.layout.route_list_fragment, null);

            _linesGrid = (CustomGrid) _fragmentView.findViewById(R.id.lines_grid);

            _cbSourceRouteCombo = (ComboBox) _fragmentView.findViewById(R.id.source_route_date);
            _tbSourceRouteLabel  = (TextView) _fragmentView.findViewById(R.id.source_route_date_label);
            _sourceRouteLayout = _fragmentView.findViewById(R.id.source_route_date_layout);

            _cbPersonSourceCombo = (ComboBox) _fragmentView.findViewById(R.id.person_source);
            _tbPersonSourceLabel  = (TextView) _fragmentView.findViewById(R.id.person_label);
            _personSourceLayout = _fragmentView.findViewById(R.id.person_layout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Returns the view prepared by initLayout instead of inflating one here.
        return _fragmentView;
    }
}
