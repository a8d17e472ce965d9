/*
 * Carries a Double sent as text.
 */
package BradeRio.onSyncCommands.params;

import BradeRio.Infrastructure.OnSyncException;

import java.io.UnsupportedEncodingException;

public class OnSyncDecimalParam extends OnSyncBaseParam<Double> {

    // constructor
    public OnSyncDecimalParam(String name, Double value) {
        super(name, value, ParamType.Decimal);
    }

    public OnSyncDecimalParam(String name, byte[] value)
            throws UnsupportedEncodingException, OnSyncException {
        super(name, value, ParamType.Decimal);
    }

    @Override
    public byte[] Serialize() {
        // %1$s gives Double.toString, so 3.5 is sent as "3.5".
        String val = String.format("%1$s", getValue());
        return val.getBytes();
    }

    @Override
    public Double Deserialize(byte[] value) throws UnsupportedEncodingException {
        String decimalValue = new String(value, 0, value.length, "UTF-8");
       // A comma is accepted as the decimal separator, so "3,5" decodes to 3.5. Text that is not a
       // number throws NumberFormatException from the Double constructor.
       decimalValue = decimalValue.replace(',', '.');
        return new Double(decimalValue);
    }
}
