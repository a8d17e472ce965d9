/*
 * Base class for one step of a sync command: it holds the instruction text, the skip-errors flag,
 * the instruction type and the Data object the step works on, along with handles to the global
 * parameters and the current display state. Subclasses override Execute; setData lets the caller
 * swap in the data after construction.
 */
package SyncClient.SyncCommand;

import SyncClient.Common.DisplayedState;
import SyncClient.DataFormatTypes.Data;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

public class SyncInstruction
{
	protected SyncCommand cmd;
    protected boolean SkipError = false;

    protected String InstructionText = null;

    // Current Data object
    protected Data DataObject = null;

    protected MnGlobals Globals = MnGlobals.getInstance();
    
    // Global session Data
    protected Parameters GlobalData = Globals.Pars;
    protected DisplayedState Display = DisplayedState.getCurrent();

    protected SyncCommand.SyncInstructionTypeEnum Type;

    public SyncInstruction(boolean skipErrorVal, String instructionText, SyncCommand.SyncInstructionTypeEnum typeVal, Data data)
    {
        SkipError = skipErrorVal;

        InstructionText = instructionText;
        
        Type = typeVal;

        DataObject = data;
    }

    public void setData(Data dataObject)
    {
        DataObject = dataObject;
    }

    /**
     * The base version does no work; each subclass supplies its own behaviour.
     */
    public void Execute() throws Exception
    {

    }
}
