/*
 * Carries text, encoded as UTF-8 in both directions.
 */
package BradeRio.onSyncCommands.params;

import BradeRio.Infrastructure.OnSyncException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class OnSyncStringParam extends OnSyncBaseParam<String> {

    // constructor
    public OnSyncStringParam(String name, String value) {
        super(name, value, ParamType.String);
    }

    public OnSyncStringParam(String name, byte[] value)
            throws UnsupportedEncodingException, OnSyncException {
        super(name, value, ParamType.String);
    }

    @Override
    public byte[] Serialize() {
        // Encodes UTF-8, as Deserialize decodes.
        return getValue().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public String Deserialize(byte[] value) throws UnsupportedEncodingException {
        // Decodes the whole array, so an empty payload yields an empty string.
        return new String(value, 0, value.length, "UTF-8");
    }
}
