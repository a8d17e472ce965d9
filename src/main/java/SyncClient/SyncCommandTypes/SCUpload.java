/*
 * Command whose instructions are of the Read type.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.SyncCommand;

public class SCUpload extends SyncCommand
{	
    public SyncInstructionTypeEnum GetSyncInstructionType()
    {
        return SyncInstructionTypeEnum.Read;
    }

}
