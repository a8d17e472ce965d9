/*
 * Shows one schedule audit as two tabs, an audit-line grid and a SKU grid, and saves the audit row
 * through named data items before handing off to location collection. onResolveView must run
 * first: it builds the pager and grids and reads the audit row key and read-only state from the
 * shared form context. onCreated then wires the SKU grid and records the starting problem id.
 * saveAudit runs a chain of stages that can be entered part-way. Flags such as FormReadOnly,
 * SKUListInEdit and CurrentPage are written into the form context for form elements to read.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.ComboEditor;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeginCellEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellEndEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Controls.MnViewPager;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MADataObject;
import com.velbetra.agent.R;
import com.velbetra.agent.forms.GeoService.ScheduleLocationCollector;

public class ScheduleAudit extends MnBaseForm implements OnGridBeginCellEditListener{
	
	private TextView onEditSKURefreshHandle;
	private TextView onEditSKUFinished;
	/**
	 * Key of the audit row passed in through the form context under STR_AUDIT_DATA_ROW_IN_CONTEXT;
	 * null when the caller set none.
	 */
	private DataKey _outletAuditLine;
	
	private MnViewPager viewPager;
	private ScheduleAuditFragmentAdapter pagerAdapter;	
	private String[] tabTitles;
	
	public static final String STR_AUDIT_DATA_ROW_IN_CONTEXT = "AuditDataRow";
	
	/**
	 * Entry points for saveAudit, in the order its stages run; entering at one stage runs it and
	 * every later stage.
	 */
	private final int INT_SAVE_AUDIT_INFO = 0;
	private final int INT_CHECK_IS_NEED_SAVE_LOCATION_DATA = 1;
	private final int INT_CHECK_ANOTHER_LOCATION_COLLECTING_TASK = 2;
	private final int INT_START_COLLECTING_SCHEDULE_LOCATION = 3;	
	
	private final String STR_AUDIT_INFO_UPDATE_METHOD = "CRMJobSchedule.Update";	
		
	private ScheduleLocationCollector scheduleLocationCollector;	
	private boolean isReadOnly = false;
	/**
	 * Read-only state taken from the context at load, so that later status edits can add
	 * completion-based read-only on top without losing it.
	 */
	private boolean isContextReadOnly = false;
	
	private CustomGrid skuGrid;
	private CustomGrid auditGrid;	
	
	/**
	 * Cached once in onCreated; the editor-type and problem-save logic read this value, not the
	 * live field.
	 */
	private boolean isProblemEditable;
	
	/**
	 * Problem id as it stood at load or at the last save; saveAuditProblem deletes this id before
	 * inserting the current one.
	 */
	private String onStart_ProblemId;
	
	public ScheduleAudit(){
		layoutId = R.layout.schedule_audit;
	}
	@Override
	public void onCreated() {	
		// Set before the first element refresh so rules that test SKUListInEdit see the list as
		// not being edited.
		formContext.set("SKUListInEdit", 0);

		refreshPageElement();
		
		skuGrid.setReadOnly(isReadOnly);
		skuGrid.setOnGridBeginCellEditListener(this);
		
		// Needs auditGrid, which onResolveView assigns, so this hook must run after it.
		onStart_ProblemId = getFieldAsString("ProblemId");
		
		isProblemEditable = isProblemEditable();
		
		if (isReadOnly) {
		}
	}
	
	/**
	 * Returns the empty string when the grid is null or has no rows, the column is missing, or the
	 * value is null; otherwise the value's toString.
	 */
	private String getFieldAsString(String fieldName) {
		if (auditGrid == null || auditGrid.getRowsCount() == 0) {
			return CmnUtil.EmptyString;
		}
		if (auditGrid.getDataItem().isColumnExist(fieldName) && auditGrid.getDataItem().getField(fieldName) != null) {
			return auditGrid.getDataItem().getField(fieldName).toString();
		}
		return CmnUtil.EmptyString;
	}
	
	/**
	 * No rows gives false; a null IsProblemEditable gives true, and only the text "0" (any case)
	 * gives false.
	 */
	private boolean isProblemEditable() {
		if (auditGrid.getRowsCount() == 0) {
			return false;
		}
		
		Object val = auditGrid.getDataItem().getField("IsProblemEditable");
		return val == null || !val.toString().equalsIgnoreCase("0");
	}
	
	//Method to check filling of the BACityTree and the status of "Completed"
	private boolean checkCityBAAndCompleteStatus(){
		// Returns false only for a "Completed" status (any case) with an empty BACityTreeId, e.g.
		// "completed" with no city gives false and blocks the save; any other status, or a blank
		// one, passes.
		String status = getFieldAsString("CompleteStatus");
		if (CmnUtil.IsNullOrEmpty(status) || !status.equalsIgnoreCase("Completed")){
			return true;
		}
		else{
			String value = getFieldAsString("BACityTreeId");
			
			if (status.equalsIgnoreCase("Completed") && !CmnUtil.IsNullOrEmpty(value)){
				return true;
			}
			return false;
		}
	}
	
	@Override
	public void onResolveView() {
		formActionBar = getSupportActionBar();
		formActionBar.show();
		formActionBar.setTitle(CmnUtil.EmptyString);
		formActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.activity_caption_background));
		formActionBar.setLogo(R.drawable.ic_bar_accept);
		formActionBar.setDisplayUseLogoEnabled(true);
		// The accept logo is the form's save action (onOptionsItemSelected, android.R.id.home).
		formActionBar.setHomeButtonEnabled(true);
		
		// The collector calls back into saveAudit at the location-collecting stage, skipping the
		// audit save and the earlier checks.
		scheduleLocationCollector = new ScheduleLocationCollector(this, formManager, formContext, new ScheduleLocationCollector.OnCheckAnotherLocationCollectingTaskListener(){
			@Override
			public void onStartRecreateGeoTask() {
				saveAudit(INT_START_COLLECTING_SCHEDULE_LOCATION);
			}
		});
		
		onEditSKURefreshHandle = new TextView(this);
		onEditSKUFinished = new TextView(this);

		viewPager = (MnViewPager)findViewById(R.id.audit_fragments);
    	// The pager adapter inflates both tab layouts, so the grids read just below exist only
    	// after this call.
    	initViewPager();
    	
		auditGrid = pagerAdapter._auditTab._grid;
		auditGrid.setRowLayout(R.layout.schedule_audit_audit_line, CmnUtil.convertDPtoPX(35, getResources()));
		auditGrid.setOnGridCellEndEditListener(onGridCellEndEditListener);
		auditGrid.setOnGridGetCellEditorTypeListener(onGridGetCellEditorTypeListener);
		
		skuGrid = pagerAdapter._skuTab._grid;
		skuGrid.setRowLayout(R.layout.schedule_audit_sku_line, CmnUtil.convertDPtoPX(35, getResources()));
		
		// When no row key was passed, the buffer is not filled and isReadOnly stays false.
		_outletAuditLine = (DataKey)formContext.get(STR_AUDIT_DATA_ROW_IN_CONTEXT);
		if (_outletAuditLine != null) {
			formContext.setKey(_outletAuditLine);
			
			try {
				// Clear then Fill rebuilds the buffer for this row's key; a failure is shown and
				// logged, and loading continues.
				MADataObject.ExecuteNonQueryStatement("InfoFormCABuf.Clear", null);
				MADataObject.ExecuteNonQueryStatement("InfoFormCABuf.Fill", formContext);
			} catch (Exception e) {
			    CmnUtil.showAlertMessage(this, e.toString());
			    LogHelper.ExceptionWrite(e);
			}

			Object value = _outletAuditLine.getValue("ClientAddressName");
			if (!CmnUtil.IsNullOrEmpty(value)) {
				formActionBar.setTitle(value.toString());
			}
			isReadOnly = CmnUtil.isFormReadOnly(formContext);
			isContextReadOnly = isReadOnly;
			// The action bar's Visible rules read FormReadOnly: without it they fail to evaluate
			// and every SKU link shows at once.
			formContext.set("FormReadOnly", isReadOnly ? 1 : 0);
		}
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		
		// The home button shows the accept logo, so tapping it starts the full save chain.
		case android.R.id.home:
			saveAudit(INT_SAVE_AUDIT_INFO);
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	/**
	 * Replaces rather than edits: the starting problem is always deleted, and the current one is
	 * inserted only if non-empty. Example: changing A to B deletes A and inserts B; clearing A
	 * only deletes A. The baseline then moves to the current id so a second save repeats from
	 * there.
	 */
	private void saveAuditProblem(MADataContext localContext) throws Exception {
		if (isProblemEditable) {
			localContext.set("ProblemId",onStart_ProblemId);
			formContext.getDataItem("CRMJobScheduleProblem.Delete").refreshNonQuery(localContext);
			localContext.set("ProblemId", getFieldAsString("ProblemId"));
			if (!CmnUtil.IsNullOrEmpty(localContext.get("ProblemId"))) {
				formContext.getDataItem("CRMJobScheduleProblem.Insert").refreshNonQuery(localContext);
			}
			onStart_ProblemId = getFieldAsString("ProblemId");
		}
	}
	
	/**
	 * The switch has no breaks, so each case falls through to the next while isNext is true. If
	 * the audit row needs no location data the form returns at once; otherwise it checks for
	 * another collecting task and starts a new one. An empty audit grid skips the early return and
	 * goes on to the location checks.
	 */
	public void saveAudit(int status) {
		boolean isNext = true;

		switch (status) {
			case INT_SAVE_AUDIT_INFO:
				if (isNext) {
					isNext = saveAuditInfo();
				}

			case INT_CHECK_IS_NEED_SAVE_LOCATION_DATA:
				if (isNext) {
					if (auditGrid != null 
						&& auditGrid.getDataItem() != null 
						&& auditGrid.getDataItem().getRowsCount() != 0 
					    && !scheduleLocationCollector.isNeedSaveLocationData(auditGrid.getDataItem().getRowAsKey())){
							try {
								returnSuccess();
							} catch (Exception ex) {
								CmnUtil.showAlertMessage(this, ex.toString());
								LogHelper.ExceptionWrite(ex);
							}
							return;	
					}
				}

			case INT_CHECK_ANOTHER_LOCATION_COLLECTING_TASK:
				if (isNext) {
					isNext = scheduleLocationCollector.checkAnotherLocationCollectingTask();
				}
				
			case INT_START_COLLECTING_SCHEDULE_LOCATION:
				if (isNext) {
					isNext = scheduleLocationCollector.startCollectingScheduleLocation(auditGrid.getDataItem().getRowAsKey());
				}
		}
		
		// Reached when every stage that ran returned true; any false stage leaves the form open.
		if (isNext) {
			try {
				returnSuccess();
			} catch (Exception ex) {
				CmnUtil.showAlertMessage(this, ex.toString());
				LogHelper.ExceptionWrite(ex);
			}
		}
	}

	/**
	 * True only when every update completes; an empty grid, a failed sub-info check, a missing BA
	 * city on a completed schedule, or an exception gives false.
	 */
	private boolean saveAuditInfo() {

		boolean result = false;
		if (auditGrid != null 
			&& auditGrid.getDataItem().getRowsCount() != 0) {
			
			MADataContext localContext = new MADataContext();
			// A separate context keyed by the current audit row, so the update statements do not
			// change formContext's key.
			localContext.setKey(auditGrid.getDataItem().getRowAsKey());
			try {
				if(InfoFormAudit.checkSubInfoType(this, formContext)){	
					if (!checkCityBAAndCompleteStatus()){
						CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_ScheduleAudit_IsEmptyBACityMessage"));
					}
					else {
						// The schedule update, the address BA city update and the problem
						// replacement run in that order; an exception in any stops the rest.
						DataItem di = formContext.getDataItem(STR_AUDIT_INFO_UPDATE_METHOD);
						di.refreshNonQuery(localContext);					
		 				formContext.getDataItem("ClientAddress.UpdateBACityTree").refreshNonQuery(localContext);
		 				
		 				saveAuditProblem(localContext);
						result = true;
					}
				}
			} catch (Exception ex) {
				CmnUtil.showAlertMessage(this, ex.toString());
				LogHelper.ExceptionWrite(ex);	        	
			}
		}

		return result;
	}
	
	private OnGridCellEndEditListener onGridCellEndEditListener = new OnGridCellEndEditListener() {
		@Override
		public boolean onGridCellEndEdit(BaseCellEditor cellEditor) {
			// A problem whose selected row has no ProblemId, or whose IsCommentVisible is "0",
			// cannot carry a comment, so the stored comment is cleared.
			if (cellEditor.getMappingName().equalsIgnoreCase("ProblemName") 
					&& cellEditor instanceof ComboEditor) {
				
				DataKey editorRow = (DataKey) cellEditor.getValue();
				Object val = editorRow.getValue("IsCommentVisible");
				if (editorRow.getValue("ProblemId") == null || (val != null && val.toString().equals("0"))) {
					auditGrid.getDataItem().setField("ProblemComment", null);
				}
			} else if (cellEditor.getMappingName().equalsIgnoreCase("DisplayName")) {
				// A status choice in DisplayName immediately recomputes read-only state from the
				// chosen row's StatusName.
				DataKey editorRow = (DataKey) cellEditor.getValue();
				updateCompetedFlag(editorRow.getValue("StatusName").toString());
			}
			return true;
		}
	};
	
	/**
	 * Read-only becomes true when the context was read-only or the new status is completed; both
	 * context flags then follow it, and the SKU grid is locked to match.
	 */
	private void updateCompetedFlag(String currentStatus) {
		boolean isCompleted = isCompleted(currentStatus);
		isReadOnly = isContextReadOnly || isCompleted;

		formContext.set("FormReadOnly", isReadOnly ? 1 : 0);
		formContext.set("ScheduleCompleted", isReadOnly || isCompleted ? 1 : 0);

		skuGrid.setReadOnly(isReadOnly);
	}
	
	private boolean isCompleted(String currentStatus) {
		return isScheduleInStatus(currentStatus, "completed");
	}	
	
	/**
	 * A blank current status falls back to the stored CompleteStatus, e.g. "" with stored
	 * "Completed" matches "completed" because the comparison ignores case.
	 */
	private boolean isScheduleInStatus(String currentStatus, String checkedStatus) {
		return (CmnUtil.IsNullOrEmpty(currentStatus) ? getCompleteStatus() : currentStatus).equalsIgnoreCase(checkedStatus);
	}

	private String getCompleteStatus() {
		return getFieldAsString("CompleteStatus");
	}
	
	private OnGridGetCellEditorTypeListener onGridGetCellEditorTypeListener = new OnGridGetCellEditorTypeListener(){
		@Override
		public int onGridGetCellEditor(IGridCell cell) {
			// EDITOR_TYPE_None blocks editing of ProblemName when problems are not editable, and
			// of ProblemComment unless problems are editable, a ProblemId is set and
			// IsCommentVisible is neither null nor "0"; every other case returns -1.
			int type = GridFieldExFactory.EDITOR_TYPE_None;
			if(cell.getMappingName().equalsIgnoreCase("ProblemName")) {
				if (!isProblemEditable) {
					return type;
				}
			} else if (cell.getMappingName().equalsIgnoreCase("ProblemComment")){
				if (!isProblemEditable || auditGrid.getDataItem().getField("ProblemId") == null) {
					return type;
				}
				Object val = auditGrid.getDataItem().getField("IsCommentVisible");
				if (val == null || val.toString().equals("0")) {
					return type;
				}
			}
			return -1;
		}
	};
	
	/**
	 * For row-editor and audit-icon cells it stores the tapped SKU row and the read-only flag in
	 * the context, but only while the SKU list is not in edit mode. It returns true unless an
	 * exception occurs.
	 */
	@Override
	public boolean onGridBeginCellEdit(BaseCellEditor cellEditor) {
		try {
			boolean result = true;			
			if (cellEditor.getMappingName().equals("RowEditor") || 
				cellEditor.getMappingName().equals("IsAuditIconLayout")) {
				if (formContext.get("SKUListInEdit") == null || formContext.get("SKUListInEdit").toString().equals("0")) {					
					formContext.set("SKUDataRow", cellEditor.getParentGrid().getDataItem().getRowAsKey());
					formContext.set("IsReadOnly", isReadOnly ? 1 : 0);					
				}
			}
			
			return result;
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);	
			return false;
		}
	}
	
	private void initViewPager() {
		if (viewPager != null) {
			
			// Must be filled before the adapter is created, since getPageTitle indexes this array
			// by page position.
			tabTitles = new String[] { 
					formManager.str("dbr_ScheduleAudit_AuditTab"),
					formManager.str("dbr_ScheduleAudit_SKUTab")
			};
			
			pagerAdapter = new ScheduleAuditFragmentAdapter(getSupportFragmentManager());
			pagerAdapter.initLayouts((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));

			viewPager.setAdapter(pagerAdapter);
			// A limit equal to the page count keeps both tab views alive, so the two grids read in
			// onResolveView stay attached while the user switches tabs.
			viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int pageId) {
					updateCurrentPageInContext(pageId);
					refreshPageElement();
				}
			});
			// Stores the starting page too, since the listener fires only on later changes.
			updateCurrentPageInContext(viewPager.getCurrentItem());						
		}
	}	

	private void updateCurrentPageInContext(int pageId) {
		formContext.set("CurrentPage", pageId);
	}

	private void refreshPageElement() {
		refreshPageElement("onEditSKURefreshHandle");
	}
	
	/**
	 * Re-evaluates form elements from the named one; a name with no element does nothing, and
	 * errors are shown and logged rather than thrown.
	 */
	private void refreshPageElement(String elementId) {
		try {
			FormElement fe = formManager.getElementByName(elementId);
			if (fe != null) {
				formManager.refreshFrom(fe);
			}			
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}	
	
	public class ScheduleAuditTabWithGridFragment extends Fragment {

		private View _fragmentView;

		protected Grid _grid;

		public void initLayout(LayoutInflater inflater) {
			if (inflater != null) {
				_fragmentView = inflater.inflate(R.layout.schedule_audit_fragment, null);
				_grid = (Grid) _fragmentView.findViewById(R.id.lines_grid);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			return _fragmentView;
		}
	}
	
	public class ScheduleAuditFragmentAdapter extends FragmentPagerAdapter {

		/**
		 * Both tabs are built at construction; initLayouts must run before their _grid fields are
		 * read.
		 */
		protected ScheduleAuditTabFragment _auditTab = new ScheduleAuditTabFragment();
		protected ScheduleAuditTabFragment _skuTab = new ScheduleAuditTabFragment();

		public ScheduleAuditFragmentAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		protected void initLayouts(LayoutInflater inflater) {
			_auditTab.initLayout(inflater);
			_skuTab.initLayout(inflater);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 is the audit tab; every other position returns the SKU tab.
			return position == 0 ? _auditTab : _skuTab;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}
	
	public static class ScheduleAuditTabFragment extends Fragment {

		private View _fragmentView;

		protected CustomGrid _grid;

		/**
		 * Inflates without a parent so the view can be built before the fragment is attached;
		 * onCreateView then returns this same view, which is null if initLayout never ran.
		 */
		public void initLayout(LayoutInflater inflater) {
			if (inflater != null) {
				_fragmentView = inflater.inflate(R.layout.route_list_fragment, null);
				_grid = (CustomGrid) _fragmentView.findViewById(R.id.lines_grid);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			return _fragmentView;
		}
	}
	
	/**
	 * Toggles the current SKU row: "1" becomes 0, and anything else, including empty, becomes 1.
	 */
	public void onSelectSKU(FormElement element) {
		DataItem di = skuGrid.getDataItem();

		Object isSelected = di.getField("IsSelected");

		if (CmnUtil.IsNullOrEmpty(isSelected) || !isSelected.toString().equals("1")) {
			di.setField("IsSelected", 1);
		} else {
			di.setField("IsSelected", 0);
		}

		skuGrid.refreshView(false);	
	}
	
	public void onBeginEditSKUList(FormElement element) {
		refreshPageElement();
	}

	public void onCancelEditSKUList(FormElement element) {
		onEditSKUFinished();
	}
	
	public void onDeleteSKU(FormElement element) {
		CmnUtil.showQuestionDialog(this, MnGlobals.str("dbr_Audit_RemoveSKUFromVisit"), MnGlobals.str("dbr_delete"), MnGlobals.str("cancel"), new CmnUtil.DialogCallback() {
			@Override
			public void onDialogSelect(boolean isAnswerYes) {
				if (isAnswerYes) {
					deleteSKU();
					onEditSKUFinished();
				}
			}
		});
	}
	
	/**
	 * Refreshes the finishing element, then resets its update-rules key to an empty DataKey before
	 * refreshing the SKU handle element; nothing after the first refresh runs when the element
	 * does not exist.
	 */
	private void onEditSKUFinished() {
		refreshPageElement("onEditSKUFinished");

		FormElement fe = formManager.getElementByName("onEditSKUFinished");
		if (fe != null) {
			fe.getUpdateRules().setRulesKey(new DataKey());
			refreshPageElement();
		}
	}

	/**
	 * Deletes every row marked IsSelected "1", reusing one context re-keyed per row. A failing row
	 * is logged and the loop continues; only the last error message is kept and shown once after
	 * the loop.
	 */
	private void deleteSKU() {
		if (skuGrid != null) {
			DataItem di = skuGrid.getDataItem();
			if (di != null && di.isColumnExist("IsSelected")) {
				DataItem deleteItem = formContext.getDataItem("CRMJobScheduleWareQA.Delete");

				MADataContext localContext = new MADataContext();

				String deleteError = CmnUtil.EmptyString;

				for (int i = 0; i < di.getRowsCount(); i++) {
					Object value = di.getDataRow(i).getByName("IsSelected");

					if (!CmnUtil.IsNullOrEmpty(value) && value.toString().equals("1")) {
						localContext.setKey(di.getRowAsKey(i));
						try {							
							deleteItem.refreshNonQuery(localContext);
						} catch (Exception ex) {
							LogHelper.ExceptionWrite(ex);
							deleteError = ex.toString();
						}
					}
				}
				if(!CmnUtil.IsNullOrEmpty(deleteError))
					CmnUtil.showAlertMessage(this, deleteError);				
				refreshPageElement();
			}
		}
	}	
}
