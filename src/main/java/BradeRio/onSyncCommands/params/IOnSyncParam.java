/*
 * Defines the contract for a sync parameter: a name, a type code, the value as Object, a
 * skip-transfer flag checked by TransferCommandBuilder, and a byte encoding.
 */
package BradeRio.onSyncCommands.params;

import BradeRio.Infrastructure.OnSyncException;

import java.io.IOException;

public interface IOnSyncParam {

    String getName();

    ParamType getDataType();

    Object getObjectValue();

    boolean isSkipTransfer();

    void setSkipTransfer(boolean value);

    byte[] Serialize() throws IOException, OnSyncException;
}
