/*
 * Runs an editable grid of form columns whose cells are saved through "InfoFormRow.Update" and
 * "InfoFormRow.Add" by an EditedCellsValueChecker. onResolveView finds the grid and comment views,
 * attaches the checker and this editor chooser, and stores a caption in formContext. It also reads
 * the read-only flag that onGridGetCellEditor uses to choose each cell's editor.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataRow;

public class InfoFormCols extends MnBaseForm implements OnGridGetCellEditorTypeListener {
	private TextView comment;
	private Grid dataGrid;
	private EditedCellsValueChecker editedCellsValueChecker = null;
	protected String UpdateValueMethod = "InfoFormRow.Update";
	protected String InsertValueMethod = "InfoFormRow.Add";
	boolean bReadOnly;

	public void onResolveView(){
		dataGrid = (Grid)findViewById(R.id.grid);
		comment = (TextView)findViewById(R.id.comment);
		// The form passes itself twice, as form and as second listener, along with the update and
		// insert method names.
		editedCellsValueChecker = new EditedCellsValueChecker(formManager, formContext, this, this, UpdateValueMethod, InsertValueMethod);
		dataGrid.setOnGridGetCellEditorTypeListener(this);
		dataGrid.setOnGridBeforeCloseEditDialogListener(editedCellsValueChecker);
		dataGrid.setOnGridCellAfterApplyEditListener(editedCellsValueChecker);

		String sCurrentRowName = "";
		String sInfoFormName = "";

		if (formContext.get("CurrentRowName") == null){
			sCurrentRowName = CmnUtil.EmptyString;
		}else{
			sCurrentRowName = formContext.get("CurrentRowName").toString();
		}

		if (formContext.get("InfoFormName") == null){
			sInfoFormName = CmnUtil.EmptyString;
		}else{
			sInfoFormName = formContext.get("InfoFormName").toString();
		}

		// Example: InfoFormName "Shelf" and CurrentRowName "Row 2" give "Shelf, Row 2". A missing
		// row name gives "Shelf, ".
		formContext.set("InfoFormColsComment", String.format("%1$s, %2$s", sInfoFormName, sCurrentRowName));
		comment.setVisibility(View.VISIBLE);       
		// Set last, so onGridGetCellEditor reads the correct flag only after this method has
		// finished.
		bReadOnly = CmnUtil.isFormReadOnly(formContext);        

	}

	/* 
	 * обработчик события переопределения редактора для ячейки на форме (используется только для 
	 * дополнительных переопределенных внутри приложения событий)
	 */
	public int onGridGetCellEditor(IGridCell cell) {
		// -1 is returned for every cell not matched below, including cells in columns other than
		// InfoValue.
		int nRet = -1;
		if (bReadOnly){
			nRet = GridFieldExFactory.EDITOR_TYPE_None;
		}else{
			//если форма не только для чтения, то проверим ячейку
			if (cell.getMappingName().equalsIgnoreCase("InfoValue")){
				int nRowIndex = cell.getRowIndex();
				// The index is range-checked before the row is read, so out-of-range cells keep
				// -1.
				if (nRowIndex >= 0 && nRowIndex < dataGrid.dataItem.getRowsCount()){
					DataRow oRow = dataGrid.dataItem.getDataRow(cell.getRowIndex());
					// A row whose IsValued is not "1", such as null or "0", gets a checkbox. With
					// "1", it gets a decimal editor only when both Type_Object and VirtualField
					// exist and are empty; otherwise it keeps -1.
					if (oRow.getByName("IsValued") == null ||
							!oRow.getByName("IsValued").toString().equalsIgnoreCase("1")){
						nRet = GridFieldExFactory.EDITOR_TYPE_CheckBox;
					}else{
						if (oRow.getByName("IsValued") != null
								&& oRow.getByName("IsValued").toString().equalsIgnoreCase("1")
								&& oRow.isColumnExists("Type_Object")
								&& oRow.isColumnExists("VirtualField")
								&& CmnUtil.IsNullOrEmpty(oRow.getByName("Type_Object"))
								&& CmnUtil.IsNullOrEmpty(oRow.getByName("VirtualField"))){
							nRet = GridFieldExFactory.EDITOR_TYPE_DecEdit;
						}
					}
				}
			}
		}
		return nRet;
	}

	/*
	 * Возвращаем возможность выйти из формы в основном окне
	 */
	public boolean canReturn() {
		return true;
	}
}
