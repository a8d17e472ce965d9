/*
 * Carries raw bytes as a parameter. The wire form is the wrapped array itself in both directions,
 * with no copy or length prefix.
 */
package BradeRio.onSyncCommands.params;

import SyncClient.Common.FileHelper;

import java.io.File;
import java.io.IOException;

public class OnSyncBytesParam extends OnSyncBaseParam<ByteArrayWrap> {

    // constructor
    public OnSyncBytesParam(String name, ByteArrayWrap value) {
        super(name, value, ParamType.Bytes);
    }

    /**
     * Wraps the array that FileHelper.readFile returns for the given file.
     */
    public OnSyncBytesParam(String name, File value) throws IOException {
        super(name, new ByteArrayWrap(FileHelper.readFile(value)), ParamType.Bytes);
    }

    @Override
    public byte[] Serialize() {
        return getValue().byteData;
    }

    @Override
    public ByteArrayWrap Deserialize(byte[] value) {
        return new ByteArrayWrap(value);
    }

    @Override
    public String toString() {
        // Shows only the length, for example byte[1024].
        return String.format("byte[%1$s]", getValue().byteData.length);
    }
}
