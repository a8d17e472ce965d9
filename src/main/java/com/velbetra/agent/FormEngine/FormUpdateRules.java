/*
 * Parses a comma-separated rule string of field pairs and copies values between the form context
 * and data keys. A pair split on "=" or ">" is an in-rule, read as source then target. A pair
 * split on "=" or "<" is an out-rule, read as target then source, so a plain "a=b" lands in both
 * lists. getRulesKey builds a key from the context through the in-rules, while translateKey,
 * setRulesKey and setRulesContext move values through the out-rules.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;
import Common.MapEntry;

import android.util.Log;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.ArrayList;

public class FormUpdateRules {

	private final ArrayList<MapEntry<String, String>> _rulesOut;
	private final ArrayList<MapEntry<String, String>> _rulesIn;
	private final MADataContext _context;
	private final String rules;
	private final FormManager formManager;

	public FormUpdateRules(MADataContext context, String rulesInOut, FormManager formManager) {
		this._context = context;
		this.rules = rulesInOut;
		this.formManager = formManager;
		
		// For example "a>b, c<d" gives the in-rule a to b and the out-rule d to c.
		_rulesIn = ParseUpdateRules(rulesInOut, "[=\\>]");
		_rulesOut = ParseUpdateRules(rulesInOut, "[=\\<]");
	}
	
    private static ArrayList<MapEntry<String, String>> ParseUpdateRules(String rulesInOut, String separator) {
        ArrayList<MapEntry<String, String>> result = new ArrayList<MapEntry<String, String>>();
        
    	if (!CmnUtil.IsNullOrEmpty(rulesInOut)) {
        	// Pairs that do not split into exactly two parts are dropped, so "a>b" adds nothing to
        	// the out list.
        	String[] arrRules = rulesInOut.split(",");

      	  for (String arrRule : arrRules) {
        		String[] item = arrRule.split(separator);
        		if (item.length == 2) { 
        			result.add(new MapEntry<String, String>(item[0].trim(), item[1].trim()));
        		}
        	}
        }
    	return result;
    }
    
    public DataKey getRulesKey() {
        DataKey result = new DataKey();
       Log.d("FormManager", "Executing rules context->key: " + rules);
		for (MapEntry<String, String> rule : _rulesIn) {
			String keyField = rule.getKey();
			String contextField = rule.getValue();
			// The left side is the source, read from the context or given as a constant, and the
			// right side names the field in the new key.
			Object value = getInputValue(keyField);
			Log.d("FormManager", "    '" + value + "' -->[" + contextField + "]");
            
			 result.set(contextField, value);
		}
        return result;
	}
    public DataKey translateKey(DataKey key) {
        DataKey result = new DataKey();
        
		for (MapEntry<String, String> rule : _rulesOut) {
			
			String keyField = rule.getValue();
			String contextField = rule.getKey();
			
			Object value;
			// A field present in the given key wins; otherwise getInputValue supplies a context
			// value or a constant.
			if(key.containsKey(keyField)) {
				value = key.getValue(keyField);
			}
			else {
				value = getInputValue(keyField);				 
			}
			Log.d("FormManager", "    '" + value + "' -->[" + contextField + "]");
            
			 result.set(contextField, value);
		}
        return result;
	}
	public void setRulesKey(DataKey key) {
       Log.d("FormManager", "Executing rules key->context: " + rules);
		for (MapEntry<String, String> rule : _rulesOut) {
			String keyField = rule.getValue();
			String contextField = rule.getKey();
			
			Object value;
			if(key.containsKey(keyField)) {
				value = key.getValue(keyField);
			}
			else {
				value = getInputValue(keyField);				 
			}
			Log.d("FormManager", "    '" + value + "' -->[" + contextField + "]");
            _context.set(contextField, value); //set value with key name
		}
	}
	
	/**
	 * "$null" gives null. "$*", "$@" and "$&" go through the resource provider, and "$'ABC'" gives
	 * the text ABC. Any other "$" value is parsed as an int, so "$5" gives 5 and other text throws
	 * NumberFormatException. Without a "$", the named context field is read.
	 */
	private Object getInputValue(String keyField) {
		Object value;
		if (keyField.startsWith("$")) {
			String testColumnName = keyField.replace("$", "");
			if (testColumnName.equalsIgnoreCase("null")) {
				value = null;
			}
			else {
				if (testColumnName.startsWith("*") || testColumnName.startsWith("@") || testColumnName.startsWith("&")) {
					value = formManager.getRP().getStringValue(testColumnName);
				} else {
					if(keyField.startsWith("$'")) {//$'ABC' - string param
						value = keyField.substring(2,keyField.length() - 1);
					}
					else {// $ integer param					
						value = Integer.parseInt(keyField.replace("$", ""));
					}
				}
			}
		} else { 
			value = _context.get(keyField);
		}
		return value;
	}

	public void setRulesContext(MADataContext context) {
		for (MapEntry<String, String> rule : _rulesOut) {
			String keyField = rule.getValue();
			String contextField = rule.getKey();
			
			// Unlike setRulesKey, values come only from the given context, with no key lookup or
			// constants.
			Object value = context.get(keyField);
			_context.set(contextField, value);
		}
	}
	
	public boolean isExistRulesOut(){
		if (_rulesOut.size() > 0) return true;
		else return false;
	}
	
	public boolean isExistRulesIn(){
		if (_rulesIn.size() > 0) return true;
		else return false;
	}
}
