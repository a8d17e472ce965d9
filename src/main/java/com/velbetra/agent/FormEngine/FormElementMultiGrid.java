/*
 * Builds a view pager whose pages are grid form elements, one page per row of an init data item
 * named by the "MethodInit" extended property. initialize() refreshes that data item and picks a
 * custom or plain grid type from "GridType". It then creates one grid element per row, each with a
 * local context keyed on that row, and hands three parallel lists (elements, titles, update flags)
 * to a fragment pager adapter. Most later calls are forwarded to the element on the page now
 * shown, and the flags mark pages still waiting for a reload.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import Lib.QuickActions.ActionItem;

import SyncClient.LogHelper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Common.OnGridBeforeContextMenuCreateListener;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Controls.MnViewPager;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.MADatabase;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.MultiGridFragment;

import java.util.ArrayList;

/**
 * Implements the context-menu listener so the callback can be passed on to the grid element on the
 * current page.
 */
public class FormElementMultiGrid extends FormElement implements OnGridBeforeContextMenuCreateListener{

	private ConditionChecker _conditionChecker;
	private MnViewPager _viewPager;
	private DataItem _initDataItem;
	private String _methodInit;
	private MADatabase _database = null;
	private ArrayList<FormElementActionLinkGrid> actionLink;
	/**
	 * Chooses between CustomGrid with FormElementCustomGrid and Grid with FormElementGrid,
	 * defaulting to custom; several methods cast the current element to the type this flag names,
	 * so it must match how setGrids filled the list.
	 */
	private boolean isCustomGridType = true;
	
	/**
	 * This list and the two below are parallel, indexed by page position: the page's element, its
	 * tab title, and whether it still needs a refresh; setGrids replaces all three together so
	 * their sizes stay equal.
	 */
	private ArrayList<FormElement> _listFormElements = new ArrayList<FormElement>();
	private ArrayList<Boolean> _listOnUpdate = new ArrayList<Boolean>();
	private ArrayList<String> _listTitles = new ArrayList<String>();
	
	
	/**
	 * Throws IllegalArgumentException unless the view is an MnViewPager and the parent form is a
	 * FragmentActivity.
	 */
	public FormElementMultiGrid(View element, DataKey elementItemRow, FormManager formManager) throws Exception{
        super(elementItemRow, formManager);
        
        if (element instanceof MnViewPager){
			_viewPager = (MnViewPager) element;
        }
        else{
        	throw new IllegalArgumentException("Wrong element type. MnViewPager is required");
        }
        
		// The branch is empty on purpose; only the failing case matters, since initViewPager needs
		// the FragmentActivity's support fragment manager.
		if (formManager._parentForm instanceof FragmentActivity) {
		}
		else{
        	throw new IllegalArgumentException("Wrong element type. FragmentActivity is required");
        }
        
        _conditionChecker = new ConditionChecker(_formManager.getContext());
    }

	/**
	 * Takes effect only if called before initialize, which hands this database to the init data
	 * item; if it is not called, null is handed over.
	 */
	public void setDatabase(MADatabase database) {
		_database = database;
	}

	@Override
	public void initialize() throws Exception {
		if (setMultiGridInitItem()) {
			if (_initDataItem != null){
				setTypeGrid();
				setGrids();
				initViewPager();
			}
		}
	}
	
	private void initViewPager() {
		if (_formManager._parentForm instanceof FragmentActivity) {
			MultiGridFragmentAdapter pagerAdapter = new MultiGridFragmentAdapter(((FragmentActivity) _formManager._parentForm).getSupportFragmentManager(), _listFormElements, _listTitles, _listOnUpdate);
			_viewPager.setAdapter(pagerAdapter);
			// The off-screen limit equals the page count, so every page is kept alive rather than
			// torn down when swiped away; for example 4 rows give a limit of 4.
			_viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		}		
	}
	
	/**
	 * Keys the new context on one row of the init data item, so each page's grid sees only its own
	 * row's values.
	 */
	private MADataContext getInitLocalContextForGrid(int index) {
		MADataContext newContext = null;
		if (_initDataItem == null && index > 0) {} 
		else {
			newContext = new MADataContext();
			newContext.setKey(_initDataItem.getRowAsKey(index));
		}
		return newContext;
	}

	private void setGrids() throws Exception {
		if (_initDataItem != null) {
			// The column whose action contains "TabName" supplies the page titles
			String colName = null ;
			for (int i = 0 ; i < _initDataItem.getColumnCount() ; i++) {
				ColumnInfo columnInfo = _initDataItem.getColumnInfo(i);
				if (columnInfo != null && columnInfo.Action != null) {
					if (columnInfo.Action.contains("TabName")) {
						colName = _initDataItem.getColumnInfo(i).Name;
						break;
					}
				}				
			}
			// When no column's action contains "TabName", no pages are built and the lists keep
			// their earlier contents.
			if (colName != null) {
				_listFormElements = new ArrayList<FormElement>();
				_listTitles = new ArrayList<String>();
				_listOnUpdate = new ArrayList<Boolean>();
				FormResourceProvider rp = _formManager.getRP();
	        		if (rp != null) {
	        			// One page per row: for example 3 rows yield 3 grid elements, the titles
	        			// from the TabName column of rows 0 to 2, and 3 flags set to true.
	        			for (int i = 0 ; i < _initDataItem.getRowsCount() ; i++) {
	        				if (isCustomGridType) {
	            				CustomGrid gridItem = new CustomGrid(_viewPager.getContext());
	            				int layoutId = rp.getLayoutIdByLayoutName(getGridRowLayout());
	                    		// A missing or unknown GridRowLayout makes getLayoutIdByLayoutName
	                    		// return 0, so the grid keeps its default row layout.
	                    		if (layoutId > 0) {
	                    			gridItem.setRowLayout(layoutId, 35);
	                    		}
	                    		_listFormElements.add(new FormElementCustomGrid(gridItem, _elementItemRow, _formManager, getInitLocalContextForGrid(i)));
	                    	}
	                    	else {
	                    		Grid gridItem = new Grid(_viewPager.getContext());
	                    		_listFormElements.add(new FormElementGrid(gridItem, _elementItemRow, _formManager, getInitLocalContextForGrid(i)));
	                    	} 
	        				// The title cell is cast to String, so the TabName column must hold
	        				// text.
	        				_listTitles.add((String) _initDataItem.getField(colName, i));
	        				// Each page starts marked for update so it loads its data when first
	        				// shown.
	        				_listOnUpdate.add(true);
	        			}
	        	}
	        }
	}
}

	private void setTypeGrid() {
		// Any non-empty value other than exactly "Grid" selects the custom grid; a missing or
		// empty value leaves the flag unchanged.
		if (extProperties.containsKey("GridType")) {
			String value = extProperties.get("GridType");
			if (!CmnUtil.IsNullOrEmpty(value)) {
				if (value.equals("Grid")) {
					this.isCustomGridType = false;
				}
				else {
					this.isCustomGridType = true;
				}
			}
		} 
	}
	
	private String getInitMethod(){
    	// Returns null when the key is absent.
    	return !extProperties.containsKey("MethodInit") ? null : extProperties.get("MethodInit");
    }
	
	private String getGridRowLayout(){
    	return !extProperties.containsKey("GridRowLayout") ? null : extProperties.get("GridRowLayout");
    }
    
	/**
	 * Returns false only when MethodInit is missing or empty; otherwise it loads the named data
	 * item, attaches the database and refreshes it, and any refresh exception propagates out of
	 * initialize.
	 */
	private boolean setMultiGridInitItem() throws Exception {
		_methodInit = getInitMethod();
		if (CmnUtil.IsNullOrEmpty(_methodInit)) return false;
		
		_initDataItem = _formManager.getContext().getDataItem(_methodInit);
		_initDataItem.setDatabase(_database);
		try {
			_initDataItem.refresh();
			return true;
		} 
		catch (Exception ex) {
			throw ex;
		}

	}
	
	@Override
	public void setActionLinks(ArrayList<FormElementActionLinkGrid> list) {
		// The stored list is passed to each MultiGridFragment when the adapter is built, so it
		// reaches the pages only if it is set before initialize.
		actionLink = list;
	}
	
	private void setActionLink() {
		if (isCustomGridType){
			((FormElementCustomGrid)_listFormElements.get(_viewPager.getCurrentItem())).setActionLinks(actionLink);
		}
		else {
			((FormElementGrid)_listFormElements.get(_viewPager.getCurrentItem())).setActionLinks(actionLink);
		}
	}
	
	/**
	 * Applies only to the element on the current page; the cast follows isCustomGridType.
	 */
	public void setRefreshLocalContext(MADataContext context) {
		if (isCustomGridType){
			((FormElementCustomGrid)_listFormElements.get(_viewPager.getCurrentItem())).setRefreshLocalContext(context);
		}
		else {
			((FormElementGrid)_listFormElements.get(_viewPager.getCurrentItem())).setRefreshLocalContext(context);
		}
	}
	
	public void onReturnFromCellLink(DataKey returnKey) throws Exception{
		if (isCustomGridType){
			((FormElementCustomGrid)_listFormElements.get(_viewPager.getCurrentItem())).onReturnFromCellLink(returnKey);
		}
		else {
			((FormElementGrid)_listFormElements.get(_viewPager.getCurrentItem())).onReturnFromCellLink(returnKey);
		}
	}
	
	public DataItem getInitDataItem() {
		return _initDataItem;
	}
	
	/**
	 * Reloads only the page now shown and clears its flag; it does nothing when there are no pages
	 * or the element and flag lists differ in size.
	 */
	public void refreshCurrent() throws Exception {
		if (_listFormElements != null && _listFormElements.size() != 0 && _listFormElements.size() == _listOnUpdate.size()) {
			_listFormElements.get(_viewPager.getCurrentItem()).refresh();
			_listOnUpdate.set(_viewPager.getCurrentItem(), false);
		}
	}
	
	@Override
	public void refresh() throws Exception {
		// Marks every page for update but reloads only the current one at once; for example with 3
		// pages and page 1 shown, pages 0 and 2 end flagged true and page 1 false.
		if (_listFormElements != null && _listFormElements.size() != 0 && _listFormElements.size() == _listOnUpdate.size()) {
			for (int i = 0; i < _listOnUpdate.size() ; i++) {
				_listOnUpdate.set(i, true);
				if (i == _viewPager.getCurrentItem()) {
					_listFormElements.get(i).refresh();
					_listOnUpdate.set(i, false);
				}
			}
		}
	}
	
	@Override
	public DataItem getDataItem() {
		// Gives the current page's data item, or null before any page exists.
		return ((_listFormElements != null && _listFormElements.size() != 0) ? _listFormElements.get(_viewPager.getCurrentItem()).getDataItem() : null);
	}
	
	@Override
	public View getView() {
		return _viewPager;
	}
	
	/**
	 * Wraps each page element in a MultiGridFragment and keeps the same title and flag lists as
	 * the outer class, so flags cleared here are seen by refresh and refreshCurrent.
	 */
	public class MultiGridFragmentAdapter extends FragmentPagerAdapter {
		private ArrayList<String> listTitles;
		private ArrayList<Boolean> listOnUpdate;
		private ArrayList<MultiGridFragment> fragments;
		private ArrayList<IMnGrid> listGrids;

		public MultiGridFragmentAdapter(FragmentManager fm, ArrayList<FormElement> listFormElements, ArrayList<String> listTitles, ArrayList<Boolean> listOnUpdate) {
			super(fm);
			this.listTitles = listTitles;
			this.listOnUpdate = listOnUpdate;
			initialize(listFormElements, listTitles);
		}

		private void initialize(ArrayList<FormElement> listFormElements, ArrayList<String> listTitles) {
			// Fragments are created only when both lists exist and have the same size.
			if (listFormElements != null && listTitles != null && (listFormElements.size() == listTitles.size())) {
				fragments = new ArrayList<MultiGridFragment>();
				for (FormElement formElement : listFormElements) {
					// Each fragment captures isCustomGridType and actionLink as they are at this
					// moment.
					fragments.add(new MultiGridFragment(formElement, isCustomGridType, actionLink));
				}
			}
		}
		
		/**
		 * A page whose grid has no data item yet is loaded whatever page is shown; a page that
		 * already has data is reloaded only when it is current and still flagged. Errors are shown
		 * in an alert and logged, because getItem cannot declare checked exceptions.
		 */
		private void checkUpdateAndInitGrid(int position){
			try {
				if (fragments.get(position).getGrid().getDataItem() == null) {
					fragments.get(position).getFormElement().refresh();
					listOnUpdate.set(position, false);
				} else if(_viewPager.getCurrentItem() == position) {
					if (listOnUpdate.get(position)) {
						fragments.get(position).getFormElement().refresh();
						listOnUpdate.set(position, false);
					}
				}
			}
			catch (Exception ex) {
				CmnUtil.showAlertMessage(_formManager._parentForm, ex.toString());
				LogHelper.ExceptionWrite(ex);
	        }
		}

		@Override
		public Fragment getItem(int position) {
			// The pager calls this when it needs a page's fragment, so a page's data is loaded
			// here on first use.
			checkUpdateAndInitGrid(position);
			return fragments.get(position);
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Falls back to the empty string when there is no title list.
			return listTitles != null && position <= listTitles.size() ? listTitles.get(position) : CmnUtil.EmptyString;
		}
		
		private void initListGrids() {
			listGrids = new ArrayList<IMnGrid>();
			for (MultiGridFragment multiGridFragment : fragments) {
				listGrids.add(multiGridFragment.getGrid());
			}
		}
		
		/**
		 * Builds the grid list from the fragments on first use, or again whenever it is empty.
		 */
		public ArrayList<IMnGrid> getGrids() {
			if (listGrids == null || listGrids.size() == 0) {
				initListGrids();
			}
			return listGrids;
		}
		
		public boolean isCustomGridType() {
			return isCustomGridType;
		}
	}
	
	@Override
	public boolean onGridBeforeContextMenuCreate(IGridCell cellInfo, ArrayList<ActionItem> arrMenuItems) {
		// Returns true when there are no pages; otherwise the current page's element gives the
		// answer.
		if (_listFormElements == null || _listFormElements.size() == 0) return true;
		return isCustomGridType ? 
				((FormElementCustomGrid)_listFormElements.get(_viewPager.getCurrentItem())).onGridBeforeContextMenuCreate(cellInfo, arrMenuItems) : 
				((FormElementGrid)_listFormElements.get(_viewPager.getCurrentItem())).onGridBeforeContextMenuCreate(cellInfo, arrMenuItems);
	}
	
	@Override
	public void dataToContext() {
		// Only the current page writes its data to the context.
		if (_listFormElements != null && _listFormElements.size() != 0) {
			_listFormElements.get(_viewPager.getCurrentItem()).dataToContext();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the current page's state is saved.
		if (_listFormElements != null && _listFormElements.size() != 0) {
			_listFormElements.get(_viewPager.getCurrentItem()).onSaveInstanceState(outState);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The restored state goes to whatever page is current at restore time.
		if (_listFormElements != null && _listFormElements.size() != 0) {
			_listFormElements.get(_viewPager.getCurrentItem()).onRestoreInstanceState(savedInstanceState);
		}
	}
}
