/*
 * Builds and parses a length-prefixed binary command: a 4-byte total-length header followed by
 * values, each stored as a 4-byte length, a 1-byte type tag (0 string, 1 int, 2 binary) and the
 * data bytes. The building constructor writes the command name and unique id as the first two
 * values, Append adds more, and GetRawCommand fills in the header before the bytes are sent or
 * stored. The parsing constructor walks the values and records where each starts, reads the name
 * and id, then drops them from the index so getters count arguments from 0.
 */
package BradeRio.Infrastructure;

import Common.CmnUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Parses and serializes content to inner OnSync format command
 */
public class CommandEx
{
	/**
	 * A view into a byte array by start and length; GetBytes passes the command's own buffer, so
	 * no bytes are copied.
	 */
	public static class ByteDataHandle
	{
	    // Fields
	    private byte[] privateData;
	    
	    public final byte[] getData()
	    {
	        return privateData;
	    }
	    public final void setData(byte[] value)
	    {
	        privateData = value;
	    }
	    private int privateStart;
	    
	    public final int getStart()
	    {
	        return privateStart;
	    }
	    public final void setStart(int value)
	    {
	        privateStart = value;
	    }
	    private int privateLength;
	    
	    public final int getLength()
	    {
	        return privateLength;
	    }
	    public final void setLength(int value)
	    {
	        privateLength = value;
	    }
	    public ByteDataHandle(byte[] data, int start, int length)
	    {
	        setData(data);
	        setStart(start);
	        setLength(length);
	    }
	}	
	/**
	 * Holds the start offset of each parsed value's length field; only the parsing constructor
	 * fills it.
	 */
	private ArrayList<Integer> _valuesIndex = new ArrayList<Integer>();
	private byte[] _rawData;
    private String _commandName;
    public final String getCommandName()
    {
        return _commandName;
    }


    private String _commandUniqueId = "";
    public final String getCommandUniqueId()
    {
        return this._commandUniqueId;
    }

    public final boolean getIsUnique()
    {
        return !_commandUniqueId.isEmpty();
    }

    public final int getLength()
    {
        return _rawData.length;
    }

    private Collection<String> privateArguments;
    public final Collection<String> getArguments()
    {
        return privateArguments;
    }
    private void setArguments(Collection<String> value)
    {
        privateArguments = value;
    }

    public final byte [] getCurrentRawData()
    {
        return _rawData;
    }

    public final byte [] GetRawCommand() throws IOException
    {
        byte[] totalLength = CmnUtil.intToBytes(_rawData.length);
        // The header is written last because the total is known only after every append; the
        // returned array is the command's own buffer.
        System.arraycopy( totalLength, 0, _rawData, 0, totalLength.length ); // write total length into the header
        return _rawData;
    }

    public final int GetIntegerValue(int index)
    {
        int currentPos = _valuesIndex.get(index);
        // Data starts 5 bytes after a value's start, past its 4-byte length and 1-byte type.
        return CmnUtil.bytesToInt(_rawData, currentPos+5);
    }

    public final String GetString(int index) throws UnsupportedEncodingException
    {
        int currentPos = _valuesIndex.get(index);
        int dataLength = GetLength(currentPos);
        return new String(_rawData, currentPos + 5, dataLength, "UTF-8");
    }

    public final ByteDataHandle GetBytes(int index)
    {
        int currentPos = _valuesIndex.get(index);
        int dataLength = GetLength(currentPos);
        return new ByteDataHandle(_rawData, currentPos + 5, dataLength);
    }

    public final void Append(String argument)
    {
        AppendString(argument);
    }

    public final void Append(int argument)
    {
        AppendInt(argument);
    }

    public final void Append(byte[] argument)
    {
        AppendBinary(argument);
    }

    public final void Append(Object...arguments)
    {
        if (arguments != null)
        {
            for (Object value : arguments )
            {
            	// Each object is sent as its toString text, so a null element throws
            	// NullPointerException here.
            	String valueToString = value.toString();
                AppendString(valueToString);
            }
        }
    }

    public CommandEx(String commandName, String commandUniqueId)
    {
        _commandName = commandName;

        _commandUniqueId = commandUniqueId == null ? "" :  commandUniqueId;

        // Example with 4-byte lengths: name X and an empty id give 4 + (4+1+1) + (4+1+0) = 15
        // bytes.
        _rawData = new byte[4]; // reserve header for total length
        this.AppendString(_commandName);
        this.AppendString(_commandUniqueId);
    }

    public CommandEx(byte[] rawData) throws OnSyncException, UnsupportedEncodingException
    {
        _rawData = rawData;

        if (_rawData.length < 4)
        {
        	throw new OnSyncException("Invalid data length(<4 bytes)");
        }

        // The header value bounds the walk; bytes beyond it are ignored.
        int totalLength = this.GetLength(0);
        if (totalLength > _rawData.length)
        {
        	throw new OnSyncException("Invalid data length(> then specified)");
        }

        int currentPos = 4;
        while (currentPos < totalLength)
        {
        	// Each value needs at least 5 header bytes, and the length check below also rejects
        	// negative lengths and data past the total. Tracing the 15-byte example, values start
        	// at 4 and 10, and the walk stops at 15.
        	if (totalLength - currentPos < 5)
        	{
        		throw new OnSyncException("Invalid data length(value header exceeds data)");
        	}
        	int dataLength = GetLength(currentPos);
        	if (dataLength < 0 || dataLength > totalLength - currentPos - 5)
        	{
        		throw new OnSyncException("Invalid data length(value exceeds data)");
        	}
        	_valuesIndex.add(currentPos);
        	currentPos += dataLength + 5;
        }

        if (_valuesIndex.size() < 2)
        {
        	throw new OnSyncException("missing commandName and uniqueId");
        }

        this._commandName = GetString(0);
        this._commandUniqueId = GetString(1);

        // Removing index 0 twice drops the name and id entries, so GetString(0) afterwards returns
        // the first argument.
        this._valuesIndex.remove(0);
        this._valuesIndex.remove(0);
    }

    private void AppendString(String dataToAppend)
    {
        if (dataToAppend == null)
        {
            throw new IllegalArgumentException("dataToAppend");
        }

        // Strings are written as UTF-8, so the length field counts bytes, not characters.
        byte[] dataType = new byte[] { 0 };
        byte[] data = dataToAppend.getBytes(Charset.forName("UTF-8"));
        byte[] length = CmnUtil.intToBytes(data.length);

        AppendToArray(length);
        AppendToArray(dataType);
        AppendToArray(data);
    }

    private void AppendInt(int dataToAppend)
    {
        byte[] dataType = new byte[] { 1 };
        byte[] data = CmnUtil.intToBytes(dataToAppend);
        // The length field holds the size of the encoded int rather than its value.
        byte[] length = CmnUtil.intToBytes(data.length);

        AppendToArray(length);
        AppendToArray(dataType);
        AppendToArray(data);
    }

    private void AppendBinary(byte[] binaryData)
    {
        byte[] dataType = new byte[] { 2 };
        byte[] length = CmnUtil.intToBytes(binaryData.length);

        AppendToArray(length);
        AppendToArray(dataType);
        AppendToArray(binaryData);
    }

    /**
     * Each call allocates a new array one chunk longer and copies the old bytes into it, so the
     * buffer grows to fit exactly.
     */
    private void AppendToArray(byte[] dataToAppend)
    {
        int position = _rawData.length;
        byte[] newArray = new byte[_rawData.length + dataToAppend.length];
        System.arraycopy( _rawData, 0, newArray, 0, _rawData.length );
        System.arraycopy( dataToAppend, 0, newArray, position, dataToAppend.length );

        _rawData = newArray;
    }

    /**
     * Reads the 4 bytes at pos as a length; at 0 this is the total-length header.
     */
    private int GetLength(int pos)
    {
        byte[] length = new byte[4];
        System.arraycopy( _rawData, pos, length, 0, length.length );

        return CmnUtil.bytesToInt(length, 0);
    }
}
