package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;

/**
 * Form element for a ComboBox. A user's selection writes the selected row into the update rules
 * and refreshes dependent elements unless auto-update is skipped.
 */
public class FormElementComboBox extends FormElement implements AdapterView.OnItemSelectedListener {
	private ComboBox _comboControl;
	private DataItem _controlItem;
	/**
	 * Set when a refresh moved the selection programmatically. The next onItemSelected, fired by
	 * that move, is then ignored once.
	 */
	private boolean afterManualKeySet;
	
	public FormElementComboBox(View element, DataKey rowAsKey, FormManager formManager) throws Exception {
		super(rowAsKey, formManager);
		
		if (!(element instanceof ComboBox))
			throw new IllegalArgumentException("Wrong element type. ComboBox is required");
		
		_comboControl = (ComboBox) element;
		_comboControl.setFormResourceProvider(_formManager.getRP());
		_bundleSavePrefix = "FormElementComboBox";
	}

	public void initialize() throws Exception {
		// Without MethodName the combo gets no listener and no data.
		if (MethodName != null) {
			_comboControl.setOnItemSelectedListener(this);
			_conditionalMethods = parseConditionalMethods(MethodName, ":");
			
			// Custom layout path. Data is loaded with isGridModeInit true, so the key is applied
			// only after the layout is set, and only if the control is still visible.
			if (extProperties.containsKey("Layout") && _formManager.getRP() != null) {
				// доступен custom layout
				doRefresh(true);
				int selectedLayout = _formManager.getRP().getLayoutIdByLayoutNameWithoutWriteErrorLog(
						extProperties.get("Layout").toString() + "_selected");
				_comboControl.setCustomLayout(_formManager.getRP().getLayoutIdByLayoutName(
						extProperties.get("Layout").toString()),selectedLayout);
				// проверить видимость и сформировать ключ
				if(_comboControl.getVisibility() != View.GONE)
					setDefaultKey(_comboControl.getSelectedIndex());
			}
			else
				doRefresh();
		}
	}

	/**
	 * Если свойство элемента SkipRefresh = 1, то происходит пропуск обновления
	 * @throws Exception
     */
	public void refresh() throws Exception {
		// пропуск обновления контрола если SkipRefresh == 1
		if(extProperties.containsKey("SkipRefresh") &&
				extProperties.get("SkipRefresh").equals("1")) {
			Log.d("FormManager", "combo '" + ElementId + "' refresh is skipped");
			return;
		}
		doRefresh();
	}

	private void doRefresh() throws Exception {
		doRefresh(false);
	}


	/**
	 * Произвести обновление данных ComboBox
	 * @param isGridModeInit Инициализируется ли контрол в режиме Grid
	 * @throws Exception
     */
	private void doRefresh(boolean isGridModeInit) throws Exception {

		if (isNotVisible()) {
			_comboControl.setVisibility(View.GONE);
			_formManager.filterVisibility(ElementId, false);
			return;
		}

		_formManager.filterVisibility(ElementId, true);
		_comboControl.setVisibility(View.VISIBLE);

		// Запомнить выбранный ключ
		int beforeRefreshSelectedIndex = _comboControl.getSelectedIndex();

		// The previous index is read before the data item is replaced, so setDefaultKey can tell
		// whether the refresh moved the selection.
		_controlItem = _formManager.getContext().getDataItem(getConditionalMethod());
		_controlItem.refresh();
		setDefaultRow();

		if(!isGridModeInit) {
			setDefaultKey(beforeRefreshSelectedIndex);
		}

	}

	/**
	 * 	Заполнить строку по умолчанию
	 */
	private void setDefaultRow() {
		// "Default" adds a row with null key columns. Its visible non-key columns get the
		// "Default" resource string, and its hidden columns stay unset.
		if(extProperties.containsKey("Default")) {			
			_controlItem.gotoRow(0);
			_controlItem.add();
			for (int i = 0; i < _controlItem.getColumnCount(); i++) {
				ColumnInfo ci = _controlItem.getColumnInfo(i);
				if(ci != null) {
					if(ci.IsKeyColumn) {
						_controlItem.setField(i, null);
					}
					else {
						if (!ci.IsHidden) {
                            _controlItem.setField(i,_formManager.getRP()
                                    .getStringValue(extProperties.get("Default")));
						}
					}
				}
			}
		}
	}

	/**
	 * Привязать данные к ComboBox и выставить выбранный ключ из правил
	 * @param beforeRefreshSelectedIndex индекс выбранной строки до обновления
     */
	private void setDefaultKey(int beforeRefreshSelectedIndex) {

		Log.d("FormManager","combo '"+ElementId+"' before selected: "+beforeRefreshSelectedIndex);

		// Выполнить действие на клиенте, если заданы в поле LinkedFormId
		if(LinkedFormId != null && LinkedFormId.startsWith("[") && LinkedFormId.endsWith("]")) {
			_formManager.executeCallback(this, LinkedFormId.replace("[", "").replace("]", ""));
		}
		
		
		_comboControl.setDataItem(_controlItem);
		
		DataKey selectedKey = updateRules.getRulesKey();
		_comboControl.setSelectedKey(selectedKey);

		// Применить выбранное правило к контексту на случай невозможности установки выбранного в ComboBox текущего состояния контекста
		updateRules.setRulesKey(_comboControl.getSelectedRow());
		
		int afterSelectedIndex = _comboControl.getSelectedIndex();

		Log.d("FormManager","combo '"+ElementId+"' after selected: "+afterSelectedIndex);

		// Запомнить, что было ручное присвоение ключа.
		// Данный флаг используется для предотвращения обновления данных в контексте, если не было пользовательского выбора
		if (beforeRefreshSelectedIndex != afterSelectedIndex && !_comboControl.isGridMode())
			afterManualKeySet = true;
	}

	public DataItem getDataItem() {
		return _controlItem;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (afterManualKeySet) {
			// Запрет обновления формы из действий контрола, если действие не пользовательское
			Log.d("FormManager","Skip selected event for combo " + ElementId);
			afterManualKeySet = false;
			return;
		}


		// Если следует обновлять все элементы при выборе значения - выполнить обновление
		if(!skipAutoUpdate())  {
			// Перенести данные в контекст
			dataToContext();
			// Выполнить обновление
			try {
				_formManager.refreshFrom(this);
			}
			catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
				CmnUtil.showAlertMessage(_comboControl.getContext(), ex.toString());
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public View getView() {
		return _comboControl;
	}

	public void dataToContext() {
		DataKey key = _comboControl.getSelectedRow();	
		updateRules.setRulesKey(key);
	}

	@Override
	protected void onSaveInstanceState(Bundle paramBundle) {

		// Nothing is saved until data is bound to the control.
		if (_comboControl == null || _comboControl.getDataItem() == null)
			return;

		if (paramBundle == null) {
			return;
		}

		String key = getFormElementBundleSaveKey();
		_comboControl.getSelectedRow().saveDataKeyInBundle(paramBundle, key);
		Log.d("SaveBundleData", "Save data for " + key);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		if (_comboControl == null || _comboControl.getDataItem() == null)
			return;

		if (savedInstanceState == null) {
			return;
		}

		String key = getFormElementBundleSaveKey();

		DataKey dataKey = new DataKey();
		dataKey.getDataKeyFromBundle(savedInstanceState, key);
		// The restored key goes to the control only. The update rules are not touched here.
		_comboControl.setSelectedKey(dataKey);
		Log.d("LoadBundleData", "Load data for " + key);

	}
}
