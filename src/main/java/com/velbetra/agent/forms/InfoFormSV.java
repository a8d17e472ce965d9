/*
 * Changes InfoForm to use the "InfoFormRow.Add1" and "InfoFormRow.Update1" methods and a layout
 * with a person filter. Before each refresh it clears the context values that depend on the
 * info-form or column combo.
 */
package com.velbetra.agent.forms;

import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;

public class InfoFormSV  extends InfoForm 
{
	private ComboBox personCombo;
	private TextView lblPersonFilterCaption;
	public InfoFormSV()
	{
		layoutId = R.layout.info_form_sv;
	}

	@Override
	public void onResolveView() 
	{
		// Both names are assigned before the parent's onResolveView runs, so they are already set
		// during that call.
		InsertValueMethod = "InfoFormRow.Add1";
		UpdateValueMethod = "InfoFormRow.Update1";
		personCombo = (ComboBox) findViewById(R.id.person_filter);
		lblPersonFilterCaption = (TextView) findViewById(R.id.person_filter_caption);
		super.onResolveView();

		formManager.setBeforeRefresh(new FormManager.RefreshHandle() {
			
			@Override
			public void onRefreshEvent(FormElement formElement) throws Exception 
			{
				// ElementId is compared case-insensitively. A refresh of the form combo clears its
				// four form values, and a refresh of the columns combo clears only ColumnNumber.
				if(formElement.ElementId.equalsIgnoreCase("cbInfoForm"))
				{
					formContext.set("FormNumber", null);
					formContext.set("SalesCycleIntId", null);
					formContext.set("AllowPlanogrammSort", null);
					formContext.set("FormName", null);
				}
				else if(formElement.ElementId.equalsIgnoreCase("cbInfoColumns"))
				{
					formContext.set("ColumnNumber", null);
				}
			}
		});
		
	}
}
