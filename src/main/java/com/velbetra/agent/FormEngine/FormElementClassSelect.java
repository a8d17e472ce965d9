/*
 * Binds a ClassSelect control to the form. refresh shows or hides it by the Visible condition,
 * sets its text and takes the selected key from the update rules. onReturnFromSelectForm stores
 * the key returned by the selection form and shows its display field; unless auto update is
 * skipped, it then writes the key back to the rules through dataToContext and refreshes the form
 * from this element.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.view.View;

import com.velbetra.agent.Controls.ClassSelect;
import com.velbetra.agent.DataItem.DataKey;

public class FormElementClassSelect extends FormElement  implements View.OnClickListener {

    ClassSelect classSelect;
    /**
     * Key of the current choice; it starts empty and is replaced on each visible refresh and on
     * each return from the selection form.
     */
    DataKey selectedKey;

    public FormElementClassSelect(View element, DataKey rowAsKey, FormManager formManager) {
        super(rowAsKey, formManager);

        if (!(element instanceof ClassSelect)) {
            throw new IllegalArgumentException("Wrong element type. Button is required");
        }

        classSelect = (ClassSelect) element;
        selectedKey = new DataKey();
    }

    public void initialize() {
        refresh();
    }


    public void refresh() {

        // When the Visible condition is false the control is hidden and the method returns early,
        // so the listener, text and selected key keep their previous values.
        if(extProperties.containsKey("Visible")) {
            if(!_formManager.isConditionTrue(extProperties.get("Visible"))) {
                classSelect.setVisibility(View.GONE);
                return;
            }
        }

        classSelect.setVisibility(View.VISIBLE);
        classSelect.setButtonClickListener(this);

        classSelect.setText(_formManager.getRP().getStringValue(DisplayField));

        // Выставить выбранный ключ
        selectedKey = updateRules.getRulesKey();

    }

    public View getView() {
        return classSelect;
    }

    /**
     * Действие по возврату из формы выбора
     */

    public void onReturnFromSelectForm(DataKey returnKey) {

        // A null return clears the choice with an empty key rather than keeping the old one.
        if(returnKey != null)
            selectedKey = returnKey;
        else
            selectedKey = new DataKey();

        setDisplayText(selectedKey);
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
            }
        }
    }

    /**
     * Отобразить в поле текст из выбранного ключа
     */
    private void setDisplayText(DataKey key) {

        DataKey keyOut = updateRules.translateKey(key);

        // Only a DisplayField containing '&' names a field. With '&Name' the text comes from field
        // Name of the translated key, or is empty when that key lacks it; otherwise the text set
        // by refresh stays.
        if (DisplayField != null && DisplayField.contains("&")) {
            String keyName = DisplayField.replace("&", "");
            if (keyOut.containsKey(keyName))
                classSelect.setText((String)keyOut.getValue(keyName));
            else {
                classSelect.setText(CmnUtil.EmptyString);
            }
        }
    }


    /**
     * Перенести данные в контекст
     */
    public void dataToContext() {

        // Назначить выбранный ключ
        updateRules.setRulesKey(selectedKey);
    }


}
