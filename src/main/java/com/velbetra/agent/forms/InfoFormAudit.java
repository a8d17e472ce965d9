/*
 * Runs an audit screen whose pages are grids inside a view pager, with an action-bar drop-down
 * list that follows the current page and shows the SKU's name as its title. onResolveView sets up
 * the action bar and pager and reads the SKU key and the read-only state. onCreated then connects
 * the navigation adapter, builds the edit checker, and applies either read-only mode or edit
 * listeners to every grid. Leaving the form, picking a page from the list and swiping are all
 * gated by checkSubInfoType, which passes only when its query's first field is "0". Photo and
 * sub-info actions write keys into formContext before starting a linked form, and onResume removes
 * those keys again.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Controls.MnViewPager;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementMultiGrid;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.AuditWorksite.NavigationComboDataAdapter;

public class InfoFormAudit extends MnBaseForm implements ActionBar.OnNavigationListener, NavigationComboDataAdapter.IGetTitleView
{
	private ComboBox navComboBox;
	private NavigationComboDataAdapter navigationComboDataAdapter;
	private Context context;
	private MnViewPager viewPager;
	private FormElement _addPhotoFormElement;

	public static final String STR_SKU_DATA_ROW_IN_CONTEXT = "SKUDataRow";
	private DataKey _skuDataKey;

	/**
	 * Static, so every instance shares it. It is set once the "empty sub-info type" alert has been
	 * shown and cleared when that alert is dismissed, which keeps repeated checks from stacking
	 * more dialogs.
	 */
	private static boolean isShowErrorMessage = false;

	protected String UpdateValueMethod = null;

	public static final String STR_INSERT_VALUE_METHOD = "WorkReportInfoQA.Insert";
	private boolean isReadOnly = false;
	/**
	 * Created in onCreated and attached as the edit listener of every grid when the form is
	 * editable. It is given STR_INSERT_VALUE_METHOD together with UpdateValueMethod, which stays
	 * null here.
	 */
	private EditedCellsValueChecker editedCellsValueChecker = null;

	public InfoFormAudit()
	{
		layoutId = R.layout.audit_info_form_list;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		// Reselecting the page already shown needs no check. Moving to another page happens only
		// when checkBeforeExit passes; otherwise the pager stays where it is.
		if(itemPosition == viewPager.getCurrentItem() || checkBeforeExit())
		{
			// Keeps the combo's selected index in step with the list choice, so that onCreated can
			// later read it through getSelectedIndex.
			navComboBox.onSelectedItem(null, navigationComboDataAdapter.getView(itemPosition, null, null),
					itemPosition, navigationComboDataAdapter.getItemId(itemPosition));

			if(itemPosition != viewPager.getCurrentItem())
			{
				viewPager.setCurrentItem(itemPosition);
			}
		}

		// Returns false in every case, whether or not the page changed.
		return false;  //пока не нужно
	}

	@Override
	public void onResolveView()
	{
		formActionBar.show();
		formActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		formActionBar.setTitle(CmnUtil.EmptyString);
		formActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_caption_background));
		formActionBar.setLogo(R.drawable.ic_bar_accept);
		formActionBar.setDisplayUseLogoEnabled(true);

		// onCreated passes navComboBox to the adapter and reads viewPager and isReadOnly, so this
		// method must run before onCreated.
		navComboBox = new ComboBox(this);
		viewPager = (MnViewPager) findViewById(R.id.viewPager);

		initViewPager();

		// The SKU key from the context becomes the form's key. It also supplies the WareName title
		// and serves as the photo target when a grid has no rows.
		_skuDataKey = (DataKey) formContext.get(STR_SKU_DATA_ROW_IN_CONTEXT);
		formContext.setKey(_skuDataKey);
		isReadOnly = CmnUtil.isFormReadOnly(formContext);
	}

	@Override
	public void onCreated()
	{
		// The form itself is the Context used by the adapter, the title view and the static check.
		context = this;
		navigationComboDataAdapter = new NavigationComboDataAdapter(context, navComboBox);
		navigationComboDataAdapter.setTitleView(this); //необходимо для вывода в ActionBar описания ТВХ

		formActionBar.setListNavigationCallbacks(navigationComboDataAdapter, this);
		// Opens the list on the combo's current index, which onNavigationItemSelected keeps
		// matched to the pager page.
		formActionBar.setSelectedNavigationItem(navComboBox.getSelectedIndex());

		editedCellsValueChecker = new EditedCellsValueChecker(formManager, formContext, this, null,
				UpdateValueMethod, STR_INSERT_VALUE_METHOD);

		// Read-only mode is applied to every grid. Edit listeners are attached only when the form
		// is editable, so read-only grids never reach the checker.
		setReadOnly();

		if (!isReadOnly) {
			setListenersOnMultiGrid();
		}
	}

	/**
	 * Static so it can be called with any context. It returns true only when
	 * "WorkReportInfoQA.CheckSubInfoType" returns at least one row whose first field reads "0". A
	 * null context, a missing item, no rows or any other value all fall through to the alert and
	 * return false.
	 */
	public static boolean checkSubInfoType(final Context context, MADataContext localContext)
	{
		boolean result = false;

		if (localContext != null)
		{
			try
			{
				DataItem di = localContext.getDataItem("WorkReportInfoQA.CheckSubInfoType");
				if(di != null)
				{
					di.refresh(localContext);

					// The cell is compared through String.valueOf, so a numeric 0 and the string
					// "0" both pass, while a null cell gives "null" and fails.
					if(di.getRowsCount() > 0 && "0".equals(String.valueOf(di.getField(0, 0))))
					{
						return true;
					}
				}
			}
			catch (Exception ex)
			{
				// A query error is reported and returns false at once, without the alert below and
				// without touching isShowErrorMessage.
				CmnUtil.showAlertMessage(context, ex.toString());
				LogHelper.ExceptionWrite(ex);
				return false;
			}
		}

		// Example: two failed checks in a row show the alert only once. The second call finds the
		// flag already true and skips the dialog until the user dismisses the first one.
		if(!isShowErrorMessage)
		{
			CmnUtil.showAlertNonCancelableMessage(context,
					MnGlobals.str("dbr_InfoFormAudit_IsEmptySubInfoTypeMessage"), new CmnUtil.DialogCallback()
			{
				@Override
				public void onDialogSelect(boolean isSuccess)
				{
					isShowErrorMessage = false;
				}
			});
		}

		isShowErrorMessage = true;

		return result;
	}

	private boolean checkBeforeExit()
	{
		return checkSubInfoType(context, formContext);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		// The home button is handled here and reports true even when the check fails. A failed
		// check instead returns false early and skips returnSuccess.
		if (item.getItemId() == android.R.id.home)
		{
			try
			{
				if (!checkBeforeExit())
					return false;

				returnSuccess();
			}
			catch (Exception ex)
			{
				LogHelper.ExceptionWrite(ex);
				CmnUtil.showAlertMessage(this, ex.toString());
			}

			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// The back press is taken over entirely: the form closes through returnSuccess only
			// when the sub-info check passes, and nothing happens otherwise.
			if (checkBeforeExit())
				returnSuccess();
		}
		catch (Exception ex)
		{
			LogHelper.ExceptionWrite(ex);
			CmnUtil.showAlertMessage(this, ex.toString());
		}
	}

	/**
	 * Метод опрашивает все листы в адаптере viewPager'a и ставит значение поля
	 * ReadOnly для каждого Grid'a
	 */
	private void setReadOnly()
	{
		if (viewPager != null)
		{
			// The pager adapter is assumed to be a MultiGridFragmentAdapter. isCustomGridType
			// decides for all grids at once whether each one is cast to CustomGrid or to Grid.
			FormElementMultiGrid.MultiGridFragmentAdapter adapter = ((FormElementMultiGrid.MultiGridFragmentAdapter) viewPager.getAdapter());

			if (adapter != null && adapter.getGrids() != null)
			{
				for (IMnGrid grid : adapter.getGrids())
				{
					if (adapter.isCustomGridType())
					{
						((CustomGrid) grid).setReadOnly(isReadOnly);
					}
					else
					{
						((Grid) grid).setReadOnly(isReadOnly);
					}
				}
			}
		}
	}

	/**
	 * Ставим слушатели на все Grid'ы
	 */
	private void setListenersOnMultiGrid()
	{
		if (viewPager != null)
		{
			FormElementMultiGrid.MultiGridFragmentAdapter adapter = ((FormElementMultiGrid.MultiGridFragmentAdapter) viewPager.getAdapter());

			if (adapter != null && adapter.getGrids() != null)
			{
				for (IMnGrid grid : adapter.getGrids())
				{
					if (adapter.isCustomGridType())
					{
						((CustomGrid) grid).setOnGridBeforeCloseEditDialogListener(editedCellsValueChecker);
						((CustomGrid) grid).setOnGridCellAfterApplyEditListener(editedCellsValueChecker);
					}
					else
					{
						((Grid) grid).setOnGridBeforeCloseEditDialogListener(editedCellsValueChecker);
						((Grid) grid).setOnGridCellAfterApplyEditListener(editedCellsValueChecker);
					}
				}
			}
		}
	}

	/**
	 * Обработка изменения фрагментов в viewPager'e (свайпы)
	 */
	private void initViewPager()
	{
		if (viewPager != null)
		{
			// Swipes change the page without going through onNavigationItemSelected, so this
			// listener moves the action-bar selection to match.
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
			{
				@Override
				public void onPageSelected(int pageId)
				{
					formActionBar.setSelectedNavigationItem(pageId);
					FormElementMultiGrid.MultiGridFragmentAdapter adapter = ((FormElementMultiGrid.MultiGridFragmentAdapter) viewPager.getAdapter());
					if (adapter != null)
					{
						// The fragment's CustomGrid has its sort popup re-attached on each page
						// change, as the note below explains.
						MultiGridFragment fragment = (MultiGridFragment) adapter.getItem(pageId);
						if (fragment != null && fragment.getGrid() instanceof CustomGrid)
						{
							//При любом переключении страниц, необходимо перезакреплять SortAnchorPopup
							((CustomGrid) fragment.getGrid()).attachSortPopupToSortAnchor();
						}
					}
				}
			});
			// Gives the pager the same sub-info check that guards the list and the back button, so
			// a page change is refused when it fails.
			viewPager.setRulesBeforeChangePage(new MnViewPager.ICheckRulesBeforeChangePage()
			{
				@Override
				public boolean onCheckRules()
				{
					return checkBeforeExit();
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// These keys are set by the photo methods before a linked form starts. Removing them on
		// return means stale values never reach the next launch.
		formContext.remove("ReadOnly");
		formContext.remove("PickSource");
		formContext.remove("LinkInForm");
		formContext.remove("DefectDataRow");
	}

	private void doAddPhoto(int pickSource)
	{
		// pickSource comes from the callers below, 1 for the gallery and 2 for the camera.
		// LinkInForm 0 marks this as adding a photo rather than showing existing ones.
		formContext.set("PickSource", pickSource);
		formContext.set("LinkInForm", 0);
		_addPhotoFormElement.executeLinkAction();
	}

	/**
	 * вызов меню для выбора фото из галереи <для первой страницы>
	 */
	public void onAddPhotoFromGallery(FormElement element)
	{
		onAddPhotos(element, 1);
	}

	/**
	 * вызов меню для выбора фото из камеры <для первой страницы>
	 */
	public void onAddPhotoFromCamera(FormElement element)
	{
		onAddPhotos(element, 2);
	}

	/**
	 * Обновление для вкладки панели товаров
	 */
	public void onAddPhotos(FormElement element)
	{
		// Used for the goods panel: the element's view is itself the CustomGrid, not a pager.
		CustomGrid grid = (CustomGrid) element.getView();
		if (grid != null)
		{
			_addPhotoFormElement = element;

			// The selected row's key becomes DefectDataRow. ReadOnly is stored either way, but the
			// linked form opens only when there is a selected row, with LinkInForm 1.
			DataKey dataKey = grid.getDataItem().getRowAsKey(grid.getSelectedRowIndex());

			formContext.set("ReadOnly", isReadOnly);

			if (dataKey != null){
				formContext.set("DefectDataRow", dataKey);
				formContext.set("LinkInForm", 1);
				_addPhotoFormElement.executeLinkAction();
			}
		}
	}

	public void saveSubInfoType(FormElement element)
	{
		MnViewPager multigrid = (MnViewPager) element.getView();
		if(multigrid != null && multigrid.getCurrentFragment() != null)
		{
			IMnGrid grid = ((MultiGridFragment) multigrid.getCurrentFragment()).getGrid();
			if (grid != null && grid instanceof CustomGrid && grid.getDataItem() != null)
			{
				// Copies the values chosen in formContext into the selected row. A SubInfoType
				// held as null or as the text "null" is stored as null, and the name and icon are
				// copied as they are.
				grid.getDataItem().setField("SubInfoType", grid.getSelectedRowIndex(),
						formContext.get("SubInfoType") == null || formContext.get("SubInfoType").equals("null")
								? null
								: formContext.get("SubInfoType"));

				grid.getDataItem().setField("SubInfoTypeName2", grid.getSelectedRowIndex(),
						formContext.get("SubInfoTypeName2"));

				grid.getDataItem().setField("SubInfoTypeIcon", grid.getSelectedRowIndex(),
						formContext.get("SubInfoTypeIcon"));

				// The row is committed before its key is read, so the insert query sees the new
				// values.
				grid.getDataItem().commit();

				DataKey dataKey = grid.getDataItem().getRowAsKey(grid.getSelectedRowIndex());

				// A new context holds only this row's key, and "WorkReportInfoQA.Insert" runs with
				// it as a non-query call.
				MADataContext localContext = new MADataContext();
				localContext.setKey(dataKey);

				try
				{
					DataItem di = localContext.getDataItem("WorkReportInfoQA.Insert");
					di.refreshNonQuery(localContext);
				}
				catch (Exception ex)
				{
					CmnUtil.showAlertMessage(this, ex.toString());
					LogHelper.ExceptionWrite(ex);
				}

				// Runs whether or not the insert failed, since the catch only reports and logs the
				// error.
				grid.refreshView();
			}
		}
	}


	/**
	 * Обновление для основных вкладок
	 */
	public void onAddPhotos(FormElement element, int picksource)
	{
		MnViewPager multigrid = (MnViewPager) element.getView();
		if (multigrid != null && multigrid.getCurrentFragment() != null)
		{
			IMnGrid grid = ((MultiGridFragment) multigrid.getCurrentFragment()).getGrid();
			if (grid != null && grid instanceof CustomGrid)
			{
				_addPhotoFormElement = ((MultiGridFragment) multigrid.getCurrentFragment()).getFormElement();

				DataKey dataKey = grid.getDataItem().getRowAsKey(grid.getSelectedRowIndex());

				formContext.set("ReadOnly", isReadOnly);

				// Three cases. With no selected row, a new photo goes to the SKU key. With a row
				// whose CntPhoto is not "0", its existing photos are opened. Otherwise, for
				// example a newly added row with CntPhoto "0" or null, a photo is added for that
				// row.
				if (dataKey == null)
				{
					//Если нет строк в данных грида, то добавляем новое фото на уровне рабочей карты
					formContext.set("DefectDataRow", _skuDataKey);
					formContext.set("LinkInForm", 0);
					doAddPhoto(picksource);
				}
				else
				{
					// Если для этой строки уже есть фотка,
					// то сразу отображаем фотку SubInfoPhotos
					formContext.set("DefectDataRow", dataKey);
					Object cntPhoto = dataKey.getValue("CntPhoto");
					if(cntPhoto != null && !cntPhoto.toString().equals("0"))
					{
						formContext.set("LinkInForm", 1);
						_addPhotoFormElement.executeLinkAction();
					}
					else
					{
						// Если только добавили строку информации, добавляем фото.
						formContext.set("LinkInForm", 0);
						doAddPhoto(picksource);
					}
				}
			}
		}
	}

	//используется для вывода в ActionBar описания ТВХ
	@Override
	public View getTitleView(int position, View convertView, ViewGroup parent)
	{
		TextView tv = new TextView(context);
		String str = "";

		// Without an SKU key the view stays empty and unstyled. With one, a null or empty WareName
		// gives white empty text.
		if(_skuDataKey != null)
		{
			Object object = _skuDataKey.getValue("WareName");

			if(!CmnUtil.IsNullOrEmpty(object))
			{
				str = object.toString();
			}
			tv.setText(str);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(16);
		}

		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
				AbsListView.LayoutParams.WRAP_CONTENT);

		tv.setLayoutParams(layoutParams);

		return tv;
	}
}
