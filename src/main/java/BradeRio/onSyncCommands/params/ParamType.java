/*
 * Lists the parameter type codes with their fixed integers and maps an integer back to its
 * constant.
 */
package BradeRio.onSyncCommands.params;

import java.util.HashMap;

public enum ParamType {
	Int(0), String(1), Decimal(2), DateTime(3), Bytes(4), Null(5), DBNull(6), Table(7), File(8);

	private static HashMap<Integer, ParamType> mappings;

	/**
	 * Lazy, since enum constants are built before other static initializers run; a field
	 * initializer would still be null inside the constructor.
	 */
	private static HashMap<Integer, ParamType> getMappings() {
		if (mappings == null) {
			synchronized (ParamType.class) {
				if (mappings == null) {
					mappings = new HashMap<Integer, ParamType>();
				}
			}
		}
		return mappings;
	}

	private int intValue;

	private ParamType(int value) {
		intValue = value;
		getMappings().put(value, this);
	}

	public int getValue() {
		return intValue;
	}

	public static ParamType forValue(int value) {
		return getMappings().get(value);
	}
}
