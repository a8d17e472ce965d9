/*
 * Instruction type that keeps an argument string set through setArguments; its Execute takes no
 * action on the data or the arguments.
 */
package SyncClient.SyncCommand;

import SyncClient.DataFormatTypes.Data;

public class SyncRunExecutableInstruction extends SyncInstruction
    {
        public SyncRunExecutableInstruction(boolean skipError, String instructionText, SyncCommand.SyncInstructionTypeEnum type, Data data)
        {
        	super (skipError, instructionText, type, data);
        }

        private String arguments = "";

        public void Execute()
        {

        }

        public void setArguments(String args)
        {
            arguments = args;
        }
    }
