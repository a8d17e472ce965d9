/*
 * Runs the base command, then clears the session's critical-section flag.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.SyncCommand;
import SyncClient.SyncSession;

public class SCEndCriticalSection extends SyncCommand
    {
        public void Execute() throws Exception
        {
            super.Execute();
        	SyncSession.CurrentSyncSession.setInCriticalSection(false);
        }
    }
