/*
 * Parses a compact rules string into three name-to-name maps and applies them to move values
 * between data items, data keys and a data context. The exec section starts at '!' and runs to the
 * next '&'. The update and sync maps are both read from the text after '&' up to the next '!', but
 * update rules split on '=' or '<' and sync rules split on '=' or '>'. Missing sections give empty
 * maps, and an empty update or sync map makes its apply method copy key items by name instead.
 * Literals and context lookups go through getInputValue.
 */
package com.velbetra.agent.Controls.GridControls.Common;

import Common.CmnUtil;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.HashMap;

public class GridUpdateRules {
    private String strRules;
    private final HashMap<String, String> _execRules;
    private final HashMap<String, String> _updateRules;
    private final HashMap<String, String> _syncRules;

    public GridUpdateRules(String rules){

        strRules = rules;
        String strExecRules = getExecRulesString(rules);
        String strUpdateRules = getUpdateRulesString(rules);
        String strSyncRules = getSyncRulesString(rules);

        // Trace of "!a>b,c=d&x<y": exec becomes {a:b, c:d} and update becomes {x:y}. Sync gets no
        // entry, because "x<y" has no '=' or '>' to split on.
        _execRules = ParseRules(strExecRules, "[=\\>]");
        _updateRules = ParseRules(strUpdateRules, "[=\\<]");
        _syncRules = ParseRules(strSyncRules, "[=\\>]");
    }

    private String getExecRulesString(String rules){
        return getRulesSubstring(rules, "!", "&");
    }

    private String getUpdateRulesString(String rules){
        return getRulesSubstring(rules, "&", "!");
    }

    private String getSyncRulesString(String rules){
        return getRulesSubstring(rules, "&", "!");
    }

    /**
     * Returns the text strictly between the first startSymbol and the next stopSymbol after it, or
     * up to the end when no stop follows; a missing start gives an empty string.
     */
    private String getRulesSubstring(String rules, String startSymbol, String stopSymbol){
        if(CmnUtil.IsNullOrEmpty(rules))
            return CmnUtil.EmptyString;

        int beginPos = rules.indexOf(startSymbol);
        if(beginPos < 0) return CmnUtil.EmptyString;

        int endPos = rules.indexOf(stopSymbol, beginPos);
        if(endPos < 0) endPos = rules.length();

        return rules.substring(beginPos+1, endPos);
    }

    /**
     * Rules that do not split into exactly two parts are dropped without notice, and a repeated
     * left-hand name keeps its last value; both sides are trimmed.
     */
    private static HashMap<String, String> ParseRules(String rules, String splitSymbol){

        HashMap<String, String> dict = new HashMap<String, String>();
        if(CmnUtil.IsNullOrEmpty(rules)) return dict;
        String[] args;
        String[] arrRules = rules.split(",");
        for(String rule : arrRules){
            args = rule.split(splitSymbol);
            if(args.length == 2)
                dict.put(args[0].trim(), args[1].trim());
        }

        return dict;
    }

    /**
     * For each exec rule, copies the item's field named on the left into the context under the
     * name on the right; HashMap iteration runs the rules in no fixed order.
     */
    public void applyExecRules(DataItem dataItem, MADataContext dstContext) {

        if (dataItem != null && dstContext != null && !_execRules.isEmpty()) {
            for (String key : _execRules.keySet())
                dstContext.set(_execRules.get(key), dataItem.getField(key));
        }
    }

    public void applyUpdateRules(DataItem srcItem, DataItem dstItem, MADataContext dstContext) {

        if (srcItem != null && dstItem != null) {
            applyUpdateRules(srcItem.getRowAsKey(), dstItem, dstContext, null);
        }
    }

    public void applyUpdateRules(DataKey srcKey, DataItem dstItem, MADataContext dstContext) {
        applyUpdateRules(srcKey, dstItem, dstContext, null);
    }

    public void applyUpdateRules(DataKey srcKey, MADataContext dstContext, FormManager formManager) {
        applyUpdateRules(srcKey, null, dstContext, formManager);
    }

    /**
     * Needs a key and at least one destination. Each value goes into dstItem when it has a
     * matching column, otherwise into dstContext, so one call may split values between both.
     */
    public void applyUpdateRules(DataKey srcKey, DataItem dstItem, MADataContext dstContext, FormManager formManager) {

        if (srcKey != null && (dstItem != null || dstContext != null)) {
            if (_updateRules.isEmpty()) {
                for (DataKey.KeyItem keyItem : srcKey.getKeyItems()) {

                    if(dstItem != null && dstItem.isColumnExist(keyItem.key))
                        dstItem.setField(keyItem.key, keyItem.value);
                    else if(dstContext != null)
                        dstContext.set(keyItem.key, keyItem.value);
                }
            }
            else {
                // Each rule maps a destination name (left of '=' or '<') to a source name. A
                // source absent from the key goes to getInputValue with no context, so only '$'
                // literals and form-manager references yield a value; other names give null.
                for (String key : _updateRules.keySet()) {

                    String srcField = _updateRules.get(key);
                    Object srcValue;
                    if (srcKey.containsKey(srcField))
                        srcValue = srcKey.getValue(srcField);
                    else
                        srcValue = getInputValue(srcField, null, formManager);

                    if(dstItem != null && dstItem.isColumnExist(key))
                        dstItem.setField(key, srcValue);
                    else if(dstContext != null)
                        dstContext.set(key, srcValue);
                }
            }
        }
    }

    /**
     * With no sync rules, the key's existing entries are refreshed in place from the item's column
     * of the same name, or else from the context. With rules, the key is rebuilt from scratch.
     * Each left-hand name is read from the item's column, or through getInputValue when it starts
     * with '*' or has no column, and stored under the right-hand name.
     */
    public void applySyncRules(MADataContext context, DataItem srcItem, DataKey dstKey) {

        if (srcItem != null && dstKey != null) {
            if (_syncRules.isEmpty()) {
                for (DataKey.KeyItem dstKeyItem : dstKey.getKeyItems()) {
                    if (srcItem.isColumnExist(dstKeyItem.key))
                        dstKeyItem.value = srcItem.getField(dstKeyItem.key);
                    else
                        dstKeyItem.value = context.get(dstKeyItem.key);
                }
            }
            else {
                dstKey.clear();
                for (String key : _syncRules.keySet()) {
                    if (!key.startsWith("*") && srcItem.isColumnExist(key))
                        dstKey.set(_syncRules.get(key), srcItem.getField(key));
                    else
                        dstKey.set(_syncRules.get(key), getInputValue(key, context));
                }
            }
        }
    }

    private Object getInputValue(String inputField, MADataContext context) {
        return getInputValue(inputField, context, null);
    }

    private Object getInputValue(String inputField, MADataContext context, FormManager formManager) {

        Object o = null;
        if (inputField.startsWith("$")) {

            String value = inputField.replace("$", "");
            if(!value.equalsIgnoreCase("null")) {
                if (formManager != null && (value.startsWith("*") || value.startsWith("@") || value.startsWith("&")))
                    o = formManager.getRP().getStringValue(value);
                else if (inputField.startsWith("$'"))
                    o = inputField.substring(2, inputField.length() - 1);
                else
                    o = Integer.parseInt(inputField.replace("$", ""));
            }
        } else if (context != null) {
            o = context.get(inputField.startsWith("*") ? inputField.substring(1) : inputField);
        }

        return o;
    }
}
