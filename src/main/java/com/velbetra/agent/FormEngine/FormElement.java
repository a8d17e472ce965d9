/*
 * Represents one element of a data-driven form, built from a DataKey row whose columns are copied
 * into public fields. The constructor parses Rules into a FormUpdateRules, ExtendedData into
 * extProperties and MethodName into ordered method/condition pairs, with conditions checked
 * through the FormManager. Subclasses supply views, data and refresh behaviour; the base versions
 * are empty or return null. A click either refreshes from this element or follows the first
 * LinkedFormId entry whose condition holds, to a form callback or a navigation.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormElement {
    public String ElementId;
    public String ApplicationVersion;
    public String ElementType;
    public String MethodName;
    public String DisplayField;
    public String Rules;
    public String DependentElements;
    public String ExtendedData;
    public String ValueField;
    public String LinkedFormId;
    public int LineOrder;

    protected final DataKey _elementItemRow;
    protected ArrayList<FormElement> childElements = new ArrayList<FormElement>();
    protected FormElement parentFormElement = null;
    protected FormManager _formManager;
    public HashMap<String, String> extProperties = new HashMap<String, String>();
    protected FormUpdateRules updateRules;
    LinkedHashMap<String, String> _conditionalMethods = new LinkedHashMap<String, String>();
    protected String _bundleSavePrefix = "FormElement";

    /**
     * Parses comma-separated "key:value" pairs, trimming both sides; an entry that splits into
     * other than two parts is dropped. For example "FilterLabel:lbl, AutoUpdate:0" gives
     * {FilterLabel=lbl, AutoUpdate=0}, while "A:b:c" is ignored. splitSymbol is a regular
     * expression for String.split.
     */
    private static HashMap<String, String> ParseExtProperties(String updateRules, String splitSymbol) {
        HashMap<String, String> dict = new HashMap<String, String>();

        if (!CmnUtil.IsNullOrEmpty(updateRules)) {
            String[] arrRules = updateRules.split(",");

            for (String rule : arrRules) {
                String[] arrRule = rule.split(splitSymbol);
                if (arrRule.length == 2)
                    dict.put(arrRule[0].trim(), arrRule[1].trim());
            }
        }

        return dict;
    }

    public FormElement(DataKey rowAsKey, FormManager formManager) {
        _elementItemRow = rowAsKey;
        _formManager = formManager;
        ParseElementData();

        // Rules is set only by ParseElementData, so that call must come first.
        updateRules = new FormUpdateRules(_formManager.getContext(), Rules, _formManager);

        if (!CmnUtil.IsNullOrEmpty(ExtendedData))
            extProperties = ParseExtProperties(ExtendedData, ":");

        if (!CmnUtil.IsNullOrEmpty(MethodName)) {
            _conditionalMethods = parseConditionalMethods(MethodName, ":");
        }

    }

    /**
     * Извлекает данные столбцов таблицы ElementItem в соответствующие поля и свойства класса
     */
    private void ParseElementData() {
        ElementId = getString("ElementId");
        ApplicationVersion = getString("ApplicationVersion");
        ElementType = getString("ElementType");
        MethodName = getString("MethodName");
        DisplayField = getString("DisplayField");
        Rules = getString("Rules");
        DependentElements = getString("DependentElements");
        ExtendedData = getString("ExtendedData");
        ValueField = getString("ValueField");
        LinkedFormId = getString("LinkedFormId");
        LineOrder = getInt("LineOrder", 0);
    }

    private String getString(String key) {
        Object val = _elementItemRow.getValue(key);
        return (val == null) ? null : val.toString();
    }

    private int getInt(String key, int defaultValue) {
        Object val = _elementItemRow.getValue(key);
        // An empty or missing value gives the default; non-numeric text makes Integer.parseInt
        // throw out of the constructor.
        return ((val == null) || (val.toString().equals(""))) ? defaultValue : Integer.parseInt(val.toString());
    }

    public void initialize() throws Exception {
    }

    public ArrayList<FormElement> getChildElements() {
        return childElements;
    }

    public FormElement getParentElement() {
        return parentFormElement;
    }

    public void setParentElement(FormElement parentElement) {
        parentFormElement = parentElement;
    }

    public void refresh() throws Exception {
    }

    public DataItem getDataItem() {
        return null;
    }

    public View getView() {
        return null;
    }

    public String getFilterLabel() {
        // The FilterLabel value is not shown as is but passed as a key to getStringValue; without
        // the property the label is an empty string.
        return (extProperties.containsKey("FilterLabel")) ? _formManager.getRP().getStringValue(extProperties.get("FilterLabel")) : "";
    }

    public void dataToContext() {

    }

    public void onClick(View view) {
        executeLinkAction();
    }

    public void setActionLinks(ArrayList<FormElementActionLinkGrid> links) {
    }

    public void executeLinkAction() {
        // With no link the rules key is reset so no item counts as selected, the form refreshes
        // from this element, and the filter panel for ElementId is closed.
        if (CmnUtil.IsNullOrEmpty(LinkedFormId)) {
            doSimpleRefresh();
            _formManager.closeFilterPanel(ElementId);
        } else {
            processLinkCondition();
        }
    }

    private void processLinkCondition() {
        // Entries are tried in order and the first match wins: "FormA:x>1, FormB" goes to FormA
        // when x>1 holds and to FormB otherwise. An entry without a colon is unconditional, one
        // with three or more parts is skipped, and if none matches nothing happens.
        String[] linkItems = LinkedFormId.split(",");
        for(String s: linkItems) {
            String[] linkItemPart = s.split(":");
            if (linkItemPart.length == 1) {
                executeLink(linkItemPart[0].trim());
                break;
            }
            if ((linkItemPart.length == 2) && (_formManager.isConditionTrue(linkItemPart[1]))) {
                executeLink(linkItemPart[0].trim());
                break;
            }
        }
    }

    private void executeLink(String linkText) {
        // A bracketed link such as "[Save]" becomes the callback name "Save", with every bracket
        // removed; anything else is a form id to navigate to.
        if ((linkText.startsWith("[")) && (linkText.endsWith("]"))) {
            executeFormCallback(linkText);
            _formManager.closeFilterPanel(ElementId);
        } else {
            navigateForm(linkText);
        }
    }

    public void navigateForm(String linkText) {
        // The current rules key goes with the navigation. Errors are shown as an alert using
        // getView's context, so this path relies on a subclass that returns a view.
        DataKey rulesKey = updateRules.getRulesKey();

        try {
            _formManager.navigateForm(ElementId, linkText, rulesKey);
        } catch (Exception e) {
            CmnUtil.showAlertMessage(getView().getContext(), e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }

    private void executeFormCallback(String linkText) {
        updateRules.setRulesKey(new DataKey()); //reset the selected item
        _formManager.executeCallback(this, linkText.replace("[", "").replace("]", ""));
    }

    private void doSimpleRefresh() {
        updateRules.setRulesKey(new DataKey());
        try {
            _formManager.refreshFrom(this);
        } catch (Exception e) {
            CmnUtil.showAlertMessage(getView().getContext(), e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }

    public FormUpdateRules getUpdateRules() {
        return updateRules;
    }

    protected static LinkedHashMap<String, String> parseConditionalMethods(String value, String splitSymbol) {
        LinkedHashMap<String, String> dict = new LinkedHashMap<String, String>();

        if (!CmnUtil.IsNullOrEmpty(value)) {
            String[] arrRules = value.split(",");

            // Each entry is "method" or "method:condition"; an empty condition means
            // unconditional. A repeated method keeps its first position but takes the later
            // condition, as LinkedHashMap.put does.
            for (String rule : arrRules) {
                String[] arrRule = rule.split(splitSymbol);
                if (arrRule.length <= 2) {
                    dict.put(arrRule[0].trim(), (arrRule.length > 1) ? arrRule[1].trim() : CmnUtil.EmptyString);
                }
            }
        }

        return dict;
    }

    protected String getConditionalMethod() {
        // Entries keep their written order, so with "m1:a>0,m2" m1 is chosen when a>0 holds and m2
        // otherwise; with no match the empty string is returned.
        for (Map.Entry<String, String> entry : _conditionalMethods.entrySet()) {
            if (CmnUtil.IsNullOrEmpty(entry.getValue()) || (_formManager.isConditionTrue(entry.getValue()))) {
                Log.d("FormManager", "Selected conditional method: " + ElementId + " --> " + entry.getKey());
                return entry.getKey();
            }

        }
        return CmnUtil.EmptyString;
    }

    public String getFormElementBundleSaveKey() {
        // Subclasses can change _bundleSavePrefix; element E1 with the default prefix saves under
        // "FormElement_E1".
        return _bundleSavePrefix + "_" + ElementId;
    }

    protected void onSaveInstanceState(Bundle outState) {

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    protected boolean skipAutoUpdate() {
        // Only the exact value "0" disables auto update; a missing key or any other value keeps
        // it.
        return (extProperties.containsKey("AutoUpdate") && (extProperties.get("AutoUpdate").equals("0")));
    }

    public boolean isNotVisible() {
        // A missing Visible property means visible; otherwise its value is evaluated as a
        // condition on each call.
        return ((extProperties.containsKey("Visible")) && (!_formManager.isConditionTrue(extProperties.get("Visible"))));
    }
}
