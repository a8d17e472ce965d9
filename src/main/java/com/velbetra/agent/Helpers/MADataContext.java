/*
 * Holds named values used as query parameters. Lookup ignores the case of the name, while
 * iteration keeps the caller's spelling. set writes both maps, get and IsProperty read the
 * lower-cased one, and remove and clear keep the two maps in step.
 */
package com.velbetra.agent.Helpers;

import Common.CmnUtil;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MADataContext implements Iterable<Map.Entry<String, Object>> {
	
	/**
	 * Names that differ only in case share one entry here but keep separate entries in
	 * propertyCollection, so iteration can yield more entries than Count.
	 */
	private HashMap<String, Object> propertyCollectionCaseInsensitive = new HashMap<String, Object>();

	private HashMap<String, Object> propertyCollection = new HashMap<String, Object>();
	public String Name;

	public MADataContext() {
		this("");
	}

	public MADataContext(String name) {
		Name = name;
	}

	/**
	 * Размер коллекции. 
	 */
	public int Count() {
		return propertyCollectionCaseInsensitive.size();
	}
	/**
	 * Возвращает значение свойства по наименованию. Наименование не зависит от
	 * регистра.
	 */
	public Object get(String propertyName) {
		// Returns null both for a missing name and for a stored null; IsProperty tells them apart.
		String s = propertyName.toLowerCase();
		return propertyCollectionCaseInsensitive.containsKey(s) ? propertyCollectionCaseInsensitive.get(s) : null;
	}

	public Iterator<Map.Entry<String, Object>> iterator() {
		return propertyCollection.entrySet().iterator();
	}

	public void set(String propertyName, Object propertyValue) {
		propertyCollectionCaseInsensitive.put(propertyName.toLowerCase(), propertyValue);
		propertyCollection.put(propertyName, propertyValue);
	}
	public boolean IsProperty(String propertyName) {
		String s = propertyName.toLowerCase();
		return propertyCollectionCaseInsensitive.containsKey(s);
	}

	public void clear() {
		propertyCollectionCaseInsensitive.clear();
		propertyCollection.clear();
	}

	public void remove(String propertyName) {
		if (!CmnUtil.IsNullOrEmpty(propertyName)) {
			String s = propertyName.toLowerCase();
			// Drops every original-case spelling matching the name, e.g. removing 'id' drops both
			// 'Id' and 'ID'.
			Iterator<String> it = propertyCollection.keySet().iterator();
			while (it.hasNext())
				if (it.next().toLowerCase().equals(s))
					it.remove();
			propertyCollectionCaseInsensitive.remove(s);
		}
	}

	public DataItem getDataItem(String methodName) {
		return new DataItem(methodName, this);
	}

	public void setKey(DataKey rowKey) {
		if (rowKey != null)
			for (DataKey.KeyItem keyItem : rowKey.getKeyItems())
				set(keyItem.key, keyItem.value);
	}

	@Override
	public MADataContext clone() {
		MADataContext newContext = new MADataContext();
		for (Map.Entry<String, Object> entry : this)
			newContext.set(entry.getKey(), entry.getValue());
		// Overwrites what set derived, so the lower-cased map matches the source exactly even when
		// spellings collide; the clone's Name is empty.
		newContext.propertyCollectionCaseInsensitive.putAll(propertyCollectionCaseInsensitive);
		return newContext;
	}
}
