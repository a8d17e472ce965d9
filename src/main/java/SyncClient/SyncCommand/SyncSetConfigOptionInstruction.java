/*
 * Instruction type that stores a section and a key for a configuration option through its setters;
 * its Execute takes no action with them.
 */
package SyncClient.SyncCommand;

import SyncClient.DataFormatTypes.Data;

public class SyncSetConfigOptionInstruction extends SyncInstruction
    {	
		public SyncSetConfigOptionInstruction(boolean skipError, String instructionText, SyncCommand.SyncInstructionTypeEnum type, Data data)
	    {
	    	super (skipError, instructionText, type, data);
	    }
	
        private String section = "";
        private String key = "";

        public void Execute()
        {

        }

        public final void setSection(String value)
        {
            section = value;
        }

        public final void setKey(String value)
        {
            key = value;
        }
    }
