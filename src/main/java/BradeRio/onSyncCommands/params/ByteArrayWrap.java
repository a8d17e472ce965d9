/*
 * Holds a byte array by reference so it can serve as a parameter value type.
 */
package BradeRio.onSyncCommands.params;

public class ByteArrayWrap {

    public byte[] byteData;

    public ByteArrayWrap(byte[] data) {
        byteData = data;
    }
}
