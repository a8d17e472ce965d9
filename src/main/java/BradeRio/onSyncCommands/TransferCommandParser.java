/*
 * Rebuilds an OnSyncCommand from a received CommandEx, reading fields in the order
 * TransferCommandBuilder writes them. Validation runs first. A server error command becomes an
 * OnSyncException carrying its two text fields, and any other name except CMD_ONSYNC_COMMAND is
 * rejected. Each parameter is rebuilt by ParamConverter from its name, type code and copied bytes,
 * and starts with skip-transfer off.
 */
package BradeRio.onSyncCommands;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.onSyncCommands.params.IOnSyncParam;
import BradeRio.onSyncCommands.params.ParamConverter;
import BradeRio.onSyncCommands.params.ParamType;

import java.io.UnsupportedEncodingException;

public class TransferCommandParser {

    public final OnSyncCommand Parse(CommandEx transferCommand) throws UnsupportedEncodingException, OnSyncException {
        Validate(transferCommand);
        int pos = 0;
        String comName = transferCommand.GetString(pos++);
        // the transferred scheme is read but not used
        transferCommand.GetString(pos++);
        int paramsCount = transferCommand.GetIntegerValue(pos++);
        OnSyncCommand result = new OnSyncCommand(comName);
        // Slots are read strictly by position, three per parameter (name, type, bytes). After the
        // three header slots, two parameters occupy slots 3 through 8.
        for (int key = 0; key < paramsCount; key++) {
            String paramName = transferCommand.GetString(pos++);
            int paramType = transferCommand.GetIntegerValue(pos++);
            CommandEx.ByteDataHandle bytes = transferCommand.GetBytes(pos++);
            // GetBytes returns a start and length into a larger array, and copying that range
            // gives the parameter its own array. For example, start 12 and length 4 copies bytes
            // 12 to 15.
            byte[] dstData = new byte[bytes.getLength()];
            System.arraycopy(bytes.getData(),bytes.getStart(), dstData, 0, bytes.getLength());
            IOnSyncParam param = ParamConverter.GetByBytes(paramName, ParamType.forValue(paramType), dstData);
            result.addParameter(param);

        }

        return result;
    }

    private void Validate(CommandEx transferCommand) throws OnSyncException, UnsupportedEncodingException {
        String cmName = transferCommand.getCommandName();
        // This check comes before the name test so that a server error surfaces with its message
        // instead of as an invalid command name.
        if (cmName.equals("CMD_ONSYNC_ERROR")) {
            throw new OnSyncException("Server error: " + transferCommand.GetString(0) + "\r\n" + transferCommand.GetString(1));
        }
        if (!cmName.equals("CMD_ONSYNC_COMMAND")) {
            throw new OnSyncException("Invalid Command Name: " + transferCommand);
        }
    }
}
