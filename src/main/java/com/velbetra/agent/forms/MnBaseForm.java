/*
 * Base activity for data-driven forms. onCreate reads intent extras (close-app flag, passed
 * parameter key, return-to-main flag), inflates layoutId, sets up the support action bar, an
 * optional navigation drawer and top and bottom toolbars, then builds the form through a
 * FormManager that shares formContext, calling the overridable hooks onCreatingView, onResolveView
 * and onCreated in that order. Success, cancel, back key and onActivityResult either set a result
 * code and finish, or bring the main form back. It also serves as FormManager's additional-info
 * listener once checkOnSyncLoadDataListener registers it, checking and updating a client address's
 * info status through data items, and tracks time-zone changes and the application's
 * current-activity reference.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;
import Common.FileViewer;
import Common.Print.ReportBuilder;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.velbetra.agent.Controls.ActivityCaption;
import com.velbetra.agent.Controls.FilterPanel;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.MnTextFilterFragment;
import com.velbetra.agent.Controls.TopBar;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.DefaultMenuBuilder;
import com.velbetra.agent.FormEngine.DefaultMenuFragment;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.FormEngine.FormElementCustomGrid;
import com.velbetra.agent.FormEngine.FormElementGrid;
import com.velbetra.agent.FormEngine.FormElementLabel;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.GeoService.GeoManager;

import java.util.TimeZone;

public class MnBaseForm extends ActionBarActivity implements IMnBaseForm, FormManager.OnLoadAdditionalInfoListener{
	protected ActionBar formActionBar;	
	/**
	 * Layout passed to setContentView in onCreate; a subclass can assign another id any time
	 * before onCreate runs.
	 */
	protected int layoutId = R.layout.generic_form;	
	private FileViewer _fileViewer;
	/**
	 * Read from the "ReturnToMainForm" extra; when true, both returnSuccess and doReturnCancel
	 * bring back the main form instead of finishing with a result code.
	 */
	private boolean returnToMainForm;
	/**
	 * UTC offset in milliseconds, taken at the start of onCreate; onResume compares the current
	 * offset with it.
	 */
	private int startTimeZone;
	
	/**
	 * initDefaultMenuFragment sets this to false once the drawer menu is set up, so the bottom
	 * toolbar later skips building a second copy of the default menu.
	 */
	public boolean useDefaultMenuBuilder = true; 
	
	protected MnTextFilterFragment textGridFilter;	
	protected FilterPanel sideFilterPanel;
	
	protected FormManager formManager; 	
	/**
	 * Created at construction, so initMnFormContext fills it before onCreate; FormManager and
	 * every data query in this class work on this same instance.
	 */
	protected MADataContext formContext = new MADataContext();
	private TopBar topBar; 	
	private TopBar bottomBar;
	protected ActivityCaption formCaption;	
	protected DrawerLayout _drawerLayout;
	protected ActionBarDrawerToggle _drawerToggle;
	private String formTitle = null;
	
	//режим загрузки доп. информации при открытии формы (0, 1 или 2)
	protected int _defaultOnSyncLoadMode = 0;

	/**
	 * Filled only from a label caption element; when empty, getOnSyncMethodName returns its fixed
	 * default name.
	 */
	private String _onSyncLoadMethodName = CmnUtil.EmptyString;
	
	private DefaultMenuBuilder _menuBuilder = new DefaultMenuBuilder(this);
	
	
	/**
	 * Fills formContext while the activity is being constructed, before any lifecycle callback.
	 */
	public MnBaseForm(){
		super();
		initMnFormContext(formContext);
	}
	
	
	/**
	 * Writes the client app version name and code plus the personnel parameters into the given
	 * context. A failure in fillMnPars is logged and the version values are still written, so the
	 * caller always gets at least those fields.
	 */
	public static void initMnFormContext(MADataContext formContext){
		//мобильный агент
		formContext.set("ClientAppVersion", MnGlobals.getInstance().Pars.VelbetraVersion);
		//параметры персонала
		try {
			fillMnPars(formContext);
		}
		catch (Exception e) {
			LogHelper.ExceptionWrite(e);
		}
		//версия клиентского приложения
		formContext.set("ClientAppVersion", MnGlobals.getInstance().Pars.VelbetraVersion);
		formContext.set("ClientAppVersionCode", getAppVersionCode());
	}
	
	
	/**
	 * Looks up the installed package's versionCode; any exception is logged and -1 is returned, so
	 * callers always get a number.
	 */
	private static int getAppVersionCode(){
		Context context = null;
		int versionCode;
		try{
			context = VelbetraApplication.Current().getApplicationContext();
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; 
		}
		catch (Exception e){
			LogHelper.ExceptionWrite(e);
			versionCode = -1;
		}
		
		return versionCode;
	}
	
	
	/**
	 * Runs the "Pars.Get" data item and copies its single-row result into the context with
	 * scalarToContext; exceptions go to the caller.
	 */
	public static void fillMnPars(MADataContext formContext) throws Exception{
		DataItem di;
		
		di = formContext.getDataItem("Pars.Get");
		di.refresh();
		di.scalarToContext();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Taken before the close-app check below, so the offset is set even when the method
			// returns early.
			startTimeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis());

			if (getIntent() != null) {
				// The static CloseApplicationNow(Activity) sets this extra when it restarts the
				// main form; that form then closes the application and builds no UI.
				boolean isClose = getIntent().getBooleanExtra("MN_CLOSE_APP", false);
				if (isClose) {
					CloseApplicationNow();
					return;
				}
			}
			
			//сбрасываем флаг показа сообщения о сохранении графика
			CmnUtil.setSaveScheduleMessageShownFlag(false);

			// A calling form passes its parameter key through the application context under a
			// property name derived from this class; it is applied only when ParametersPassed is
			// positive and that property exists.
			int isParametersPassed = getIntent().getIntExtra("ParametersPassed", 0);
			returnToMainForm = getIntent().getBooleanExtra("ReturnToMainForm", false);
			String inputParamsName = CmnUtil.getInputFormParamsFieldName(this.getClass());  
			
			if (isParametersPassed > 0 && VelbetraApplication.Current().getContext().IsProperty(inputParamsName)){
				DataKey key = (DataKey)VelbetraApplication.Current().getContext().get(inputParamsName);
				formContext.setKey(key);
			}
			
			// requestWindowFeature only has effect before setContentView, which is why this check
			// comes first.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			
			// Stored as 1 or 0 so data queries can read it as an integer flag.
			formContext.set("IsTabletDevice", CmnUtil.isTabletDevice(this) ? 1 : 0);
			
			setContentView(layoutId);

			formActionBar = getSupportActionBar();
			formActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_caption_background));
			formActionBar.setDisplayHomeAsUpEnabled(false);
			formActionBar.setIcon(null);
			formActionBar.setDisplayUseLogoEnabled(false);
			
			// Must run before the bottom toolbar block, because it may clear
			// useDefaultMenuBuilder, which decides whether that bar gets the default menu.
			initDefaultMenuFragment();
			
			textGridFilter = (MnTextFilterFragment) getSupportFragmentManager().findFragmentById(R.id.filterTextFragment);
			
			View sidePanel = findViewById(R.id.sideFilterPanel);
			if(sidePanel != null){
				sideFilterPanel = (FilterPanel) sidePanel;
			}

			bottomBar = (TopBar)findViewById(R.id.bottom_toolbar);
			if(bottomBar != null) {
				bottomBar.setFitToScreenMode(false);
				bottomBar.setFillEmptySpaceMode(true);
				
				if (useDefaultMenuBuilder) {
					_menuBuilder.buildMenu(bottomBar);
				}
			}
			
			topBar = (TopBar)findViewById(R.id.top_toolbar);
			if(topBar != null) {
				topBar.setFitToScreenMode(false);
				topBar.setFillEmptySpaceMode(true);
			}

			formCaption = (ActivityCaption)findViewById(R.id.formCaption);
			
			// FormManager has to exist before the hooks run; the order is onCreatingView,
			// onResolveView, buildHierarchy, then restoring saved state.
			formManager = new FormManager(this, formContext);
			onCreatingView(savedInstanceState);
			
			onResolveView();
			
			formManager.buildHierarchy();
			formManager.onRestoreInstanceState(savedInstanceState);
			
			if (formCaption != null){
				// The action bar shows the caption element's text as its title.
				formActionBar.setTitle(formCaption.getCaptionLabel().getText());
			}
			
			// The logo check below reads the display options only after onCreated, so a subclass
			// that turns on logo display there gets the accept indicator.
			onCreated();
			
			// With this support library the logo is a picture only: a form whose logo is its accept
			// action (android.R.id.home) gets it as the home button, which can be tapped.
			if ((formActionBar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0) {
				formActionBar.setHomeAsUpIndicator(R.drawable.ic_bar_accept);
				formActionBar.setDisplayHomeAsUpEnabled(true);
			}
			
			//проверка - если на форме элемент ActivityCaption с настройкой загрузки данных перед и/или после синхронихации
			checkOnSyncLoadDataListener();
			
			CmnUtil.checkOldApp(this);
		}
		catch(Exception e){
			// Any failure while creating is shown to the user and logged; the activity stays open
			// with whatever was built up to that point.
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
    }
	
	
	/**
	 * The form registers as additional-info listener only when the element named "formCaption" has
	 * an "OnSyncLoad" property. Value "1" or "2" selects that mode, and anything else, null
	 * included, gives mode 0. The method name is taken only from a label element whose MethodName
	 * is non-empty.
	 */
	private void checkOnSyncLoadDataListener(){
		FormElement fe = formManager.getElementByName("formCaption");
		if (fe != null && fe.extProperties.containsKey("OnSyncLoad")){
			formManager.setOnLoadAdditionalInfoListener(this);
			
			Object value = fe.extProperties.get("OnSyncLoad");
			if (value != null && value.toString().equals("1"))
				_defaultOnSyncLoadMode = 1;
			else if (value != null && value.toString().equals("2"))
				_defaultOnSyncLoadMode = 2;
			else
				_defaultOnSyncLoadMode = 0;
			
			if (!CmnUtil.IsNullOrEmpty(fe.MethodName) && fe instanceof FormElementLabel)
			{
				_onSyncLoadMethodName = ((FormElementLabel)fe).getActivityCaptionConditionalMethod();
			}
		}
	}
	
	
	public int getDefaultOnSyncLoadMode(){
		return _defaultOnSyncLoadMode;
	}


	/**
	 * Drawer setup needs both the drawer_layout view and the default_menu_fragment; if either is
	 * missing it returns early and useDefaultMenuBuilder stays true, so the bottom toolbar gets
	 * the default menu instead.
	 */
	private void initDefaultMenuFragment() {
		if (!useDefaultMenuBuilder) {
			return;
		}
		
		_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		if (_drawerLayout == null) {
			return;
		}
		
		Fragment defaultMenuFragment = getSupportFragmentManager().findFragmentById(R.id.default_menu_fragment);
		
		if (defaultMenuFragment == null) {
			return;
		}
		
		// Both accessibility descriptions use the same loading_data string, and the open and close
		// callbacks do nothing beyond the toggle's own behaviour.
		_drawerToggle = new ActionBarDrawerToggle(
				this,
				_drawerLayout,
				R.drawable.ic_drawer,
				R.string.loading_data,
				R.string.loading_data) {

			@Override
			public void onDrawerClosed(View view) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};

		
		_drawerLayout.setDrawerListener(_drawerToggle);

		((DefaultMenuFragment)defaultMenuFragment).setParentForm(this);
		
		// Shows the home button so the drawer toggle's icon appears, then clears the flag so the
		// default menu is not built twice.
		formActionBar.setDisplayHomeAsUpEnabled(true);
		
		useDefaultMenuBuilder = false;

	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (_drawerToggle != null)
			_drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (_drawerToggle != null)
			_drawerToggle.onConfigurationChanged(newConfig);
	}

    @Override 
	public boolean onCreateOptionsMenu(Menu menu){
    	// Returns false while formManager is still null, which happens when onCreate failed before
    	// creating it, so no menu is shown.
    	if (formManager == null)
    		return false;
    	formManager.onCreateActionBarMenu(menu);
    	return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		formManager.onPrepareActionBarMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When a drawer toggle exists it handles taps on the home button; every other item goes to
		// the default handling.
		if (_drawerToggle == null || !_drawerToggle.onOptionsItemSelected(item))
			return super.onOptionsItemSelected(item);
		else
			return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle paramBundle) {
		// Only FormManager writes state here, and only when it exists.
		if (formManager != null)
			formManager.onSaveInstanceState(paramBundle);
	}

	/**
	 * Clears the FileViewer cache and creates the viewer that onViewFile uses; a subclass that
	 * overrides this without calling super leaves _fileViewer null.
	 */
	protected void onCreated() {
		FileViewer.clearFileCache();
		_fileViewer = new FileViewer(this);
	}

	/**
	 * Hook called after onCreatingView and before FormManager builds its element hierarchy.
	 */
	protected void onResolveView(){		
	}
	
	
	/**
	 * Hook called right after FormManager is created, with the same saved state that FormManager
	 * restores later.
	 */
	protected void onCreatingView(Bundle savedInstanceState){		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// проверяем часовой пояс
		int currentTimeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// If the zone changed, the change is logged, a non-cancelable message is shown, and this
		// form is not registered as current activity. Integer division truncates toward zero:
		// 10800000 ms gives 3 and 0, and -16200000 ms gives -4 and -30.
		if (currentTimeZone != startTimeZone) {
			int startTimeZoneHours = startTimeZone / (3600 * 1000);
			int startTimeZoneMinutes = (startTimeZone % (3600 * 1000)) / (60 * 1000);
			int currentTimeZoneHours = currentTimeZone / (3600 * 1000);
			int currentTimeZoneMinutes = (currentTimeZone % (3600 * 1000)) / (60 * 1000);
			String extData = this.getClass().getSimpleName()+"/"+String.format("Start: %s.%s current: %s.%s.",
									startTimeZoneHours, startTimeZoneMinutes,
									currentTimeZoneHours, currentTimeZoneMinutes);
			CmnUtil.writeActionInPPCLog("TimeZoneChanged", "ChangeTimeZoneOnForm", extData);

			CmnUtil.showAlertNonCancelableMessageActivity(String.format(
					MnGlobals.str("dbr_message_timeZoneChanged"),
					startTimeZoneHours, startTimeZoneMinutes,
					currentTimeZoneHours, currentTimeZoneMinutes),
					1);
		} else {
			try{
				// This form becomes the application's current activity only when the time zone is
				// unchanged.
				VelbetraApplication.Current().setCurrentActivity(this);
			}
			catch(Exception ex){
				CmnUtil.showAlertMessage(this, ex.getMessage());
				LogHelper.ExceptionWrite(ex);
			}
		}
	}


	@Override
	protected void onPause() {
		// The reference is cleared before super.onPause runs.
		clearActivityReferences();
		
		super.onPause();		
	}


	@Override
	protected void onDestroy() {
		if (_fileViewer != null) {
			_fileViewer.unbindService();
		}
		
		clearActivityReferences();
		
		super.onDestroy();
	}
	
	
	/**
	 * Clears the application's current activity only when it is this instance, so a form pausing
	 * after another form has registered does not wipe the newer reference.
	 */
	private void clearActivityReferences(){
		try{
			Activity currActivity = VelbetraApplication.Current().getCurrentActivity();
			if (currActivity != null && currActivity.equals(this)){
				VelbetraApplication.Current().setCurrentActivity(null);
			}
		}
		catch(Exception ex){
			LogHelper.ExceptionWrite(ex);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//результат с формы фильтра
		if (textGridFilter != null && (requestCode == MnTextFilterFragment.REQUEST_CODE || requestCode == MnTextFilterFragment.REQUEST_CODE_FRAGMENT)){
			// Filter results go to the text filter fragment and go no further.
			textGridFilter.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		//возврат с обычной формы
		if(requestCode == 2){
			try {
				setResultCode(resultCode);
				Log.d("FormManager", "form removed from stack: " + getClass().getSimpleName());
				finish();
			} catch (Exception e) {
				LogHelper.ExceptionWrite(e);
			}
			return;
		}
		
		// Zero, which doReturnCancel uses, and negative results are ignored; positive results let
		// FormManager handle the return from a picker or grid form.
		if (resultCode <= 0){
			return;
		}
		
		//возврат с формы,запущенной из поля выбора или с таблицы
		try {
			formManager.returnForm();
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
		}
	}
		
	
	/**
	 * Unless returning to the main form, FormManager stores the output first, then the result code
	 * 1 marks success for the caller's onActivityResult.
	 */
	protected void returnSuccess() throws MAException {
		if (returnToMainForm){
			returnMainForm();
		}
		else{
			formManager.storeOutputResult();
			setResultCode(1);
			finish();
		}
	}	
	
	
	@Override
	public void returnCancel() {
		// With unsaved changes, a warning dialog is shown first and cancelling goes on from its
		// callback.
		if (!canReturn()){
			CmnUtil.showAlertDialog(this, formManager.str("dbr_unsavedWarning"), new CmnUtil.DialogCallback() {
				@Override
				public void onDialogSelect(boolean result) {
					doReturnCancel();
				}
			});
		}
		else{
			doReturnCancel();
		}
	}
	
	protected void doReturnCancel(){
		if (returnToMainForm){
			returnMainForm();
		}
		else{
			setResultCode(0);
			finish();
		}
	}
	
	/**
	 * In an embedded activity the result is set on the parent activity; otherwise it is set on
	 * this one.
	 */
	protected void setResultCode(int resultCode) {
		if (this.getParent() != null){
			this.getParent().setResult(resultCode);
		}
		else{
			this.setResult(resultCode);
		}
	}


	public boolean canReturn() {
		// Returning is allowed only when FormManager reports no modified items.
		return !formManager.hasModifiedItems();
	}	

	
	/**
	 * Runs the named data item with localCtx. No rows returns false with no message, and IsValid
	 * above 0 returns true. Otherwise %Key% placeholders in the localized Message are replaced
	 * with the row's other fields and the text is shown: for example "Qty %Qty% too high" with Qty
	 * 5 becomes "Qty 5 too high".
	 */
	protected boolean execCheckMethod(String methodName, MADataContext localCtx) throws Exception{
		DataItem checkItem = formContext.getDataItem(methodName);
		checkItem.refresh(localCtx);		
		if (checkItem.getRowsCount() == 0)
			return false;
		
		Integer isValid = (Integer)checkItem.getField("IsValid");
		String message = formManager.str((String)checkItem.getField("Message"));
		if (isValid > 0){
			return true;
		}
		
		for(DataKey.KeyItem keyItem : checkItem.getRowAsKey().getKeyItems()){
			if (keyItem.key.equals("IsValid") || keyItem.key.equals("Message")){
				continue;
			}
			Object value = keyItem.value;
			String valueString = CmnUtil.ValueToVisibleString(this, value);
			message = message.replace("%" + keyItem.key + "%", valueString);
		}
		CmnUtil.showAlertMessage(this, message);
		
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode,event);
	}
	
	/**
	 * Returns null when the view belongs to no form element.
	 */
	protected DataItem getFormElementItem(View view){
		FormElement element = formManager.getElementByView(view);
		if (element == null)
			return null;
		else 
			return element.getDataItem();
	}	

	
	/**
	 * Returns false and shows the resource string named by message when the field is missing or
	 * its string form is empty; otherwise returns true.
	 */
	protected boolean checkIsFieldNull(String fieldName, String message){
		if (formContext.get(fieldName) == null || CmnUtil.IsNullOrEmpty(formContext.get(fieldName).toString())){
			CmnUtil.showAlertMessage(this, formManager.getRP().getStringValue(message));
			return false;
		}
		else{
			return true;
		}		
	}
	
	
	public FormManager getFormManager() {
		return formManager;
	}

	public MADataContext getFormContext() {
		return formContext;
	}
	
	@Override
	 public void onBackPressed() {
	  returnCancel();
	 }

	private void returnMainForm() {
		// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing main form in the task;
		// this form is not finished here.
		Intent myIntent = new Intent(this, getMainFormClass()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	 }
	
	
	public static Class getMainFormClass(){
		// RouteListAudit is the main form in an audit workplace, StartForm otherwise.
		return CmnUtil.isAuditWorkPlace() ? RouteListAudit.class : StartForm.class;		
	}
	
	
	protected void createContextMenuReport(final String reportTemplate, final FormElement element) throws Exception{
		// Puts the selected row's key into formContext so the report template can read it.
		currentRowToContext(element);

		ReportBuilder rb = new ReportBuilder(reportTemplate,formContext,this);
		rb.createReportAndView(formManager);
	}
	
	
	protected void currentRowToContext(final FormElement element){
		// The element must be a FormElementActionLinkGrid; any other type throws
		// ClassCastException at this cast.
		FormElementActionLinkGrid actionLink = (FormElementActionLinkGrid)(element);
		formContext.setKey(actionLink.getRowKey());
	}
	
	
	public void onPrintReport(final FormElement element) throws Exception{
		// ReportId is taken from the element's extended property first, then from the context
		// value named by ElementId plus "ReportId"; if both are empty, an alert is shown and no
		// report is built.
		String reportId = CmnUtil.EmptyString;
		if (!CmnUtil.IsNullOrEmpty(element.extProperties.get("ReportId"))){
			reportId = element.extProperties.get("ReportId").toString();
		}
		else if (!CmnUtil.IsNullOrEmpty(formContext.get(element.ElementId + "ReportId"))){
			reportId = formContext.get(element.ElementId + "ReportId").toString();
		}
		if (CmnUtil.IsNullOrEmpty(reportId)){
			CmnUtil.showAlertMessage(this, formManager.str("dbr_ReportIdNotSet"));
		}
		else{
			ReportBuilder rb = new ReportBuilder(reportId,formContext,this);
			rb.createReportAndView(formManager);
		}
	}
	
	
	/**
	 * Checks run in order: a missing download method first, then an empty file key. Download data
	 * may be empty, and the file is still requested.
	 */
	public void onViewFile(final FormElement element) throws Exception{
		DataKey keyOfFile = getKeyForFileView(element);
		DataKey dataForDownload = getDataForDownloadFile(element);
		String onlineMethod = getOnlineDownloadMethod(element);

		if (CmnUtil.IsNullOrEmpty(onlineMethod)) {
			CmnUtil.showAlertMessage(this, "Online method for download not found");
		} else if (keyOfFile == null || keyOfFile.size() == 0) {
			CmnUtil.showAlertMessage(this, "File key is empty");
		} else {
			_fileViewer.downloadAndView(dataForDownload, keyOfFile, onlineMethod);	
		}
	}


	/**
	 * Only grid elements have a file key. A selected row inside the row range and a selected
	 * column are both needed. For example, row 2 of 5 with column "Photo" gives that row's key
	 * plus ColumnId=Photo, while row -1 gives an empty key, which onViewFile reports.
	 */
	protected DataKey getKeyForFileView(final FormElement element) {
		if ((element instanceof FormElementGrid) == false && (element instanceof FormElementCustomGrid) == false) {
			return new DataKey();
		}

		IMnGrid grid = ((IMnGrid) element.getView());

		int selectedRowIndex = grid.getSelectedRowIndex();
		String selectedColumnName = grid.getSelectedColumnName();

		if (selectedRowIndex < 0 || selectedRowIndex >= grid.getDataItem().getRowsCount() || CmnUtil.IsNullOrEmpty(selectedColumnName)) {
			return new DataKey();
		}

		DataKey commandKey = new DataKey(grid.getDataItem().getKey(selectedRowIndex));
		commandKey.set("ColumnId", selectedColumnName);

		return commandKey;
	}


	/**
	 * Only FormElementGrid supplies the whole selected row as download data; a custom grid or an
	 * out-of-range selection gives an empty key.
	 */
	protected DataKey getDataForDownloadFile(final FormElement element) {
		if ((element instanceof FormElementGrid) == false) {
			return new DataKey();
		}

		IMnGrid grid = ((IMnGrid) element.getView());
		int selectedRowIndex = grid.getSelectedRowIndex();

		return (selectedRowIndex >= 0 && selectedRowIndex < grid.getDataItem().getRowsCount()) ? new DataKey(grid.getDataItem().getRowAsKey(selectedRowIndex)) : new DataKey();
	}


	protected String getOnlineDownloadMethod(final FormElement element) {
		// An element can name its own download command; otherwise "FileDownload" is used.
		String onlineCommand = element.extProperties.get("FileDownloadCommand");
		if (CmnUtil.IsNullOrEmpty(onlineCommand)) {
			onlineCommand = "FileDownload";
		}

		return onlineCommand;
	}
	
	
	public void CloseApplication(){
		// Closes the application only after the user confirms the question dialog.
		CmnUtil.showQuestionDialog(this, MnGlobals.str("start_application_exit"), new CmnUtil.DialogCallback(){
			@Override
			public void onDialogSelect(boolean isSuccess) {
				if (isSuccess){
					CloseApplicationNow();
				}
			}
		});		
	}
	
	
	/**
	 * Cancels the common tracking task. If location-saving tasks remain in the
	 * "ScheduleCompleteLocation" group, the task is moved to the background instead of killing the
	 * process. If the geo lookup throws, the flag stays false and the application is killed.
	 */
	public void CloseApplicationNow(){
		boolean isExistsSaveLocationTasks = false;
		try{
			GeoManager geoManager = VelbetraApplication.Current().getGeoManager();
			geoManager.cancelTaskById("CommonTrackLocationTask");
			isExistsSaveLocationTasks = geoManager.isExistTasksForGroup("ScheduleCompleteLocation", true);
		}
		catch(Exception e){
			LogHelper.ExceptionWrite(e);
		}
		if (isExistsSaveLocationTasks){
			moveTaskToBack(true);
		}
		else{
			CmnUtil.killApplication();
		}
	}
	
	
	/**
	 * Restarts the main form with CLEAR_TOP and the MN_CLOSE_APP extra, so that form's onCreate
	 * calls CloseApplicationNow, then finishes the given form; a null form does nothing.
	 */
	public static void CloseApplicationNow(Activity parentForm) {
		if (parentForm != null){
			Intent intent = new Intent(parentForm, getMainFormClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.putExtra("MN_CLOSE_APP", true);
			parentForm.startActivity(intent);
			parentForm.finish();
		}
	}
	
	/**
	 * проверяет надо ли загрузить доп.информацию при входе на форму
	 * 
	 * @param dataKey - переданный в форму dataKey
	 * @return true - если загружать не надо (доп.информация уже загружена), false - надо загружать доп.информацию
	 */
	@Override
	public boolean checkInfoState(DataKey dataKey){
		// Starts as true, meaning no load is needed, and changes only when a manual load is chosen
		// and the check query fails or does not confirm.
		boolean result = true;
		
		//если метода пока у нас нет, возвращаем сразу
		if (!CmnUtil.isMethodExists("ClientAddress.CheckClientInfo")){
			return result;
		}
		
		boolean manualLoad = false;
		//проверяем признак OnSyncLoad в переданном dataKey, 
		//если его нет - настройку формы _defaultOnSyncLoadMode
		if (dataKey != null && dataKey.containsKey("OnSyncLoad")){
			if (dataKey.getValue("OnSyncLoad") != null && dataKey.getValue("OnSyncLoad").toString().equals("0")){
				manualLoad = false;
			}
			else{
				manualLoad = true;
			}
		}
		else if (_defaultOnSyncLoadMode != 0){
			manualLoad = true;
		}
	
		if (manualLoad){
			if (formContext == null && dataKey == null){
				return false;
			}
			
			String clientAddressId = CmnUtil.EmptyString;
	
			if (formContext != null && formContext.get("ClientAddressId") != null)
				clientAddressId = formContext.get("ClientAddressId").toString();
			// A ClientAddressId in the key overrides the form context, even when null, which gives
			// an empty id and so true.
			if (dataKey != null && dataKey.containsKey("ClientAddressId")){
				if (dataKey.getValue("ClientAddressId") == null)
					clientAddressId = CmnUtil.EmptyString;
				else
					clientAddressId = dataKey.getValue("ClientAddressId").toString();
			}
			
			if(CmnUtil.IsNullOrEmpty(clientAddressId)){
				return true;
			}
			
			MADataContext localContext = new MADataContext();
			localContext.set("ClientAddressId", clientAddressId);
			
			DataItem dataItem = localContext.getDataItem("ClientAddress.CheckClientInfo");
			try {
				dataItem.refresh(localContext);
			} catch (Exception ex) {
				CmnUtil.showAlertMessage(this, ex.toString());
				LogHelper.ExceptionWrite(ex);
				// A failing query shows the error and returns false, which asks for the info to be
				// loaded.
				return false;
			}
			
			// Info counts as loaded only when the first column of the first row reads "1".
			if (dataItem == null || dataItem.getRowsCount() == 0 || dataItem.getDataRow(0).get(0) == null || !dataItem.getDataRow(0).get(0).toString().equals("1")){
				result = false;
			}
		}
	
		return result;
	}

	/**
	 * создает контекст для вызова команды - предобраотчика
	 * @param dataKey - переданная в форму внутренняя переменная
	 * @return MADataContext - контекст для выполнения команды - предобработчика
	 */
	@Override
	public MADataContext getLoadCommandContext(DataKey dataKey){
		// Builds a new context instead of using formContext. ClientAddressId comes from the key
		// when present there, null becoming empty, and otherwise from formContext.
		MADataContext localContext = new MADataContext();
		String clientAddressId = "";
		if (dataKey != null && dataKey.containsKey("ClientAddressId")){
			if (dataKey.getValue("ClientAddressId") == null)
				clientAddressId = CmnUtil.EmptyString;
			else
				clientAddressId = dataKey.getValue("ClientAddressId").toString();
		}
		else							
			if (formContext.get("ClientAddressId") == null)
				clientAddressId = CmnUtil.EmptyString;
			else
				clientAddressId = formContext.get("ClientAddressId").toString();

		localContext.set("ClientAddressId", clientAddressId);
		
		//параметры персонала
		String personId = null;
		String offlineDESchemeName = null;
		Object value;
		DataItem di = localContext.getDataItem("Pars.Get");
		// A failure here is only logged, leaving PersonId to the form-context fallback below and
		// the scheme name null.
		try {
			di.refresh();
			value = di.getField("PersonId");
			if(value == null){
				personId = null;
			}
			else{
				personId = value.toString();
			}
			
			if(di.isColumnExist("Offline_DESchemeName")){
				value = di.getField("Offline_DESchemeName");
				if(!CmnUtil.IsNullOrEmpty(value)){
					offlineDESchemeName = value.toString();					
				}
			}
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
		}
		//контекст для переданной в форму внутренней переменной DE_SchemeName 
		localContext.set("Offline_DESchemeName", offlineDESchemeName);
		
		if(!CmnUtil.IsNullOrEmpty(personId)){
			localContext.set("PersonId", personId);
		}
		else{
			// Without a PersonId from parameters, MainPersonId is used when the form context has
			// one, otherwise its PersonId.
			if(formContext.IsProperty("MainPersonId")){
				localContext.set("PersonId", formContext.get("MainPersonId"));
			}
			else{
				localContext.set("PersonId", formContext.get("PersonId"));
			}
		}
		
		return localContext;
	}

	@Override
	public String getDownloadMessage() {
		return MnGlobals.str("dbr_addLoad_infoLoadInProcess");
	}

	@Override
	public String getOnSyncMethodName() {
		// Falls back to "GetCAAdditionalInfo" when the caption element named no method.
		return CmnUtil.IsNullOrEmpty(_onSyncLoadMethodName) ? "GetCAAdditionalInfo" : _onSyncLoadMethodName;
	}

	@Override
	public boolean successLoadInfo(DataKey dataKey){
		// Sets status 2 for the client address through ClientAddress.SetInfoStatus. Returns false
		// when that method does not exist or the update throws, after showing the error.
		boolean result = false;
		
		//если метода пока у нас нет, возвращаем сразу
		if (!CmnUtil.isMethodExists("ClientAddress.SetInfoStatus")){
			return false;
		}
		
		String clientAddressId = "";
		// The id is chosen exactly as in getLoadCommandContext: from the key when present,
		// otherwise from formContext.
		if (dataKey != null && dataKey.containsKey("ClientAddressId")){
			if (dataKey.getValue("ClientAddressId") == null)
				clientAddressId = CmnUtil.EmptyString;
			else
				clientAddressId = dataKey.getValue("ClientAddressId").toString();
		}
		else
			if (formContext.get("ClientAddressId") == null)
				clientAddressId = CmnUtil.EmptyString;
			else
				clientAddressId = formContext.get("ClientAddressId").toString();
			
		MADataContext localContext = new MADataContext();
		localContext.set("Status", 2);
		localContext.set("ClientAddressId", clientAddressId);

		DataItem dataItem = localContext.getDataItem("ClientAddress.SetInfoStatus");
		try {
			dataItem.refreshNonQuery(localContext);
			result = true;
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
		
		return result;
	}

	@Override
	public void errorLoadInfo() {
	}
}
