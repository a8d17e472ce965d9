/*
 * Builds a training report grid from a configurable report data item and the client address list
 * from TrainingReport.GetCAForReport. Each client address gets a visible check column and a hidden
 * numeric column. Report rows become group rows, check-type rows and result cells. onCreated may
 * override the field and method names from formContext, builds the grid, then registers the form
 * so that every grid data refresh reruns BuildGridData. After filling, calculateSumm writes
 * percentages and a total row, and selectTopBad marks the rows holding the first few distinct
 * summaries.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Training extends BaseGrid implements OnGridRefreshedListener {
	/**
	 * Empty by default, so unless formContext supplies TrainingDataMethod, BuildGridData returns
	 * without building anything.
	 */
	private String dataMethod = "";
	private String caResultField = "CAResult";
	private String caResultViewField = "CAResultView";
	private String summaryField = "Summary";

	@Override public void onResolveView() {
		super.onResolveView();

	}

	@Override public void onCreated() {
		if(!CmnUtil.IsNullOrEmpty(formContext.get("TrainingDataMethod"))) {
			dataMethod = (formContext.get("TrainingDataMethod")).toString();
		}
		if(!CmnUtil.IsNullOrEmpty(formContext.get("CAResultField"))) {
			caResultField = (formContext.get("CAResultField")).toString();
			// The view column name is always the result field plus "View"; for example "Score"
			// gives "ScoreView".
			caResultViewField = caResultField + "View";
		}
		if(!CmnUtil.IsNullOrEmpty(formContext.get("SummaryField"))) {
			summaryField = (formContext.get("SummaryField")).toString();
		}

		BuildGridData();
		dataGrid.setOnGridRefreshedListener(this);
	}

	private void BuildGridData() {
		if(CmnUtil.IsNullOrEmpty(dataMethod) || CmnUtil.IsNullOrEmpty(caResultField) || CmnUtil.IsNullOrEmpty(summaryField)) {
			return;
		}

		DataItem reportData = formContext.getDataItem(dataMethod);
		DataItem caCount = formContext.getDataItem("TrainingReport.GetCAForReport");
		try {
			// A failed refresh only alerts and logs, and building goes on with whatever rows the
			// items then hold.
			reportData.refresh();
			caCount.refresh();
		}catch(Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
		if(reportData.getRowsCount() == 0) {
			return;
		}

		String prevGroupId = CmnUtil.EmptyString;
		String prevTypeId =CmnUtil.EmptyString;
		DataItem gridItem = dataGrid.dataItem;
		// Both maps key a client address id to a column index: clientAddressesView to its visible
		// check column, clientAddresses to the numeric column added right after it. A repeated id
		// in caCount still adds columns, but the maps keep the later pair.
		HashMap<String, Integer> clientAddresses = new HashMap<>();
		HashMap<String, Integer> clientAddressesView = new HashMap<>();
		ColumnInfo caColumnInfoTemplate = gridItem.getColumnInfo(caResultViewField);
		String ca; 
		Integer maxCAColumnNumber = 0;
		int topBadCount = 4;

		// Добавляем колонки
		for (int i=0;i<caCount.getRowsCount();i++) {
			ca = caCount.getFieldString("ClientAddressId",i,null);
			maxCAColumnNumber++;
			ColumnInfo caColInfo = caColumnInfoTemplate.Clone();
			caColInfo.ViewOrder = caColumnInfoTemplate.ViewOrder + clientAddressesView.size();
			caColInfo.setHdrText(maxCAColumnNumber.toString());
			caColInfo.Name = caColInfo.Name + maxCAColumnNumber.toString();
			// Index n goes to header row n/7 + 1. For example, index 6 gives row 1 and index 7
			// gives row 2.
			caColInfo.RowIndex = (int)((double)(clientAddressesView.size()/7)) + 1;
			// Seven check columns fit one header row: six at 14% plus the seventh at 16% make
			// 100%.
			caColInfo.WidthPercent = (((clientAddressesView.size() + 1) % 7 == 0)?16:14);
			caColInfo.IsHidden = false;
			// The index is read before addColumn, so it is the position the new column takes.
			clientAddressesView.put(ca,gridItem.getColumnCount());
			gridItem.addColumn(caColInfo.Name,1,caColInfo);
			clientAddresses.put(ca,gridItem.getColumnCount());
			gridItem.addColumn(caResultField + maxCAColumnNumber, 0, null);
		}
		// A short last header row gets a blank filler column for its remaining width; for example,
		// 10 addresses leave 3 on row 2, so the filler gets 100 - 3*14 = 58%.
		if(clientAddressesView.size() % 7 != 0) {
			int width = 100 - ((clientAddressesView.size() % 7) * 14);
			maxCAColumnNumber++;
			ColumnInfo caColInfo = caColumnInfoTemplate.Clone();
			caColInfo.ViewOrder = caColumnInfoTemplate.ViewOrder + clientAddressesView.size();
			caColInfo.setHdrText("");
			caColInfo.Name = caColInfo.Name + maxCAColumnNumber.toString();
			caColInfo.RowIndex = (int)((double)(clientAddressesView.size()/7)) + 1;
			caColInfo.WidthPercent = width;
			caColInfo.IsHidden = false;
			gridItem.addColumn(caColInfo.Name,1,caColInfo);
		}

		ColumnInfo summColumnInfoTemplate = gridItem.getColumnInfo(summaryField);
		ColumnInfo summColInfo = summColumnInfoTemplate.Clone();
		summColInfo.Name = summColInfo.Name + "1";
		summColInfo.IsHidden = false;
		gridItem.addColumn(summColInfo.Name, 0, summColInfo);
		// Style 7 marks group rows here, and selectTopBad later sets style 5.
		gridItem.addColumn("GridRowStyle", 0, null);

		Object val;
		Integer caColumnIndex,caViewColumnIndex;
		// Перебираем данные отчета
		for (int i=0;i<reportData.getRowsCount();i++) {
			// Добавляем строку группы
			if (!prevGroupId.equalsIgnoreCase(reportData.getFieldString("GroupId",i,CmnUtil.EmptyString))) {
				// A row is added each time GroupId changes between consecutive report rows, so
				// rows must arrive grouped; type rows follow the same rule on InfoTypeId.
				gridItem.add(gridItem.getRowsCount());
				gridItem.setField("Activity", reportData.getField("GroupName", i));
				gridItem.setField("GridRowStyle", 7);
				prevGroupId = reportData.getFieldString("GroupId",i,CmnUtil.EmptyString);
			}

			// Добавляем строку вида проверки
			if (!prevTypeId.equalsIgnoreCase(reportData.getFieldString("InfoTypeId",i,CmnUtil.EmptyString))) {
				gridItem.add(gridItem.getRowsCount());
				gridItem.setField("Activity", reportData.getField("InfoTypeName", i));
				prevTypeId = reportData.getFieldString("InfoTypeId",i,CmnUtil.EmptyString);
			}

			// Добавляем значение результата
			ca = reportData.getFieldString("ClientAddressId",i,null);
			caColumnIndex = clientAddresses.get(ca);
			caViewColumnIndex = clientAddressesView.get(ca);
			if (caColumnIndex != null) {
				try {
					val = reportData.getField("InfoValue", i);
					if(val == null) {
						gridItem.setField(caColumnIndex, null);
						gridItem.setField(caViewColumnIndex, null);
					} else {
						// Values are rounded up, so 0.3 gives 1 and shows chk_true, and only 0
						// shows chk_false; a non-numeric value throws, is alerted and logged, and
						// the loop continues.
						Double dblVal = Math.ceil(Double.valueOf(val.toString()));
						gridItem.setField(caColumnIndex,dblVal.intValue());
						gridItem.setField(caViewColumnIndex,(dblVal == 0)?"chk_false":"chk_true");
					}
				} catch (Exception e) {
					CmnUtil.showAlertMessage(this, e.toString());
					LogHelper.ExceptionWrite(e);
				}
			}
		}

		// вычисляем сумму
		calculateSumm(gridItem, clientAddresses, topBadCount, summColInfo.Name);

		gridItem.refreshPresentation();
		dataGrid.setDataItem(gridItem);

		dataGrid.expandCollapseAllRows(true);
	}

	/**
	 * For each non-group row, averages the numeric address columns that hold a value and scales by
	 * 100. For example, values 1, 0 and 1 give 2 * 100 / 3 = 66 after truncation. Rows with no
	 * values get no summary. It then appends a row holding the integer mean of all row summaries
	 * and calls selectTopBad.
	 */
	private void calculateSumm(DataItem gridItem, HashMap<String, Integer> clientAddresses, int topBadCount, String summFieldName) {
		int countTotal = 0;
		int summTotal = 0;
		Set<Map.Entry<String, Integer>> caSet = clientAddresses.entrySet();
		try {
			// Перебираем строки
			for (int i = 0; i < gridItem.getRowsCount(); i++) {
				int summ = 0;
				// A null style means a type row, which is summed; style 7 group rows are not.
				if (gridItem.getField("GridRowStyle", i) == null || !((Integer) (gridItem.getField("GridRowStyle", i))).equals(7)) {
					int count = 0;
					// Перебираем колонки
					for (Map.Entry<String, Integer> entry : caSet) {
						if (gridItem.getField(entry.getValue(), i) != null) {
							summ += ((Integer) (gridItem.getField(entry.getValue(), i)));
							count++;
						}
					}
					if (count > 0) {
						summ = (int) (summ * 100.0 / count);
						gridItem.setField(summFieldName, i, summ);
						// сумма по точкам
						summTotal += summ;
						countTotal++;
					}
				}
			}
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}

		// сумма по отчету
		if (countTotal > 0) {
			gridItem.add(gridItem.getRowsCount());
			gridItem.setField(summFieldName, summTotal / countTotal);
		}

		selectTopBad(gridItem, topBadCount, summFieldName);
	}

	/**
	 * Sorts on the summary field, then walks view rows and gives style 5 to those holding the
	 * first topBadCount distinct summary values. Ties share a slot, so with 4 and values 20, 20,
	 * 35, 40, 50, 60 the first five rows are marked. Rows without a summary are passed over, but
	 * the appended total row takes part.
	 */
	private void selectTopBad(DataItem gridItem, int topBadCount, String summFieldName) {
		// cортировка по сумме
		gridItem.refreshPresentation();
		LinkedHashMap<String, Integer> sortedColumns = new LinkedHashMap<>();
		ArrayList<String> arrSortedColumns = new ArrayList<>();
		sortedColumns.put(summFieldName, 1);
		arrSortedColumns.add(summFieldName);
		gridItem.sortData(sortedColumns, arrSortedColumns);
		// выборка первых плохих точек
		int selected = 0;
		int lastValue = -1;
		Object val;
		// Перебираем строки
		for (int i = 0; i < gridItem.getRowsCount(); i++) {
			val = gridItem.getFieldInViewRow(summFieldName, i);
			if (val != null) {
				if (((Integer)val)!= lastValue) {
					selected++;
					if (selected > topBadCount) {
						break;
					}
					lastValue = (Integer)val;
				}
				// The view index is mapped back to the data row because the sort reorders view
				// rows.
				gridItem.setField("GridRowStyle", gridItem.visibleRowToDataRow(i), 5);
			}
		}
		// восстанавливаем сортировку
		gridItem.sortData(null,null);
	}

	@Override
	public void onGridDataRefreshed() {
		BuildGridData();
	}

	@Override
	public void onGridViewRefreshed() {

	}

	@Override
	public void onGridRefreshed() {

	}
}
