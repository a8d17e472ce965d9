package BradeRio.onSyncCommands.params;

import BradeRio.Infrastructure.OnSyncException;

import java.io.UnsupportedEncodingException;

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
        // Encodes with the platform default charset, while Deserialize always decodes UTF-8. Round
        // trips match only where the default is UTF-8.
        return getValue().getBytes();
    }

    @Override
    public String Deserialize(byte[] value) throws UnsupportedEncodingException {
        return new String(value, 0, value.length, "UTF-8");
    }
}
