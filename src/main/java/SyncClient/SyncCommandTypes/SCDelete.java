/*
 * Command whose instructions are of the Delete type.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.SyncCommand;

public class SCDelete extends SyncCommand
{
	public SyncInstructionTypeEnum GetSyncInstructionType()
	{
	    return SyncInstructionTypeEnum.Delete;
	}
}
