/*
 * Fragment that shows the grid view owned by a form element, after checking that the element is a
 * FormElementCustomGrid or FormElementGrid. The constructor casts the element's view to CustomGrid
 * or Grid and gives the element its action links; onCreateView returns that same grid instance
 * instead of inflating a layout.
 */
package com.velbetra.agent.forms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.FormEngine.FormElementCustomGrid;
import com.velbetra.agent.FormEngine.FormElementGrid;

import java.util.ArrayList;

public class MultiGridFragment extends Fragment {

	private FormElement _formElement;
	private IMnGrid _linesGrid;
	private boolean isCustomGridType;


	/**
	 * The flag, not the element's class, picks the cast, so a flag that disagrees with the view
	 * getView returns throws ClassCastException here.
	 */
	public MultiGridFragment(FormElement formElement, boolean _isCustomGridType, ArrayList<FormElementActionLinkGrid> actionLink){

		if (formElement == null || 
				(!(formElement instanceof FormElementCustomGrid) && !(formElement instanceof FormElementGrid))) {
			throw new IllegalArgumentException("Wrong element type. FormElementCustomGrid or FormElementGrid is required");
		}

		isCustomGridType = _isCustomGridType;
		_formElement = formElement;
		if (isCustomGridType) { 
			_linesGrid = (CustomGrid)formElement.getView();
		}
		else {
			_linesGrid = (Grid)formElement.getView();
		}

		formElement.setActionLinks(actionLink);
	}

	public FormElement getFormElement() {
		return _formElement;

	}

	public IMnGrid getGrid() {
		return _linesGrid;
	}

	public DataItem getGridDataItem() {
		return _linesGrid.getDataItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The result of super.onCreateView is discarded; the fragment always shows the view the
		// form element built.
		return (View)_linesGrid;
	}
}
