package com.velbetra.agent.DataItem;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.os.Bundle;

import com.velbetra.agent.Helpers.MADataContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/// <summary>
/// Класс ключа данных, для хранения ключей объектов, данных, версий и т.п. 
/// </summary>
public class DataKey {
	/**
	 * Field name to item; each item's key always equals its map key, since both come from the same
	 * name.
	 */
	HashMap<String, KeyItem> _keyMap = new HashMap<String, KeyItem>();
	KeyItemComparator _keyComparator = new KeyItemComparator();
	/**
	 * Cached result of getString().hashCode(). It is valid only while isModified is false.
	 */
	private int hashCode;
	private boolean isModified; // если ключ изменился, то пересчитаем hashcode только при вызовы getHashCode()
	
	/// <summary>
	/// Класс для хранения значений ключа
	/// </summary>
	public class KeyItem {
		/**
		 * Public and mutable. Assigning here directly does not set isModified, so a cached hash
		 * code keeps its old value.
		 */
		public Object value;
		public final String key;
		
		public KeyItem(String key, Object value) {
			this.key = key;
			this.value = value;
		}
	}
	
	/// <summary>
	/// Создание ключа данных
	/// </summary>
	public DataKey() {
	}

	/// <summary>
	/// Создание ключа, на основании другого, исходного ключа
	/// </summary>
	/// <param name="srcKey">исходный ключ</param>
	public DataKey(DataKey srcKey) {
		// копируем поля и значения исходного ключа
		if (srcKey != null) {
			// Fresh KeyItem objects are made, so later set calls on either key do not affect the
			// other. The values themselves are shared.
			for (KeyItem srcItem : srcKey._keyMap.values()) {
				KeyItem item = new KeyItem(srcItem.key, srcItem.value);
				_keyMap.put(item.key, item);
			}
			isModified = true; // считаем, что ключ изменен
		}
	}

	/// <summary>
	/// Создание ключа данных
	/// </summary>
	/// <param name="ctx">контекст данных, из которого берутся поля и значения ключа</param>
	public DataKey(MADataContext ctx) {
		// создание ключа данных на основании заполненного контекста обмена данных
		if (ctx != null && ctx.Count() > 0) {
			for (Map.Entry<String, Object> entry : ctx) {
				KeyItem item = new KeyItem(entry.getKey(), entry.getValue());
				_keyMap.put(item.key, item);
			}			
		}
		isModified = true; // считаем, что ключ изменен
	}
	
	/// <summary>
	/// Число полей в ключе
	/// </summary>
	/// <returns>число полей в ключе</returns>
	public int size() {
		return _keyMap.size();
	}
	
	public boolean containsKey(String keyName) {
		return keyName == null ? false : _keyMap.containsKey(keyName);
	}
	
	/// <summary>
	/// Очистка ключа данных
	/// </summary>
	public void clear() {
		_keyMap.clear();
		isModified = true;
	}
	
	/// <summary>
	/// Добавление значения поля в ключ
	/// </summary>
	/// <param name="key">имя поля/ключа (регистр важен)</param>
	/// <param name="value">значение поля/ключа</param>
	public void set(String key, Object value) {
		// A null field name is ignored and leaves the key unchanged.
		if (key != null) {
			if (!_keyMap.containsKey(key)) {
				_keyMap.put(key, new KeyItem(key, value));
			} else {
				// An existing item is updated in place, so KeyItem objects already handed out by
				// getKeyItems see the new value.
				KeyItem item = _keyMap.get(key);
				item.value = value;
			}
			isModified = true;
		}
	}
	
	public void removeKey(String key) {
		_keyMap.remove(key);
		isModified = true;
	}
	
	/// <summary>
	/// Получение кода ключа для сравнения двух ключей по значению
	/// </summary>
	/// <returns>хэш код ключа</returns>
	public int getHashCode() {
		// The hash is recomputed lazily, and only after set, removeKey, clear or construction
		// marked the key modified.
		if (isModified) {
			isModified = false;
			// Keys {b=2, A=1} give "A=1;b=2", so the code depends only on field names and the text
			// of the values, not on insertion order.
			hashCode = getString().hashCode();
		}
		return hashCode;
	}
	
	@Override
	public int hashCode() {
		return getHashCode();
	}
	
	/// <summary>
	/// Добавление значений полей (или нескольких полей) в ключ
	/// </summary>
	/// <param name="srcKey">исходный ключ, из которого берутся значения</param>
	/// <param name="clearKey">если clearKey = true, то данный ключ перед установкой значений очищается,
	/// если clearKey = false, то значения добавляются к уже имеющимся полям ключа</param>
	public void set(DataKey srcKey, boolean clearKey) {
		// очищаем значение ключа перед установкой значений
		if (clearKey)
			clear();
		
		// по исходному ключу задаем значение 
		if (srcKey != null && srcKey.size() > 0) {
			for (KeyItem keyItem : srcKey._keyMap.values()) {
				set(keyItem.key, keyItem.value);
			}
		}
		isModified = true;
	}
	
	/// <summary>
	/// Добавление значений полей (или нескольких полей) в ключ
	/// </summary>
	/// <param name="ctx">Данные для обновления</param>
	/// <param name="clearKey">если clearKey = true, то данный ключ перед установкой значений очищается,
	/// если clearKey = false, то значения добавляются к уже имеющимся полям ключа</param>
	public void set(MADataContext ctx, boolean clearKey) {
		// очищаем значение ключа перед установкой значений
		if (clearKey)
			clear();
		
		// заполняем значения ключа на основание контекста данных
		if (ctx != null && ctx.Count() > 0) {
			for (Map.Entry<String, Object> entry : ctx) {
				set(entry.getKey(), entry.getValue());
			}			
		}
		isModified = true;
	}
	
	/// <summary>
	/// Представление ключа в виде строки, для удобства сравнения.
	/// Значения полей ключа отсортированы по именам полей (без учёта регистра).
	/// </summary>
	/// <returns>строка ключа данных</returns>
	public String getString() {
		// сортировка записей
		KeyItem[] keyItems = _keyMap.values().toArray(new KeyItem[0]);
		// The comparator ignores case, so the order no longer depends on HashMap iteration. Names
		// differing only in case compare equal and keep their iteration order.
		Arrays.sort(keyItems, _keyComparator);
		
		StringBuilder keyString = new StringBuilder();
		for (KeyItem item : keyItems) {
			if (keyString.length() > 0)
				keyString.append(";");
			// A null value prints as "null", so it produces the same string and hash as the String
			// "null".
			keyString.append(item.key).append("=").append(item.value == null ? "null" : item.value);
		}
		return keyString.toString();
	}
	
	/// <summary>
	/// Получение значения поля ключа по имени.
	/// </summary>
	/// <param name="keyName">имя поля ключа</param>
	/// <returns>значение поля ключа</returns>
	public Object getValue(String keyName) {
		// Returns null both for a missing field and for a field holding null. Use containsKey to
		// tell them apart.
		return !_keyMap.containsKey(keyName) ? null : _keyMap.get(keyName).value;
	}
	
	/// <summary>
	/// Сравнение двух ключей данных на равенство значений и полей
	/// </summary>
	/// <param name="key">второй ключа данных для сравнения</param>
	/// <returns>результат сравнения</returns>
	public boolean isEquals(DataKey key) {
		return DataKey.isEquals(this, key);
	}
	
	/// <summary>
	/// Статическая функция для сравнения двух ключей
	/// </summary>
	/// <param name="key1">первый ключ для сравнения</param>
	/// <param name="key2">второй ключ для сравнения</param>
	/// <returns>результат сравнения</returns>
	public static boolean isEquals(DataKey key1, DataKey key2) {
		// Values are compared with equals, so Integer 1 and Long 1 differ here even though
		// equals(Object) treats them as the same.
		if (key1 != null && key2 != null) {
			if (key1.size() != key2.size())
				return false;
	
			for (KeyItem keyItem : key1._keyMap.values()) {
				if (key2.containsKey(keyItem.key)) {
					Object val1 = keyItem.value;
	                Object val2 = key2.getValue(keyItem.key);
					if (val1 == null && val2 == null) {
						continue;
					} else if (val1 == null || val2 == null || !val1.equals(val2)) {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;			
		} else {
			return (key1 == null && key2 == null);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares only the key strings, i.e. field names and value text. The
		// runtime types of the values are not compared.
		return obj == null || !(obj instanceof DataKey) ? false : getString().equals(((DataKey)obj).getString());
	}

	/// <summary>
	/// Представление ключа в виде строки
	/// </summary>
	@Override
	public String toString() {
		return getString();
	}
	
	/// <summary>
	/// Получение полей ключа данных
	/// </summary>
	public Collection<String> getKeyFields(){
		// This is the map's live key set view. Removing through it changes the key without marking
		// it modified.
		return _keyMap.keySet();
	}
	
	/// <summary>
	/// Получение key-item-массива ключа данных
	/// </summary>
	public ArrayList<KeyItem> getKeyItems() {
		ArrayList<DataKey.KeyItem> keyItems = new ArrayList<DataKey.KeyItem>();
		// The list is new, but its KeyItem objects are the ones inside this key.
		keyItems.addAll(_keyMap.values());
		return keyItems;
	}
	
	/// <summary>
	/// Сохранение значений ключа в bundle
	/// </summary>
	/// <param name="saveBundle">в этот bundle кладём ключ</param>
	/// <param name="keyPrefix">префикс имён параметров ключа в bundle</param>
	public void saveDataKeyInBundle(Bundle saveBundle, String keyPrefix) {
		// With an empty prefix or an empty key, nothing is written to the bundle.
		if (saveBundle == null || CmnUtil.IsNullOrEmpty(keyPrefix) || _keyMap.size() == 0) {
			return;
		}
		
		ArrayList<KeyItem> keyItemArray = getKeyItems();
		if (keyItemArray != null && keyItemArray.size() != 0) {
			try {
				int paramNumber = 0;
				// Entries are numbered from 0 without gaps, because the reader stops at the first
				// missing "_keyN". Every branch must therefore increment paramNumber.
				for (KeyItem keyItem : keyItemArray) {
					if (keyItem.value == null) {
						saveBundle.putString(keyPrefix + "_key" + paramNumber, keyItem.key);
						saveBundle.putString(keyPrefix + "_value" + paramNumber, null);
						paramNumber++;
						continue;
					}
					
					if (keyItem.value instanceof Date) {
		    			// A Date is stored as epoch milliseconds, and a marker prefix on the field
		    			// name lets the reader recognise it.
		    			saveBundle.putString(keyPrefix + "_key" + paramNumber, "DateBundleKeyValue_" + keyItem.key);
		    			saveBundle.putLong(keyPrefix + "_value" + paramNumber, ((Date) keyItem.value).getTime());
		    			paramNumber++;
		    			continue;
					}

	    			saveBundle.putString(keyPrefix + "_key" + paramNumber, keyItem.key);
					// Types not listed below write only the field name. Their value then reads
					// back as null.
					if (keyItem.value instanceof Integer) {
						saveBundle.putInt(keyPrefix + "_value" + paramNumber, (Integer)keyItem.value);
					} else if (keyItem.value instanceof Double) {
						saveBundle.putDouble(keyPrefix + "_value" + paramNumber, (Double)keyItem.value);
					} else if (keyItem.value instanceof Long) {
						saveBundle.putLong(keyPrefix + "_value" + paramNumber, (Long)keyItem.value);
					} else if (keyItem.value instanceof Float) {
						// A Float is saved as text and comes back as a String, not a Float.
						saveBundle.putString(keyPrefix + "_value" + paramNumber, keyItem.value.toString());
					} else if (keyItem.value instanceof String) {
						saveBundle.putString(keyPrefix + "_value" + paramNumber, keyItem.value.toString());
					}
	    			paramNumber++;
				}
			} catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}
		}
	}

	/// <summary>
	/// Получение сохраненных значений в DataKey
	/// </summary>
	/// <param name="bundle">bundle, из которого читаем ключ</param>
	/// <param name="keyPrefix">префикс имён параметров ключа в bundle</param>
	public void getDataKeyFromBundle(Bundle bundle, String keyPrefix) {
		if (bundle == null || CmnUtil.IsNullOrEmpty(keyPrefix)) {
			return;
		}
		
		int paramNumber = 0;
		// Reads "_key0", "_key1" and so on, stopping at the first index that is absent.
		while (bundle.containsKey(keyPrefix + "_key" + paramNumber)) {
			Object key = bundle.get(keyPrefix + "_key" + paramNumber);
			Object value = bundle.get(keyPrefix + "_value" + paramNumber);
			
			if (key != null) {
				if (key.toString().startsWith("DateBundleKeyValue_") && value instanceof Long) {
					// The restored field holds a Date again, so its value and hash match the
					// saved key.
					Date date = new Date((Long)value);
					set(key.toString().replace("DateBundleKeyValue_", ""), date);
				} else {
					set(key.toString(), value);
				}
			}
			paramNumber++;
		}
	}
	
	/// <summary>
	/// Класс-компаратор для сортировки значений ключа
	/// </summary>
	private class KeyItemComparator implements Comparator<KeyItem> {
		@Override
		public int compare(KeyItem o1, KeyItem o2) {
			// Used only for ordering in getString. Field lookup in the map stays case-sensitive.
			return o1.key.compareToIgnoreCase(o2.key);
		}
	}
}
