/*
 * Carries a DataTable encoded as a nested CommandEx container. Serialize writes the column count,
 * then each column's name twice and its type. It then writes the row count and, row by row, each
 * cell's type code and bytes from a parameter chosen by ParamConverter for that value. Deserialize
 * reads the same sequence from a CommandEx over the received bytes, skips the second name slot,
 * and rebuilds the columns and rows. Cell parameters have a null name.
 */
package BradeRio.onSyncCommands.params;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.Infrastructure.OnSyncException;

import com.velbetra.agent.DataItem.DataColumn;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class OnSyncTableParam extends OnSyncBaseParam<DataTable> {

    // constructor
    public OnSyncTableParam(String name, DataTable value) {
        super(name, value, ParamType.Table);
    }

    public OnSyncTableParam(String name, byte[] value)
            throws UnsupportedEncodingException, OnSyncException {
        super(name, value, ParamType.Table);
    }

    /**
     * Stores the item's underlying table as the value.
     */
    public OnSyncTableParam(String name, DataItem dataItem) {
        this(name, dataItem.getUnderlyingTable());
    }

    @Override
    public byte[] Serialize() throws IOException, OnSyncException {
        CommandEx result;
        result = new CommandEx("TABLE_CONTAINER", null);
        //first: columns
        result.Append(getValue().Columns().size());
        for (DataColumn col : getValue().Columns()) {
            result.Append(col.getName());
            result.Append(col.getName());
            result.Append(col.getType());
        }
        //second: rows
        result.Append(getValue().Rows().size());
        for (DataRow row : getValue().Rows()) {
            // Each row writes exactly one cell per column, so Deserialize can split rows using the
            // column count alone.
            for (int cellNo = 0; cellNo < getValue().Columns().size(); cellNo++) {
                Object cell = row.get(cellNo);
                // The type is chosen per cell value, not per column, so cells in one column may
                // carry different type codes.
                IOnSyncParam param = GetParamByType(cell);
                result.Append(param.getDataType().getValue());
                byte[] serialized = param.Serialize();
                result.Append(serialized);
            }
        }
        return result.GetRawCommand();
    }

    @Override
    public DataTable Deserialize(byte[] value)
            throws OnSyncException, UnsupportedEncodingException {
        // Wraps the received bytes in a CommandEx so that slots can be read by position.
        CommandEx slices = new CommandEx(value);
        int pos = 0;
        int cols = slices.GetIntegerValue(pos++);
        DataTable tbl = new DataTable();
        for (int i = 0; i < cols; i++) {
            String colname = slices.GetString(pos++);
            // second column name slot is skipped
            slices.GetString(pos++);
            int type = slices.GetIntegerValue(pos++);
            // Columns are numbered by their position in the stream.
            DataColumn col = new DataColumn(i, colname);
            col.setType(type);
            tbl.Columns().add(col);
        }
        int rows = slices.GetIntegerValue(pos++);
        for (int i = 0; i < rows; i++) {
            Object[] values = new Object[cols];
            for (int j = 0; j < cols; j++) {
                int paramType = slices.GetIntegerValue(pos++);
                CommandEx.ByteDataHandle bytes = slices.GetBytes(pos++);
                // Each cell is decoded by its own type code, and only the resulting value is kept.
                IOnSyncParam param = GetParamByType(ParamType.forValue(paramType), bytes);
                values[j] = param.getObjectValue();
            }
            // Values are collected first, then copied into a new row, which is appended to the
            // table.
            DataRow row = tbl.Rows().newRow();
            for (int idx = 0; idx < values.length; idx++) {
                row.set(idx, values[idx]);
            }
            tbl.Rows().add(row);
        }
        return tbl;
    }

    private IOnSyncParam GetParamByType(ParamType type, CommandEx.ByteDataHandle bytes)
            throws OnSyncException, UnsupportedEncodingException {
        byte[] dstData = new byte[bytes.getLength()];
        System.arraycopy(bytes.getData(), bytes.getStart(), dstData, 0, bytes.getLength());
        // Copies the range so the cell parameter owns its bytes. The parameter is created with a
        // null name, since cells carry none.
        return ParamConverter.GetByBytes(null, type, dstData);
    }

    private Class GetTypeByTypeCode(int typeCode) {
        return ParamConverter.GetTypeByTypeCode(typeCode);
    }

    private IOnSyncParam GetParamByType(Object value)
            throws OnSyncException, UnsupportedEncodingException {
        // Uses a null name, matching the decoding side.
        return ParamConverter.getByValue(null, value);
    }

    private int GetTypeCodeByType(Class dataType) {
        return ParamConverter.GetTypeCodeByType(dataType).getValue();
    }

    @Override
    public String toString()
    {
        return String.format("Table[%1$s][%2$s]", getValue().Rows().size(), getValue().Columns().size());
    }
}
