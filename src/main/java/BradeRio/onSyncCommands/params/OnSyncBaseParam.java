/*
 * Base for typed parameters, storing the name, value, type and skip-transfer flag while subclasses
 * supply the byte encoding. One constructor takes the value directly. The other decodes bytes by
 * calling the subclass's Deserialize during construction. Both constructors start with
 * skip-transfer off.
 */
package BradeRio.onSyncCommands.params;

import BradeRio.Infrastructure.OnSyncException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class OnSyncBaseParam<T> implements IOnSyncParam {

    // constructor
    protected OnSyncBaseParam(String name, T value, ParamType type) {
        _name = name;
        _value = value;
        _type = type;
        _skipTransfer = false;
    }

    /**
     * Deserialize runs before the subclass constructor body and its field initializers, so it must
     * not rely on subclass instance fields. The datetime subclass uses only static state.
     */
    protected OnSyncBaseParam(String name, byte[] value, ParamType type)
            throws UnsupportedEncodingException, OnSyncException {

        _name = name;
        _value = Deserialize(value);
        _type = type;
        _skipTransfer = false;

    }

    public abstract T Deserialize(byte[] value)
            throws UnsupportedEncodingException, OnSyncException;

    /**
     * This initializer is overwritten by the constructor's argument, because field initializers
     * run before the constructor body.
     */
    private ParamType _type = ParamType.values()[0];

    @Override
    public abstract byte[] Serialize() throws IOException, OnSyncException;
    private String _name;

    private T _value;

    public final T getValue() {
        return _value;
    }

    @Override
    public final String getName() {
        return _name;
    }

    @Override
    public final ParamType getDataType() {
        return _type;
    }

    @Override
    public final Object getObjectValue() {
        return getValue();
    }
    private boolean _skipTransfer;

    @Override
    public final boolean isSkipTransfer() {
        return _skipTransfer;
    }

    @Override
    public final void setSkipTransfer(boolean value) {
        _skipTransfer = value;
    }

    @Override
    public String toString()
    {
        return getValue().toString();
    }
}
