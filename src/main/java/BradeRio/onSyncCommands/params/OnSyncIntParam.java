/*
 * Carries an int, converted to and from bytes by CmnUtil in both directions.
 */
package BradeRio.onSyncCommands.params;

import Common.CmnUtil;

import BradeRio.Infrastructure.OnSyncException;

import java.io.UnsupportedEncodingException;

public class OnSyncIntParam extends OnSyncBaseParam<Integer> {

    // constructor
    public OnSyncIntParam(String name, int value) {
        super(name, value, ParamType.Int);
    }

    public OnSyncIntParam(String name, byte[] value)
            throws UnsupportedEncodingException, OnSyncException {
        super(name, value, ParamType.Int);
    }

    @Override
    public byte[] Serialize() {
        return CmnUtil.intToBytes(getValue());
    }

    @Override
    public Integer Deserialize(byte[] value) {
        // Reads the value starting at offset 0 of the received array.
        return CmnUtil.bytesToInt(value, 0);
    }
}
