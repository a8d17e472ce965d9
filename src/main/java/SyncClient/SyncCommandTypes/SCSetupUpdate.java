/*
 * Adds a Write file instruction at the head of the list and points the command's file data at the
 * application updates path, then runs the base command. The cast relies on GetDataByFormat, which
 * always returns DataFile.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.DataFormatTypes.Data;
import SyncClient.DataFormatTypes.DataFile;
import SyncClient.SyncCommand.SyncCommand;
import SyncClient.SyncCommand.SyncFileInstruction;

public class SCSetupUpdate extends SyncCommand
{
	public void Execute() throws Exception
	{
	    Instructions.add(0, new SyncFileInstruction(SkipErrors, "", SyncInstructionTypeEnum.Write, CommandData));
	    ((DataFile)CommandData).AbsolutePath = GlobalData.ApplicationUpdatesPath;
		super.Execute();

	}
	
	public Data GetDataByFormat(DataFormatEnum commandDataFormat) {
        return new DataFile(this);
    }

}
