/*
 * Carries a null value. Its wire form is empty and decoding ignores the bytes, so only the type
 * code marks the value as absent.
 */
package BradeRio.onSyncCommands.params;

import BradeRio.Infrastructure.OnSyncException;

import java.io.UnsupportedEncodingException;

public class OnSyncNullParam extends OnSyncBaseParam<Object> {

    // constructor
    public OnSyncNullParam(String name)
            throws UnsupportedEncodingException, OnSyncException {
        super(name, null, ParamType.Null);
    }

    @Override
    public byte[] Serialize() {
        return new byte[0];
    }

    @Override
    public Object Deserialize(byte[] value) {
        return null;
    }
}
