/*
 * Resolves a link cell to a target form id instead of editing a value. During initialization it
 * parses the column's EditorParam into form-id and condition pairs and keeps the first id whose
 * condition is empty or passes the check listener. Editing then fires the base apply handler at
 * once, and innerApplyEditedValue writes nothing back to the data.
 */
package com.velbetra.agent.Controls.GridControls.Editors;

import Common.CmnUtil;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;

import java.util.LinkedHashMap;

/**
 * Редактор для ссылочных ячеек
 * Оставляет от базового редактора только обработчик нажатия на ссылочную ячейку
 */

public class LinkCellEditor extends BaseCellEditor {
	
	String targetFormId = CmnUtil.EmptyString;
	OnGridLinkCellCheckConditionListener onGridLinkCellCheckConditionListener;
	
	public LinkCellEditor(IMnGrid _grid) {
		super(_grid, GridFieldExFactory.EDITOR_TYPE_Link);
	}

	public void setOnGridLinkCellCheckConditionListener(OnGridLinkCellCheckConditionListener listener) {
		onGridLinkCellCheckConditionListener = listener;
	}
	
	@Override
	protected boolean innerInitialize(IGridCell cell) 
	{
		// Initialization fails when no pair is found or none qualifies, which makes the factory
		// try the cell's context menu instead.
		LinkedHashMap<String, String> linkedForms = parsLinkedForms(columnInfo.EditorParam, ":");
		if (linkedForms.isEmpty()) return false;
		
		for (String linkFormId : linkedForms.keySet())
		{
			if (CmnUtil.IsNullOrEmpty(linkFormId)) continue;
			String condition = linkedForms.get(linkFormId);
			// Entries are visited in the order written, since LinkedHashMap keeps insertion order;
			// for example, "F1:c1,F2" picks F2 only when c1 fails.
			boolean needs = CmnUtil.IsNullOrEmpty(condition) || (onGridLinkCellCheckConditionListener != null && onGridLinkCellCheckConditionListener.OnGridLinkCellCheckCondition(condition)); 
			if (needs)
			{
				setValue(linkFormId);
				return true;
			}
		}

		return false;
	}
	

	/**
	 * Разбор строкового представления параметров формы.
	 * Формат строки параметра: "Name1:Param1,Name2:Param2,Name3:Param3,..."
	 * Элементы списка разделяются запятой, разделитель имени и параметра передается параметром
	 * @param linkedFormString
	 * @param splitSymbol
	 */
	private static LinkedHashMap<String, String> parsLinkedForms(String linkedFormString, String splitSymbol)
	{
		LinkedHashMap<String, String> dict = new LinkedHashMap<String, String>();
		if (CmnUtil.IsNullOrEmpty(linkedFormString)) return dict;
		String[] arrRules = linkedFormString.split(",");
		for (String rule : arrRules)
		{
			String[] args = rule.split(splitSymbol);
			// A rule with more than one separator is skipped; a duplicate id keeps its first
			// position but takes the later condition.
			if (args.length > 2) continue;
			dict.put(args[0].trim(), (args.length > 1) ? args[1].trim() : CmnUtil.EmptyString);
		}
		return dict;
	}
	
	@Override
	public Object getValue() {
		return targetFormId;
	}

	@Override
	public void setValue(Object value)
	{
		targetFormId = (value == null) ? CmnUtil.EmptyString : value.toString();
	}
	
	@Override
	protected void innerApplyEditedValue() {		
	}
	
	@Override
	protected void innerEdit(IGridCell cell) {
		// Invokes the base apply handler directly, with a null dialog and 0, instead of waiting
		// for user input.
		onApplyButtonDialogOnClickListener.onClick(null, 0);
	}

}
