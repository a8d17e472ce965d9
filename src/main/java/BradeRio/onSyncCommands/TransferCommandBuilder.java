/*
 * Turns an OnSyncCommand into a CommandEx in the order TransferCommandParser reads it. The order
 * is the command name, the scheme, the count of transferred parameters, and then the name, numeric
 * type code and serialized bytes of each parameter not marked skip-transfer. The dump variant
 * changes only the CommandEx name.
 */
package BradeRio.onSyncCommands;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.onSyncCommands.params.IOnSyncParam;

import java.io.IOException;

public class TransferCommandBuilder {

    public final CommandEx build(OnSyncCommand context) throws IOException, OnSyncException {
        return build(context, false);
    }

    /**
     * IsDump only chooses the CommandEx name. TransferCommandParser accepts only
     * CMD_ONSYNC_COMMAND.
     */
    public final CommandEx build(OnSyncCommand context, boolean IsDump) throws IOException, OnSyncException {
        CommandEx result;
        if (IsDump) {
            result = new CommandEx("CMD_CRASH_DUMP", null);
        } else {
            result = new CommandEx("CMD_ONSYNC_COMMAND", null);
        }
        result.Append(context.getName());
        result.Append(context.getScheme());
        // This count must equal the number of parameters the loop below writes, which is why both
        // skip the same parameters.
        result.Append(context.getTransferedParamsCount());

        for (IOnSyncParam param : context.getParamsList()) {
            if (param.isSkipTransfer()) {
                continue;
            }
            result.Append(param.getName());
            result.Append(param.getDataType().getValue());
            byte[] serialized = param.Serialize();
            result.Append(serialized);
        }
        return result;
    }
}
