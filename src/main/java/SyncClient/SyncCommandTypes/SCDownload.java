/*
 * Runs a download command: it adds the steps that write and clean up file data, then runs the base
 * command. All additions are made before super.Execute so that they are part of that run.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.DataFormatTypes.DataFile;
import SyncClient.SyncCommand.SyncCommand;
import SyncClient.SyncCommand.SyncFileInstruction;

public class SCDownload extends SyncCommand
{	

	public void Execute() throws Exception{
        if (DataFormat == DataFormatEnum.DataFile)
        {
            // Inserted at index 0, ahead of any instruction already in the list.
            Instructions.add(0, CreateInstruction(SkipErrors, (String)null, true));
        }

        // A temporary file gets a post-process Delete instruction for the same data.
        if (CommandData instanceof DataFile && ((DataFile)CommandData).getIsTempFile())
        {
            PostProcessInstructions.add(new SyncFileInstruction(SkipErrors, "", SyncInstructionTypeEnum.Delete, CommandData));
        }
        super.Execute();
	}

    public SyncInstructionTypeEnum GetSyncInstructionType()
    {
        return SyncInstructionTypeEnum.Write;
    }
}
