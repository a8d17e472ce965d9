/*
 * Carries the database NULL marker. Its wire form is zero bytes, and decoding ignores the input
 * and returns a new DbNull.
 */
package BradeRio.onSyncCommands.params;

public class OnSyncDbNullParam extends OnSyncBaseParam<DbNull> {

    // constructor
    public OnSyncDbNullParam(String name) {
        super(name, new DbNull(), ParamType.DBNull);
    }

    @Override
    public byte[] Serialize() {
        return new byte[0];
    }

    @Override
    public DbNull Deserialize(byte[] value) {
        return new DbNull();
    }
}
