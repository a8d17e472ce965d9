/*
 * Converts between Java values and typed sync parameters in both directions. A static one-to-one
 * map pairs each supported Java class with a ParamType, and lookups run either way on it.
 * GetParameterByType resolves a class to its type and passes raw bytes to GetByBytes, which builds
 * the parameter from serialized data, while getByValue builds one from a live object.
 */
package BradeRio.onSyncCommands.params;

import BradeRio.Infrastructure.BiDictionaryOneToOne;
import BradeRio.Infrastructure.OnSyncException;

import android.util.Log;

import com.velbetra.agent.DataItem.DataTable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * convert type to parameters and revert
 */
public final class ParamConverter {
	
	/**
	 * Filled once in the static block; being one-to-one, each class has one type code and each
	 * code at most one class.
	 */
	private static final BiDictionaryOneToOne<Class, ParamType> TypeMap = new BiDictionaryOneToOne<Class, ParamType>();
	static {
		TypeMap.Add(Integer.class, ParamType.Int);
		TypeMap.Add(String.class, ParamType.String);
		TypeMap.Add(Double.class, ParamType.Decimal);
		TypeMap.Add(Date.class, ParamType.DateTime);
		TypeMap.Add(byte[].class, ParamType.Bytes);
		TypeMap.Add(DataTable.class,ParamType.Table);
		// Null has no class entry, so it is reached only through a null value in getByValue or a
		// type code given to GetByBytes.
		TypeMap.Add(DbNull.class,ParamType.DBNull);
		
		TypeMap.Add(File.class, ParamType.File);
	}

	
	public static IOnSyncParam GetParameterByType(String name, Class type, byte[] dstData) throws OnSyncException, UnsupportedEncodingException {

		ParamType paramType;

		paramType = GetTypeCodeByType(type);

		return GetByBytes(name, paramType, dstData);
	}

	public static IOnSyncParam GetByBytes(String name, ParamType type, byte[] dstData) throws UnsupportedEncodingException, OnSyncException {
		OnSyncBaseParam param;
		// A null type is rejected first, since switching on a null enum would throw
		// NullPointerException.
		if (type == null) {
			throw new OnSyncException("Unknown parameter type");
		}
		switch (type) {
		case Int:
			param = new OnSyncIntParam(name, dstData);
			break;
		case String:
			param = new OnSyncStringParam(name, dstData);
			break;
		case Decimal:
			param = new OnSyncDecimalParam(name, dstData);
			break;
		case DateTime:
			param = new OnSyncDateTimeParam(name, dstData);
			break;
		case Bytes:
			param = new OnSyncBytesParam(name, new ByteArrayWrap(dstData));
			break;
		// Null and DBNull parameters carry only a name, so dstData is ignored for them.
		case Null:
			param = new OnSyncNullParam(name);
			break;

		case DBNull:
			param=new OnSyncDbNullParam(name);
			break;
		case Table:
			param=new OnSyncTableParam(name,dstData);
			break;

		// File has no case here, so a File code lands in this default and is rejected.
		default:
			throw new OnSyncException("Unknown parameter type");
		}

		return param;
	}

	public static Class GetTypeByTypeCode(int typeCode) {
		// The code goes to a ParamType and then to its class, e.g. 4 gives Bytes and then
		// byte[].class.
		return TypeMap.GetBySecond(ParamType.forValue(typeCode));
	}

	public static IOnSyncParam getByValue(String name, Object o) throws UnsupportedEncodingException, OnSyncException {
		OnSyncBaseParam param;
		if (o == null) {
			param = new OnSyncNullParam(name);
		} else {
			// The lookup uses the object's runtime class.
			ParamType type = GetTypeCodeByType(o.getClass());
			if (type == null) {
				throw new OnSyncException("Unknown parameter type");
			}
			switch (type) {
			case Int:
				param = new OnSyncIntParam(name, (Integer) o);
				break;
			case String:
				param = new OnSyncStringParam(name, (String) o);
				break;
			case Decimal:
				param = new OnSyncDecimalParam(name, (Double) o);
				break;
			case DateTime:
				param = new OnSyncDateTimeParam(name, (Date) o);
				break;
			case Bytes:
				param = new OnSyncBytesParam(name, new ByteArrayWrap((byte[]) o));
				break;

			case DBNull:
				param = new OnSyncDbNullParam(name);
				break;
			case Table:
				param = new OnSyncTableParam(name, (DataTable) o);
				break;
			case File:
				try {
					// On the value side a File is sent as a bytes parameter; an IOException from
					// the constructor is logged and rethrown as OnSyncException.
					param=new OnSyncBytesParam(name, (File)o);
				} catch (IOException e) {
					Log.e("ParamConverter", "Error create file parameter", e);
					throw new OnSyncException("Error create file parameter");
				}
			
				break;

			default:
				throw new OnSyncException("Unknown parameter type");
			}
		}
		return param;
	}

	public static ParamType GetTypeCodeByType(Class dataType) {
		return TypeMap.GetByFirst(dataType);
	}

}
