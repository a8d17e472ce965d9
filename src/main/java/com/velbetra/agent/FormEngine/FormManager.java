/*
 * Turns rows of the form's "FormElementSettings.List" data item into FormElement objects that wrap
 * the activity's views, action bar items, filters and grid links, found by reflection over the
 * activity's fields. buildHierarchy builds the flat element list, links each element to the
 * element named in its DependentElements, attaches grid links and then initializes parents before
 * their children. refresh and refreshFrom walk the same parent-to-child tree, and the
 * inGlobalRefresh flag stops cascades that elements start during a full pass. It also shows action
 * bar operations in a shared popup, picks the filter panel, calls activity methods by name and
 * opens other forms with parameters passed through the application context.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetra.agent.Controls.ActivityCaption;
import com.velbetra.agent.Controls.ClassSelect;
import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.DateEditorText;
import com.velbetra.agent.Controls.FilterPanel;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Controls.IFilterPanel;
import com.velbetra.agent.Controls.ListPopupHelper;
import com.velbetra.agent.Controls.MnViewPager;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.MnBaseForm;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.AdditionalInfoLoadDataService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Must be created with the activity whose fields hold the views, fragments and action bar named by
 * the settings rows; buildHierarchy must run before element lookups, refreshes or returns can find
 * anything.
 */
public class FormManager {
    /**
     * After initialize, the built-in links are renamed to these ids, which then also serve as keys
     * in _actionBarOperations.
     */
    private final String STR_CommonOperationsLinkName = "CommonActionBarOperations";
    private final String STR_CommonFiltersLinkName = "CommonActionBarFilters";
    /**
     * Set by doNavigateForm, kept across activity recreation by onSaveInstanceState and
     * onRestoreInstanceState, and used by returnForm to choose the element that receives the
     * result.
     */
    private String _activatingElementId;
    private FormElementActionBarLink _actionBarOperationsLink;
    private FormElementActionBarLink _actionBarFiltersLink;
    /**
     * Flat list of every element in settings row order; parent and child links live on the
     * elements, and roots are those whose parentFormElement is null.
     */
    private ArrayList<FormElement> _hierarchy = new ArrayList<FormElement>();
    private ArrayList<FormElementActionBarBase> _actionBarElements = new ArrayList<FormElementActionBarBase>();
    /**
     * Keyed by the first dot segment of a grid link's ElementId; setGridLinks hands each list to
     * the grid element whose ElementId equals that key.
     */
    private HashMap<String, ArrayList<FormElementActionLinkGrid>> gridElements = new HashMap<String, ArrayList<FormElementActionLinkGrid>>();
    /**
     * Keyed by the ElementId of the anchor link. The common adapter made in the constructor is
     * dropped when buildHierarchy clears this map, and comes back only when an ABOperation row
     * falls back to the common link.
     */
    protected HashMap<String, ActionBarOperationsPopupAdapter> _actionBarOperations = new HashMap<String, ActionBarOperationsPopupAdapter>();
    protected final Activity _parentForm;
    /**
     * Declared fields of the activity class and its superclasses, listed superclass first and
     * stopping below ActionBarActivity; every lookup by name for views, fragments and the action
     * bar searches this list.
     */
    private ArrayList<Field> _formFields = new ArrayList<Field>();
    private ActionBar _formActionBar = null;
    /**
     * Filled on the first non-null result of getFilterPanel and never reset, so the panel chosen
     * then stays chosen.
     */
    private IFilterPanel _filterPanel = null;
    private MADataContext _formContext;
    private DataItem _formDataItem;
    private String _formId;
    private FormResourceProvider _formResourceProvider;
    private ConditionChecker _conditionChecker;
    private IOnReturnForm onReturnForm = null;
    private OnLoadAdditionalInfoListener onLoadAdditionalInfoListener = null;

    /**
     * True while buildHierarchy or refresh runs, so refreshFrom calls started by elements during
     * those passes return at once.
     */
    private boolean inGlobalRefresh;
    /**
     * A no-op default keeps the four handle fields usable before any setter is called.
     */
    private RefreshHandle defaultRefreshHandle = new RefreshHandle() {
        public void onRefreshEvent(FormElement sender) {
        }
    };
    protected RefreshHandle afterRefreshHandle = defaultRefreshHandle, beforeRefreshHandle = defaultRefreshHandle;
    private RefreshHandle beforeInitializeHandle = defaultRefreshHandle, afterInitializeHandle = defaultRefreshHandle;

    /**
     * One popup serves every operations link; onShowActionBarOperations swaps its adapter and
     * anchor before each show.
     */
    private ListPopupHelper _actionBarOperationsPopupWindow;

    /**
     * The order matters: getFormActionBar searches _formFields, so the fields are collected first,
     * and the action bar and popup must exist before the two built-in links are created, because
     * those links take the action bar and the operations link sets the popup anchor.
     */
    public FormManager(Activity form, MADataContext formContext) {
        _parentForm = form;
        getFieldsUpTo(_parentForm.getClass(), ActionBarActivity.class);
        _formId = _parentForm.getClass().getSimpleName();
        _formContext = formContext;
        // The simple class name becomes the form id, for example an activity class OrderForm gives
        // "OrderForm".
        _formContext.set("FormId", _formId);
        _formDataItem = _formContext.getDataItem("FormElementSettings.List");
        _formResourceProvider = new FormResourceProvider(_parentForm, _formContext);
        _conditionChecker = new ConditionChecker(_formContext);
        _formActionBar = getFormActionBar();
        _actionBarOperationsPopupWindow = new ListPopupHelper(_parentForm, null, null, null);
        this.createActionBarOperationsLink();
        this.createActionBarFiltersLink();
    }

    /**
     * Recurses to the superclass before adding startClass's own fields, so ancestors come first.
     * For A extends B extends ActionBarActivity, B's fields come before A's and
     * ActionBarActivity's are left out. For a class that does not descend from exclusiveParent,
     * the walk continues up to and including Object. Calls append to _formFields without clearing
     * it.
     */
    public void getFieldsUpTo(Class<?> startClass, Class<?> exclusiveParent) {
        if (startClass == null || exclusiveParent == null) {
            return;
        }
        Class<?> parentClass = startClass.getSuperclass();
        if (parentClass != null && !(parentClass.equals(exclusiveParent))) {
            getFieldsUpTo(parentClass, exclusiveParent);
        }
        _formFields.addAll(Arrays.asList(startClass.getDeclaredFields()));
    }

    /**
     * Describes the common operations link as a settings row would; if construction or initialize
     * throws, the error is only logged and the link field may stay null.
     */
    private void createActionBarOperationsLink() {
        DataKey linkDescription = new DataKey();
        linkDescription.set("ElementId","actionBar.ActionBarOperationsLink");
        linkDescription.set("ApplicationVersion","");
        linkDescription.set("ElementType","ActionLink");
        linkDescription.set("MethodName","");
        linkDescription.set("DisplayField","$actionbar_actions");
        linkDescription.set("Rules","");
        linkDescription.set("DependentElements","");
        linkDescription.set("ExtendedData","");
        linkDescription.set("ValueField","");
        linkDescription.set("LinkedFormId","");
        linkDescription.set("LineOrder",0);

        try {
            _actionBarOperationsLink = new FormElementActionBarLink(_formActionBar, linkDescription, this);
            _actionBarOperationsLink.initialize();
            // Renamed only after initialize; from here on, adapter keys and comparisons use the
            // constant rather than the id in the description.
            _actionBarOperationsLink.ElementId = STR_CommonOperationsLinkName;
            // Makes the common link the popup's default anchor.
            _actionBarOperationsPopupWindow.setAnchorView(_actionBarOperationsLink.getView());
            _actionBarOperations.put(STR_CommonOperationsLinkName, new ActionBarOperationsPopupAdapter(_parentForm, this));
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }
    }

    /**
     * Same pattern as the operations link, but no popup anchor or adapter is set up, since this
     * link toggles the filter panel.
     */
    private void createActionBarFiltersLink() {
        DataKey linkDescription = new DataKey();
        linkDescription.set("ElementId","actionBar.ActionBarFiltersLink");
        linkDescription.set("ApplicationVersion","");
        linkDescription.set("ElementType","ActionLink");
        linkDescription.set("MethodName","");
        linkDescription.set("DisplayField","$ic_bar_filter");
        linkDescription.set("Rules","");
        linkDescription.set("DependentElements","");
        linkDescription.set("ExtendedData","");
        linkDescription.set("ValueField","");
        linkDescription.set("LinkedFormId","");
        linkDescription.set("LineOrder",0);

        try {
            _actionBarFiltersLink = new FormElementActionBarLink(_formActionBar, linkDescription, this);
            _actionBarFiltersLink.initialize();
            _actionBarFiltersLink.ElementId = STR_CommonFiltersLinkName;
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }
    }

    protected boolean isActionBarFiltersLink(String linkElementId) {
        // Case-insensitive comparison; linkElementId must not be null.
        return linkElementId.equalsIgnoreCase(STR_CommonFiltersLinkName);
    }

    /**
     * Does nothing for links without an adapter. Links other than the common one anchor on their
     * action bar view; getActionBarElementViewById may return null, and then hasAnchorView keeps
     * the popup hidden. For the common link the anchor is restored only when another link has
     * moved it.
     */
    protected void onShowActionBarOperations(String linkElementId) {
        if (_actionBarOperations.containsKey(linkElementId)) {
            _actionBarOperationsPopupWindow.setAdapter(_actionBarOperations.get(linkElementId));
            if (!_actionBarOperationsLink.ElementId.equals(linkElementId)) {
                _actionBarOperationsPopupWindow.setAnchorView(getActionBarElementViewById(linkElementId));
            } else if (_actionBarOperationsLink.ElementId.equals(linkElementId) && _actionBarOperationsPopupWindow.getAnchorView() != _actionBarOperationsLink.getView()) {
                _actionBarOperationsPopupWindow.setAnchorView(_actionBarOperationsLink.getView());
            }

            if (_actionBarOperationsPopupWindow.hasAnchorView()) {
                _actionBarOperationsPopupWindow.show();
            }
        }
    }

    protected void onShowActionBarFilters() {
        // Toggles whichever panel getFilterPanel picked: the caption in the action bar or the side
        // panel.
        if (getFilterPanel() != null) {
            getFilterPanel().toggleFilterPanel();
        }
    }

    /**
     * Before buildHierarchy the hierarchy is empty, so only the activating element id is stored.
     */
    public void onSaveInstanceState(Bundle paramBundle){
        paramBundle.putString("FM_ActivatingElementId", _activatingElementId);
        if(_hierarchy != null && _hierarchy.size() > 0){
            for(FormElement fe : _hierarchy){
                fe.onSaveInstanceState(paramBundle);
            }
        }
    }

    public void onRestoreInstanceState(Bundle paramBundle){
        // A null bundle leaves _activatingElementId unchanged, yet each element still receives the
        // null bundle.
        if(paramBundle != null)
            _activatingElementId = paramBundle.getString("FM_ActivatingElementId");
        if(_hierarchy != null && _hierarchy.size() > 0){
            for(FormElement fe : _hierarchy){
                fe.onRestoreInstanceState(paramBundle);
            }
        }
    }

    /**
     * Refreshes each configured action bar element, then recomputes which operation links and the
     * filters link should be shown.
     */
    public void onPrepareActionBarMenu(Menu menu) {
        for (int i = 0; i < _actionBarElements.size(); i++) {
            _actionBarElements.get(i).refreshView();
        }

        updateActionBarOperationsLinkVisibility();
        updateActionBarFiltersLinkVisibility();
    }

    /**
     * Configured action bar elements get item id and order equal to their index in
     * _actionBarElements. The common operations link is added when its adapter holds any
     * operation, hidden or not, and the filters link only when the panel is the action bar caption
     * and holds filters; its order value 900 is below the 1000 given to operations.
     */
    public void onCreateActionBarMenu(Menu menu) {
        for (int i = 0; i < _actionBarElements.size(); i++) {
            createActionBarMenuItem(i, menu, _actionBarElements.get(i));
        }

        ActionBarOperationsPopupAdapter _popupAdapter = _actionBarOperations.get(STR_CommonOperationsLinkName);
        if ((_popupAdapter != null) && (_popupAdapter.getLinksCount() > 0) && (_actionBarOperationsLink != null)) {
            createActionBarMenuItem(2, 13265, 1000, menu, _actionBarOperationsLink);
        }

        if (getFilterPanel() != null && (getFilterPanel() instanceof ActivityCaption)) {
            if (getFilterPanel().getFiltersCount() > 0) {
                createActionBarMenuItem(1, 13212, 900, menu, _actionBarFiltersLink);
            }
        }
    }

    private void createActionBarMenuItem(int itemId, Menu menu, FormElement actionBarFormElement) {
        createActionBarMenuItem(0, itemId, itemId, menu, actionBarFormElement);
    }

    /**
     * Each item gets an empty title and the element's view as its action view. When the element
     * owns an operations adapter, the visible list is rebuilt first and the item is hidden if no
     * operation is visible.
     */
    private void createActionBarMenuItem(int groupId, int itemId, int order, Menu menu, FormElement actionBarFormElement) {
        MenuItem menuItem = menu.add(groupId, itemId, order, "");
        MenuItemCompat.setActionView(menuItem, actionBarFormElement.getView());
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (actionBarFormElement instanceof FormElementActionBarBase) {
            FormElementActionBarBase actionBarElement = (FormElementActionBarBase) actionBarFormElement;
            actionBarElement.setActionBarMenuItem(menuItem);
            if (_actionBarOperations.containsKey(actionBarFormElement.ElementId)) {
                _actionBarOperations.get(actionBarFormElement.ElementId).checkVisibleOperations();
                menuItem.setVisible(_actionBarOperations.get(actionBarFormElement.ElementId).getCount() > 0);
            }
        }
    }

    /**
     * The common id maps to the field, because the common link is not in _hierarchy; any other id
     * is looked up by name. Only FormElementActionBarLink elements are refreshed, using the
     * adapter's current visible list, so checkVisibleOperations must run first.
     */
    private void updateActionBarOperationLinkVisibility(String linkElemId) {
        ActionBarOperationsPopupAdapter adapter = _actionBarOperations.get(linkElemId);
        FormElement link = STR_CommonOperationsLinkName.equals(linkElemId) ? _actionBarOperationsLink : getElementByName(linkElemId);

        if (adapter != null && link instanceof FormElementActionBarLink) {
            ((FormElementActionBarLink) link).refreshView(adapter.getCount() > 0);
        }
    }

    private void updateActionBarFiltersLinkVisibility() {
        // The filters link is shown only when at least one filter is visible, for example 3
        // filters with 2 hidden gives 1 and the link stays shown.
        if (getFilterPanel() != null) {
            _actionBarFiltersLink.refreshView(getFilterPanel().getVisibleFiltersCount() > 0);
        }
    }

    /**
     * The settings data item is refreshed and every collection cleared, so repeated calls rebuild
     * from scratch. setRelations needs the full list, because a row may depend on a later row;
     * setGridLinks needs the gridElements filled during fillHierarchy; initialize then runs
     * parents before children. The finally block clears inGlobalRefresh even when a step throws.
     */
    public void buildHierarchy() throws Exception {
        inGlobalRefresh = true;

        try {
            _formDataItem.refresh();
            _hierarchy.clear();
            gridElements.clear();
            _actionBarElements.clear();
            _actionBarOperations.clear();
            Log.d("FormManager", "Initializing: " + _formId);
            fillHierarchy();
            setRelations();
            setGridLinks();
            initialize();
        } finally {
            inGlobalRefresh = false;
        }
    }

    /**
     * Only Grid, CustomGrid and MultiGrid elements receive links. A row "ordersGrid.open" of type
     * ActionLink on a Grid field is stored under "ordersGrid" and reaches the grid element only if
     * that element's ElementId is exactly "ordersGrid".
     */
    private void setGridLinks() {
        for (FormElement fe : _hierarchy) {
            if (fe instanceof FormElementGrid || fe instanceof FormElementCustomGrid || fe instanceof FormElementMultiGrid) {
                if (gridElements.containsKey(fe.ElementId)) {
                    fe.setActionLinks(gridElements.get(fe.ElementId));
                }
            }
        }
    }

    /**
     * Starts from roots only and recurses depth-first, so each parent is initialized before its
     * children, with the before and after handles around each element. An exception from an
     * element or handle stops the pass and reaches buildHierarchy.
     */
    private void initialize() throws Exception {
        for (FormElement fe : _hierarchy) {
            if (fe.parentFormElement == null) {
                Log.d("FormManager", "Initializing element: " + fe.ElementId);
                beforeInitializeHandle.onRefreshEvent(fe);
                fe.initialize();
                afterInitializeHandle.onRefreshEvent(fe);
                initializeChild(fe.childElements);
            }
        }
    }

    /**
     * Each child's parentFormElement is set by setRelations, so the log line can read the parent
     * id.
     */
    private void initializeChild(ArrayList<FormElement> fe) throws Exception {
        for (FormElement feInitialize : fe) {
            Log.d("FormManager", "Initializing child element: " + feInitialize.ElementId + " --> parent: " + feInitialize.parentFormElement.ElementId);
            beforeInitializeHandle.onRefreshEvent(feInitialize);
            feInitialize.initialize();
            afterInitializeHandle.onRefreshEvent(feInitialize);
            initializeChild(feInitialize.childElements);
        }
    }

    /**
     * Same root-first, depth-first walk as initialize, calling refresh instead. Link visibility is
     * recomputed afterwards, because element refreshes can change which operations are visible.
     */
    public void refresh() throws Exception {
        try {
            inGlobalRefresh = true;
            Log.d("FormManager", "Refreshing: " + _formId);
            for (FormElement fe : _hierarchy) {
                if (fe.parentFormElement == null) {
                    Log.d("FormManager", "Refreshing element: " + fe.ElementId);
                    beforeRefreshHandle.onRefreshEvent(fe);
                    fe.refresh();
                    afterRefreshHandle.onRefreshEvent(fe);
                    refreshChild(fe.childElements);
                }
            }

            updateActionBarOperationsLinkVisibility();
            updateActionBarFiltersLinkVisibility();
        } finally {
            inGlobalRefresh = false;
        }
    }

    /**
     * Rebuilds each adapter's visible list before updating its link, since
     * updateActionBarOperationLinkVisibility reads the count from that list.
     */
    private void updateActionBarOperationsLinkVisibility() {
        for (Map.Entry<String, ActionBarOperationsPopupAdapter> adapterEntry : _actionBarOperations.entrySet()) {
            adapterEntry.getValue().checkVisibleOperations();
            updateActionBarOperationLinkVisibility(adapterEntry.getKey());
        }
    }

    private void refreshChild(ArrayList<FormElement> fe) throws Exception {
        for (FormElement feRefresh : fe) {
            Log.d("FormManager", "Refreshing child element: " + feRefresh.ElementId + " --> parent: " + feRefresh.parentFormElement.ElementId);
            beforeRefreshHandle.onRefreshEvent(feRefresh);
            feRefresh.refresh();
            afterRefreshHandle.onRefreshEvent(feRefresh);
            refreshChild(feRefresh.childElements);
        }
    }

    /**
     * Ignored during a global pass. First, each visible element with skipAutoUpdate, other than
     * sender and its direct children, writes its data into the context so the following refreshes
     * see current values. Then sender's direct children are refreshed, and children that have
     * their own children recurse here, which repeats the context sweep and the visibility update
     * at each level.
     */
    public void refreshFrom(FormElement sender) throws Exception {
        if (inGlobalRefresh)
            return;

        for (FormElement fe : _hierarchy) {
            // Only direct children of sender are excluded; grandchildren and deeper elements still
            // take part in the sweep.
            if (!fe.equals(sender) && ((fe.parentFormElement == null) || (!fe.parentFormElement.equals(sender)))) {
                if (fe.skipAutoUpdate() && !fe.isNotVisible()) {
                    Log.d("FormManager", "Data to context from: " + fe.ElementId);
                    fe.dataToContext();
                }
            }
        }

        Log.d("FormManager", "Refreshing from: " + sender.ElementId);
        for (FormElement fe : sender.childElements) {
            Log.d("FormManager", "Refreshing from child: " + fe.ElementId + " --> parent: " + fe.parentFormElement.ElementId);
            beforeRefreshHandle.onRefreshEvent(fe);
            fe.refresh();
            afterRefreshHandle.onRefreshEvent(fe);

            if (fe.childElements.size() > 0) {
                this.refreshFrom(fe);
            }
        }

        updateActionBarOperationsLinkVisibility();
        updateActionBarFiltersLinkVisibility();
    }

    /**
     * DependentElements is used whole as one element id, so each element has at most one parent. A
     * row "cbCustomer" whose DependentElements is "cbRegion" becomes a child of cbRegion; an
     * unknown name leaves it a root. Children are added in hierarchy order, which sets their
     * initialize and refresh order.
     */
    private void setRelations() {
        for (FormElement fe : _hierarchy) {
            if (!CmnUtil.IsNullOrEmpty(fe.DependentElements)) {
                FormElement parentElement = getElementByName(fe.DependentElements);
                if (parentElement != null) {
                    parentElement.getChildElements().add(fe);
                    fe.setParentElement(parentElement);
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match returning the first element in row order; null when nothing
     * matches. The common operations and filters links are not in _hierarchy, so they cannot be
     * found here.
     */
    public FormElement getElementByName(String elemName) {
        for (FormElement fe : _hierarchy) {
            if (fe.ElementId != null) {
                if (fe.ElementId.equals(elemName)) {
                    return fe;
                }
            }
        }
        return null;
    }

    /**
     * CreateElement and the constructors it calls read the current row, so gotoRow must come
     * first. Rows that yield no element are dropped.
     */
    private void fillHierarchy() throws Exception {
        for (int i = 0; i < _formDataItem.getRowsCount(); i++) {
            _formDataItem.gotoRow(i);
            FormElement formElement = CreateElement();
            if (formElement != null)
                _hierarchy.add(formElement);
        }
    }

    /**
     * Dispatches on the first dot segment of ElementId and on ElementType. "filter.dateFrom"
     * becomes a filter; "actionbar.x", any ABOperation row, or "bottombar.save" with DisplayField
     * "$ic_save" on a form whose action bar is showing becomes an action bar element;
     * "ordersGrid.open" goes to createSimpleElement with "ordersGrid". split gives length 0 only
     * for an id made solely of dots.
     */
    private FormElement CreateElement() throws Exception {
        String elementId = (String) _formDataItem.getField("ElementId");
        String elementType = (String) _formDataItem.getField("ElementType");
        String[] elementCompoundName = elementId.split("\\.");

        if (elementCompoundName.length == 0)
            return null;
        else if (elementCompoundName[0].equalsIgnoreCase("filter")) {
            return createFilterElement(elementId, elementType);
        } else if (elementCompoundName[0].equalsIgnoreCase("actionbar") || elementType.equalsIgnoreCase("ABOperation") ||
                (isActionBarForm() && isBottomBarImage(elementId, _formDataItem.getField("DisplayField")))) {
            return createActionBarElement(elementId, elementType);
        } else {
            return createSimpleElement(elementType, elementCompoundName[0]);
        }
    }

    /**
     * True only for an ActionBarActivity whose support action bar exists and is showing.
     */
    protected boolean isActionBarForm() {
        if (_parentForm != null && _parentForm instanceof ActionBarActivity) {
            ActionBarActivity actBar = (ActionBarActivity) _parentForm;
            ActionBar activityActionBar = actBar.getSupportActionBar();
            return (activityActionBar != null && activityActionBar.isShowing());
        } else {
            return false;
        }
    }

    /**
     * Needs at least two segments with "bottombar" first and a non-empty DisplayField starting
     * with "$"; the display field is cast to String.
     */
    protected boolean isBottomBarImage(String elemId, Object displayField) {
        String[] elementCompoundName = elemId.split("\\.");
        if (elementCompoundName.length >= 2 && elementCompoundName[0].equalsIgnoreCase("bottombar") && !CmnUtil.IsNullOrEmpty(displayField)) {
            return ((String) displayField).startsWith("$");
        }

        return false;
    }

    /**
     * Returns null without an action bar, so all action bar rows are dropped. ActionLink and
     * ComboBox elements join _actionBarElements and later become menu items; ABOperation elements
     * go into a popup adapter instead; other types give null.
     */
    private FormElement createActionBarElement(String elemId, String elementType) throws Exception {
        FormElement frmEl = null;
        if ((_formActionBar == null)) {
            return null;
        }
        if (elementType.equalsIgnoreCase("ActionLink")) {
            frmEl = new FormElementActionBarLink(_formActionBar, _formDataItem.getRowAsKey(), this);
            _actionBarElements.add((FormElementActionBarLink) frmEl);
        } else if (elementType.equalsIgnoreCase("ComboBox")) {
            frmEl = new FormElementActionBarCombo(_formActionBar, _formDataItem.getRowAsKey(), this);
            _actionBarElements.add((FormElementActionBarCombo) frmEl);
        } else if (elementType.equalsIgnoreCase("ABOperation")) {
            frmEl = createActionBarOperation(elemId, _formDataItem.getRowAsKey());
        }

        return frmEl;
    }

    /**
     * The operation has no view of its own and is shown through the popup of its parent link. An
     * "Anchor" extended property selects that parent by name, and because the hierarchy is filled
     * row by row, only links from earlier rows can be found.
     */
    private FormElement createActionBarOperation(String elemId, DataKey elemData) {
        FormElementActionLinkGrid frmEl = new FormElementActionLinkGrid(null, _formDataItem.getRowAsKey(), this);

        String actionBarOperationsAnchor = "";
        FormElement lnkParent = null;
        if (frmEl.extProperties.containsKey("Anchor")) {
            actionBarOperationsAnchor = frmEl.extProperties.get("Anchor");

            if (!CmnUtil.IsNullOrEmpty(actionBarOperationsAnchor)) {
                lnkParent = getElementByName(actionBarOperationsAnchor);
                // An anchor that names an element other than an action bar link is ignored and the
                // common link is used.
                if ((lnkParent != null) && !(lnkParent instanceof FormElementActionBarLink)) {
                    lnkParent = null;
                }
            }
        }

        if (lnkParent == null) {
            lnkParent = this._actionBarOperationsLink;
        }

        frmEl.setParentElement(lnkParent);
        // The key is the parent's ElementId, which for the common link is
        // STR_CommonOperationsLinkName after its rename; an adapter is created on first use for
        // each parent.
        ActionBarOperationsPopupAdapter adapter = _actionBarOperations.get(lnkParent.ElementId);
        if (adapter == null) {
            adapter = new ActionBarOperationsPopupAdapter(this._parentForm, this);
            _actionBarOperations.put(lnkParent.ElementId, adapter);
        }

        adapter.addActionBarOperation(frmEl);

        return frmEl;
    }

    /**
     * Filter controls are created in code rather than taken from activity fields, and their views
     * are added to the filter panel under the full filter id, which filterVisibility later uses.
     * Unsupported types return null and register nothing.
     */
    private FormElement createFilterElement(String filterId, String filterType) throws Exception {
        FormElement frmEl = null;
        if (filterType.equalsIgnoreCase("ComboBox")) {
            frmEl = new FormElementComboBox(new ComboBox(_parentForm), _formDataItem.getRowAsKey(), this);
        } else if (filterType.equalsIgnoreCase("TextBox")) {
            frmEl = new FormElementTextBox(new EditText(_parentForm), _formDataItem.getRowAsKey(), this);
        } else if (filterType.equalsIgnoreCase("CheckBox")) {
            frmEl = new FormElementCheckBox(new CheckBox(_parentForm), _formDataItem.getRowAsKey(), this);
        } else if (filterType.equalsIgnoreCase("DateEdit")) {
            frmEl = new FormElementDateEditor(new DateEditorText(_parentForm), _formDataItem.getRowAsKey(), this);
        } else if (filterType.equalsIgnoreCase("ClassSelect")) {
            frmEl = new FormElementClassSelect(new ClassSelect(_parentForm), _formDataItem.getRowAsKey(), this);
        }

        if (frmEl != null) {
            IFilterPanel filterPanel = getFilterPanel();
            if (filterPanel != null) {
                filterPanel.addFilter(filterId, frmEl.getFilterLabel(), frmEl.getView());
            }
        }

        return frmEl;
    }

    /**
     * Falls back to the caption in the action bar unless a tablet has a "sideFilterPanel" field
     * whose element is not hidden. The first non-null result is cached, and a null one is not, so
     * the lookup repeats. When the first call comes from a filter row that precedes the
     * sideFilterPanel row, getElementByName finds no element yet and the side panel is chosen.
     */
    public IFilterPanel getFilterPanel() {
        if (_filterPanel != null) {
            return _filterPanel;
        }

        ActivityCaption activityCaption = (ActivityCaption) getFormElementViewById("formCaption");

        // If device is a phone, always return the action bar filter caption
        if (!CmnUtil.isTabletDevice(_parentForm)) {
            _filterPanel = activityCaption;
            return _filterPanel;
        }

        // If side panel is absent, always return the action bar filter caption
        FilterPanel sideFilterPanel = (FilterPanel) getFormElementViewById("sideFilterPanel");
        if (sideFilterPanel == null) {
            _filterPanel = activityCaption;
            return _filterPanel;
        }

        // If side panel is present but invisible, use action bar filter caption
        FormElement formElement = getElementByName("sideFilterPanel");
        // Visibility is checked only at this first lookup; later visibility changes do not switch
        // panels because of the cache.
        if (formElement != null && formElement.isNotVisible()) {
            _filterPanel = activityCaption;
            return _filterPanel;
        }

        // Side panel is present and visible, use this one
        _filterPanel = sideFilterPanel;
        return _filterPanel;
    }

    /**
     * elemId is the first dot segment, so several rows can resolve to one field, for example
     * "ordersGrid" and "ordersGrid.open". GridFilter needs a Fragment field and an
     * ActionBarActivity; the filter apply and reset buttons come from the filter panel; other rows
     * need a View field. A missing view or an unknown type returns null.
     */
    private FormElement createSimpleElement(String elementType, String elemId) throws Exception {
        View view = null;
        if (elementType.equalsIgnoreCase("GridFilter") && _parentForm instanceof ActionBarActivity) {
            Fragment fragment = this.getFormElementFragmentById(elemId);
            if (fragment == null) {
                Log.d("FormManager", elemId + "(" + elementType + ") not found");
                return null;
            }

            return new FormElementGridFilter(fragment, _formDataItem.getRowAsKey(), this);

        } else if (elemId.equalsIgnoreCase("btnFilterApply")) {
            if (getFilterPanel() != null) {
                view = getFilterPanel().getApplyButton(null, true);
            }
        } else if (elemId.equalsIgnoreCase("btnFilterReset")) {
            if (getFilterPanel() != null) {
                view = getFilterPanel().getResetButton(null, true);
            }
        }
        else {
            view = this.getFormElementViewById(elemId);
        }

        if (view == null) {
            Log.d("FormManager", elemId + "(" + elementType + ") not found");
            return null;
        }

        if (elementType.equalsIgnoreCase("Grid")) {
            return new FormElementGrid(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("CustomGrid")) {
            return new FormElementCustomGrid(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("ListBox")) {
            return new FormElementListBox(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("MultiGrid")) {
            return new FormElementMultiGrid(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("ActionLinkField") && (view instanceof Grid || view instanceof CustomGrid || view instanceof MnViewPager)) {
            return this.appendGridLink(view, elemId);
        } else if (elementType.equalsIgnoreCase("ActionLink") && (view instanceof Grid || view instanceof CustomGrid || view instanceof MnViewPager)) {
            return this.appendGridLink(view, elemId);
        } else if (elementType.equalsIgnoreCase("ActionLink")) {
            return new FormElementActionLink(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("ImageButton")) {
            return new FormElementImageButton(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("ComboBox")) {
            return new FormElementComboBox(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("Label")) {
            return new FormElementLabel(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("Button")) {
            return new FormElementButton(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("TextBox")) {
            return new FormElementTextBox(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("CheckBox")) {
            return new FormElementCheckBox(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("Layout")) {
            return new FormElementLayout(view, _formDataItem.getRowAsKey(), this);
        } else if (elementType.equalsIgnoreCase("MultiSelCombo")) {
            return new FormElementMultiSelectCombo(view, _formDataItem.getRowAsKey(), this);
        } else
            return null;
    }

    /**
     * The link is stored under the field name and also returned, so it joins _hierarchy like any
     * other element.
     */
    private FormElement appendGridLink(View view, String elemId) {
        FormElementActionLinkGrid frmElem = new FormElementActionLinkGrid(view, _formDataItem.getRowAsKey(), this);
        if (!gridElements.containsKey(elemId)) {
            gridElements.put(elemId, new ArrayList<FormElementActionLinkGrid>());
        }
        gridElements.get(elemId).add(frmElem);
        return frmElem;
    }

    /**
     * Only the first field named "formactionbar", in any case, is checked; a null, non-ActionBar
     * or inaccessible value ends the search, logs a warning and returns null.
     */
    private ActionBar getFormActionBar() {
        for (Field fld : _formFields) {
            if (!fld.getName().equalsIgnoreCase("formactionbar"))
                continue;
            try {
                fld.setAccessible(true);
                Object oValue = fld.get(_parentForm);
                if (oValue != null && oValue instanceof ActionBar)
                    return (ActionBar) oValue;
            } catch (IllegalAccessException e) {
            }
            break;
        }

        Log.w(getClass().getName(), String.format("Missing ActionBar for form: %1s", _parentForm.getLocalClassName()));
        return null;
    }

    /**
     * Activity fields are searched first; action bar links are a fallback for ids that have no
     * field.
     */
    protected View getElementViewByElementId(String elementId) {
        View resultView = this.getFormElementViewById(elementId);
        if (resultView == null) {
            resultView = this.getActionBarElementViewById(elementId);
        }

        return resultView;
    }

    /**
     * Only ActionLink-type action bar elements are matched, with a case-sensitive id comparison.
     */
    protected View getActionBarElementViewById(String elementId) {
        for (FormElementActionBarBase element : _actionBarElements) {
            if (element instanceof FormElementActionBarLink) {
                if (((FormElementActionBarLink) element).ElementId.equals(elementId)) {
                    return element.getView();
                }
            }
        }

        return null;
    }

    protected View getFormElementViewById(String elementId) {
        return (View) this.getFormElementById(elementId, true);
    }

    protected Fragment getFormElementFragmentById(String elementId) {
        return (Fragment) this.getFormElementById(elementId, false);
    }

    /**
     * Field names match case-insensitively, and the search stops at the first name match even when
     * its value is null or of the wrong kind. Because superclass fields come first in _formFields,
     * a superclass field wins over a same-named field in a subclass.
     */
    private Object getFormElementById(String elementId, boolean requestView) {
        for (Field fld : _formFields) {
            if (!fld.getName().equalsIgnoreCase(elementId)) {
                continue;
            }

            try {
                fld.setAccessible(true);
                Object fldValue = fld.get(_parentForm);
                if ((requestView && (fldValue != null) && (fldValue instanceof View)) ||
                        (!requestView && (fldValue != null) && (fldValue instanceof Fragment))) {
                    return fldValue;
                }
            } catch (IllegalAccessException e) {
                // Ignore
            }

            break;
        }

        Log.w(getClass().getName(), String.format("Missing form element fragment: %1s", elementId));
        return null;
    }

    public MADataContext getContext() {
        return _formContext;
    }

    public FormResourceProvider getRP() {
        return _formResourceProvider;
    }

    /**
     * True only when a listener is set and reports that the info for these rules is not ready.
     */
    public boolean isNeedLoadAdditionalInfo(DataKey keyRules) {
        return ((onLoadAdditionalInfoListener != null) && !onLoadAdditionalInfoListener.checkInfoState(keyRules));
    }

    /**
     * Uses the element's rules key, or null when it has no update rules. Non-MnBaseForm activities
     * skip loading and run the callback directly; otherwise the load service receives the element
     * and id to use once loading ends.
     */
    public void executeCallback(FormElement formElement, String elemId) {
        if (!isNeedLoadAdditionalInfo(formElement.getUpdateRules() != null ? formElement.getUpdateRules().getRulesKey() : null)) {
            doExecuteCallback(formElement, elemId);
        } else {
            if (!(_parentForm instanceof MnBaseForm)) {
                doExecuteCallback(formElement, elemId);
                return;
            }

            final AdditionalInfoLoadDataService additionalInfoLoadDataService = new AdditionalInfoLoadDataService(new OnSyncDirectConnector(_parentForm), (MnBaseForm) _parentForm, this, formElement, elemId);
            doOnSyncLoadProcess(additionalInfoLoadDataService);
        }
    }

    /**
     * Same decision as executeCallback, keyed on elemData; the load service carries the navigation
     * arguments instead of an element.
     */
    public void navigateForm(String activatingElementId, String formId, DataKey elemData) throws ClassNotFoundException, MAException {
        if (!isNeedLoadAdditionalInfo(elemData)) {
            doNavigateForm(activatingElementId, formId, elemData);
        } else {
            if (!(_parentForm instanceof MnBaseForm)) {
                doNavigateForm(activatingElementId, formId, elemData);
                return;
            }

            final AdditionalInfoLoadDataService additionalInfoLoadDataService = new AdditionalInfoLoadDataService(new OnSyncDirectConnector(_parentForm), (MnBaseForm) _parentForm, this, activatingElementId, formId, elemData);
            doOnSyncLoadProcess(additionalInfoLoadDataService);
        }
    }

    /**
     * On a failure the error is alerted and logged, the progress dialog dismissed and the listener
     * told, then a second alert is shown whose callback calls doNavigate(true) on the service.
     */
    private void doOnSyncLoadProcess(final AdditionalInfoLoadDataService additionalInfoLoadDataService) {
        additionalInfoLoadDataService.setOnLoadAdditionalInfoListener(onLoadAdditionalInfoListener);

        try {
            additionalInfoLoadDataService.getAdditionalInfo();
        } catch (Exception ex) {
            CmnUtil.showAlertMessage(_parentForm, ex.toString());
            LogHelper.ExceptionWrite(ex);
            additionalInfoLoadDataService.dismissProgressDialog();
            if (onLoadAdditionalInfoListener != null) {
                onLoadAdditionalInfoListener.errorLoadInfo();
            }

            CmnUtil.showAlertMessage(_parentForm, ex.toString(), new CmnUtil.DialogCallback() {
                @Override
                public void onDialogSelect(boolean isSuccess) {
                    additionalInfoLoadDataService.doNavigate(true);
                }
            });
        }
    }

    /**
     * Calls a public method of the activity class, inherited ones included, whose name is elemId
     * and whose only parameter is a FormElement, for example onSaveClick(FormElement). A missing
     * method or any failure is alerted and logged instead of thrown; InvocationTargetException is
     * unwrapped so the message shows the method's own exception.
     */
    public void doExecuteCallback(FormElement formElement, String elemId) {
        Method methodObject = null;
        Class<?> formClass = _parentForm.getClass();
        try {
            methodObject = formClass.getMethod(elemId, FormElement.class);
        } catch (NoSuchMethodException e) {
            CmnUtil.showAlertMessage(_parentForm, e.toString());
            LogHelper.ExceptionWrite(e);

            return;
        }

        try {
            methodObject.invoke(_parentForm, formElement);
        } catch (InvocationTargetException ex) {
            Throwable causeEx = ex.getCause();
            if (causeEx == null) causeEx = ex;

            CmnUtil.showAlertMessage(_parentForm, causeEx.toString());
            LogHelper.ExceptionWrite(causeEx);
        } catch (Exception e) {
            CmnUtil.showAlertMessage(_parentForm, e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }

    /**
     * formId syntax: a leading "*" selects request code 2 instead of 0, every "*" is removed, and
     * a name without a dot gets the forms package prefix. For example, "*OrderForm" starts
     * com.velbetra.agent.forms.OrderForm with request code 2. Parameters travel through the
     * application context under a name derived from the target class; the intent carries only
     * "ParametersPassed" = 1.
     */
    public void doNavigateForm(String activatingElementId, String formId, DataKey elemData) throws ClassNotFoundException, MAException {
        // Set before the class lookup, so a ClassNotFoundException still leaves it changed.
        _activatingElementId = activatingElementId;
        Log.d("FormManager", "navigating to form: " + formId);
        Class<?> formClass = null;
        boolean bClearStack = formId.startsWith("*");

        String strFormTypeName = formId.replace("*", "");
        if (!strFormTypeName.contains("."))
            strFormTypeName = "com.velbetra.agent.forms." + strFormTypeName;

        formClass = Class.forName(strFormTypeName);

        DataKey keyFormParamsInput = elemData;
        String strFormParamsInputName = CmnUtil.getInputFormParamsFieldName(formClass);
        // The application-wide context holds one value per target class name, so a second
        // navigation to the same class replaces the earlier parameters.
        VelbetraApplication.Current().getContext().set(strFormParamsInputName, keyFormParamsInput);
        Intent intent = new Intent(_parentForm, formClass);
        intent.putExtra("ParametersPassed", 1);
        _parentForm.startActivityForResult(intent, bClearStack ? 2 : 0);
        Log.d("FormManager", "form removed from stack: " + _formId);
    }

    public boolean isConditionTrue(String condition) {
        return _conditionChecker.checkCondition(condition);
    }

    /**
     * Runs only when the application context holds "OutputFormParams" and an activating element is
     * known; the value is read but not removed. The return listener runs first. Selection elements
     * and grids handle the result themselves; any other element takes it as its rules key and the
     * whole form is refreshed.
     */
    public void returnForm() throws Exception {
        DataKey formParamsOutput = (DataKey) VelbetraApplication.Current().getContext().get("OutputFormParams");
        if (formParamsOutput != null && _activatingElementId != null) {
            Log.d("FormManager", "Returning from form: " + _activatingElementId);
            if (onReturnForm != null)
                onReturnForm.onReturnFromForm();

            FormElement formElement = getElementByName(_activatingElementId);
            if (formElement != null) {
                if (formElement instanceof FormElementClassSelect) {
                    ((FormElementClassSelect) formElement).onReturnFromSelectForm(formParamsOutput);
                } else if (formElement instanceof FormElementGrid) {
                    ((FormElementGrid) formElement).onReturnFromCellLink(formParamsOutput);
                } else if (formElement instanceof FormElementCustomGrid) {
                    ((FormElementCustomGrid) formElement).onReturnFromCellLink(formParamsOutput);
                } else if (formElement instanceof FormElementMultiGrid) {
                    ((FormElementMultiGrid) formElement).onReturnFromCellLink(formParamsOutput);
                } else {
                    formElement.updateRules.setRulesKey(formParamsOutput);
                    this.refresh();
                }
            }
        }
    }

    public void storeOutputResult() throws MAException {
        storeOutputResult(_formContext);
    }

    /**
     * Builds a DataKey from the whole context and stores it under "OutputFormParams", the key
     * returnForm of the calling form reads.
     */
    public static void storeOutputResult(MADataContext data) throws MAException {
        DataKey outputParamsKey = new DataKey();
        outputParamsKey.set(data, true);
        VelbetraApplication.Current().getContext().set("OutputFormParams", outputParamsKey);
    }

    /**
     * Elements without a data item are ignored; the first modified data item found returns true.
     */
    public boolean hasModifiedItems() {
        for (FormElement fi : this._hierarchy) {
            DataItem elementDataItem = fi.getDataItem();
            if ((elementDataItem != null) && elementDataItem.isModified()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The switch compares case-sensitively, while createSimpleElement matches these button ids in
     * any case.
     */
    public void closeFilterPanel(String elementId) {
        if (CmnUtil.IsNullOrEmpty(elementId))
            return;

        switch (elementId) {
            case "btnFilterApply":
            case "btnFilterReset":
                if (getFilterPanel() != null) {
                    getFilterPanel().hideFilterPanel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only names starting with "filter", compared case-sensitively, are passed on, whole, to the
     * panel, matching the ids given to addFilter.
     */
    public void filterVisibility(String filterName, boolean show) {
        if (!CmnUtil.IsNullOrEmpty(filterName) && filterName.startsWith("filter")) {
            IFilterPanel sideFilterPanel = getFilterPanel();
            if (sideFilterPanel != null)
                sideFilterPanel.setFilterVisibility(filterName, show);
        }
    }

    /**
     * Compares with equals and returns the first element in row order whose view matches, or null.
     */
    public FormElement getElementByView(View view) {
        for (FormElement formElement : _hierarchy) {
            if (formElement.getView() != null && formElement.getView().equals(view))
                return formElement;
        }

        return null;
    }

    /**
     * Refreshes this element alone: no children, no refresh handles, no inGlobalRefresh guard.
     * With ifVisible true, hidden elements are skipped. Errors are alerted and logged, not thrown.
     */
    public void refreshFormElement(String elementId, boolean ifVisible) {
        FormElement formElement = this.getElementByName(elementId);
        if (formElement != null) {
            try {
                if (!ifVisible || !formElement.isNotVisible()) {
                    formElement.refresh();
                }
            } catch (Exception ex) {
                CmnUtil.showAlertMessage(_parentForm, ex.toString());
                LogHelper.ExceptionWrite(ex);
            }
        }
    }

    public void setOnReturnFormListener(IOnReturnForm returnFormListener) {
        onReturnForm = returnFormListener;
    }

    public void setOnLoadAdditionalInfoListener(OnLoadAdditionalInfoListener onLoadAdditionalInfoListener) {
        this.onLoadAdditionalInfoListener = onLoadAdditionalInfoListener;
    }

    /**
     * The before and after refresh handles run around each element refresh in refresh,
     * refreshChild and refreshFrom.
     */
    public void setBeforeRefresh(RefreshHandle handle) {
        beforeRefreshHandle = handle;
    }

    public void setAfterRefresh(RefreshHandle handle) {
        afterRefreshHandle = handle;
    }

    /**
     * The initialize handles run around each element's initialize during buildHierarchy.
     */
    public void setBeforeInitialize(RefreshHandle handle) {
        beforeInitializeHandle = handle;
    }

    public void setAfterInitialize(RefreshHandle handle) {
        afterInitializeHandle = handle;
    }

    public String str(String key) {
        return FormManager.str(_formResourceProvider, key);
    }

    /**
     * Reads the resource string for key and converts its stored new-line markers with
     * CmnUtil.convertNewLinesFromSQL.
     */
    public static String str(FormResourceProvider rp, String key) {
        return CmnUtil.convertNewLinesFromSQL(rp.getStringValue(key));
    }

    /**
     * An exception thrown by a handle stops the current walk and propagates to the caller of
     * buildHierarchy, refresh or refreshFrom.
     */
    public static interface RefreshHandle {
        void onRefreshEvent(FormElement sender) throws Exception;
    }

    public static interface IOnReturnForm {
        void onReturnFromForm();
    }

    /**
     * In this class only checkInfoState and errorLoadInfo are called; the listener is also handed
     * to the load service.
     */
    public static interface OnLoadAdditionalInfoListener {
        String getDownloadMessage();

        String getOnSyncMethodName();

        MADataContext getLoadCommandContext(DataKey elemData);

        boolean checkInfoState(DataKey keyRules);

        boolean successLoadInfo(DataKey elemData);

        void errorLoadInfo();
    }

    /**
     * Holds all operations of one anchor link but exposes only visible ones: positions map through
     * _visibleOperations to indexes in the full list, and that list starts empty until
     * checkVisibleOperations runs.
     */
    public static class ActionBarOperationsPopupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private ArrayList<FormElementActionLinkGrid> _actionBarOperationList = new ArrayList<FormElementActionLinkGrid>();
        private ArrayList<Integer> _visibleOperations;
        private int _itemLayout;
        private FormManager _formManager;

        private LayoutInflater mInflater;

        public ActionBarOperationsPopupAdapter(Context context, FormManager formManager) {
            _formManager = formManager;
            _itemLayout = R.layout.popup_list_element_aboperation;
            mInflater = LayoutInflater.from(context);
            _visibleOperations = new ArrayList<Integer>();
        }

        /**
         * Must be called again after visibility changes. For operations [A hidden, B, C] the list
         * becomes [1, 2], getCount gives 2 and position 0 maps to B.
         */
        public void checkVisibleOperations() {
            _visibleOperations.clear();
            for (int i = 0; i < _actionBarOperationList.size(); i++) {
                if (!_actionBarOperationList.get(i).isNotVisible()) {
                    _visibleOperations.add(i);
                }
            }
        }

        public void addActionBarOperation(FormElementActionLinkGrid link) {
            _actionBarOperationList.add(link);
        }

        /**
         * Counts hidden operations too; onCreateActionBarMenu uses it to decide whether the common
         * link gets a menu item.
         */
        public int getLinksCount() {
            return _actionBarOperationList.size();
        }

        @Override
        public int getCount() {
            return _visibleOperations.size();
        }

        @Override
        public Object getItem(int position) {
            return getFormElementLink(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given; the title and icon come from the link's action item, and
         * the icon view is hidden when there is no icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(_itemLayout, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            String title = getFormElementLink(position).getActionItem().getTitle();
            if (tv != null) tv.setText(title);

            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_icon);
            Drawable icon = getFormElementLink(position).getActionItem().getIcon();
            if (icon != null) {
                iv.setImageDrawable(icon);
                iv.setVisibility(View.VISIBLE);
            } else
                iv.setVisibility(View.GONE);

            return convertView;
        }

        private FormElementActionLinkGrid getFormElementLink(int position) {
            return _actionBarOperationList.get(_visibleOperations.get(position));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FormElementActionLinkGrid linkElement = getFormElementLink(position);
            linkElement.executeLinkAction();
        }
    }
}
