/*
 * Resolves form identifiers to values by their first character: "*" gives a literal, "&" reads a
 * field of the form's data context, "$" names a drawable, and other text is looked up as an app
 * string. Drawables are found through a name-to-field map built once from R.drawable, and layouts
 * by reflecting on R.layout by name.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.R;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

public class FormResourceProvider{

	private final MADataContext _formContext;
	private Context           _context;
	private HashMap<String, Field> _drawable;

    public FormResourceProvider(Context context, MADataContext formContext) {
        _formContext = formContext;
        // Reflection over R.drawable runs once per provider, and getDrawable then looks names up
        // in this map.
        _drawable = getFieldsMap(R.drawable.class.getFields());
        _context = context;
    }

    private HashMap<String, Field> getFieldsMap(Field[] fields) {
        HashMap<String, Field> map = new HashMap<String, Field>();

        for(Field fld : fields){ 
          map.put(fld.getName(), fld);
        }
        
        return map;
    }
    
    public boolean isDrawable(String id) {
    	// Checks only the "$" prefix, not whether such a drawable exists.
    	return id != null && id.startsWith("$");
    }
    
    public Date getDateValue(String id) {
        if (id.startsWith("&")) {// Условие "Поле в контексте".
			String testColumnName = id.replace("&", "");
			if (_formContext.IsProperty(testColumnName)) {
				if (_formContext.get(testColumnName) != null) {
					// A missing, null or non-Date context value gives null.
					if (_formContext.get(testColumnName) instanceof Date) {
						return (Date)_formContext.get(testColumnName);
					}
				}
			}
		}
        return null;
    }
    
	public String getStringValue(String id){
		String result = "";
		// null and empty ids give the empty string.
		if (CmnUtil.IsNullOrEmpty(id)) {
			return result;
		}
		if (id.startsWith("*")) {
			// Every "*" is removed, so "*Total*" yields "Total".
			return id.replace("*", "");
		} else if (id.startsWith("&")) {// Условие "Поле в контексте".
			String testColumnName = id.replace("&", "");
			String intText;
			if (_formContext.IsProperty(testColumnName)) {
				if (_formContext.get(testColumnName) != null) {
					intText = _formContext.get(testColumnName).toString();
					// A field that is missing or holds null leaves the empty string.
					result = CmnUtil.convertNewLinesFromSQL(intText);
				}
			}
		} else {
			result = getFromAppResources(id);
		}
		return result;
		
	}

	private String getFromAppResources(String id) {
        if (id == null) return "";
        // For example "@Title" becomes "title" before the lookup.
        String resourceName = id.replace("@", "").toLowerCase();
        return MnGlobals.str(resourceName);
    }
    public Drawable getDrawable(String id) {
    	String drawableName = id.replace("$", "");
    	
        if (_context == null || !_drawable.containsKey(drawableName)) {
            return null;
        }

        try {
            // The R field is static, so getInt takes null; any reflection or resource failure
            // gives null.
            final int resourceInternalId = _drawable.get(drawableName).getInt(null);
            return _context.getResources().getDrawable(resourceInternalId);
        } catch (Exception ex) {
        }
        return null;
    }    
    
    /**
     * Returns 0 for an empty name or an unknown layout, and logs the failure.
     */
    public int getLayoutIdByLayoutName(String layoutFileName) {
    	int layoutID = 0;
    	if (!CmnUtil.IsNullOrEmpty(layoutFileName)) {
			try {
				Field field = R.layout.class.getField(layoutFileName);
				layoutID = field.getInt(null);				
			}
			catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}
		}
    	return layoutID;
    }
    
    /**
     * Same lookup as getLayoutIdByLayoutName, but it writes no log on failure.
     */
    public int getLayoutIdByLayoutNameWithoutWriteErrorLog(String layoutFileName) {
    	int layoutID = 0;
    	if (!CmnUtil.IsNullOrEmpty(layoutFileName)) {
			try {
				Field field = R.layout.class.getField(layoutFileName);
				layoutID = field.getInt(null);				
			}
			catch (Exception ex) {
			}
		}
    	return layoutID;
    }
}
