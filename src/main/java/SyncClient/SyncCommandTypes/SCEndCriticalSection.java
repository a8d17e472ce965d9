package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.SyncCommand;
import SyncClient.SyncSession;

public class SCEndCriticalSection extends SyncCommand
    {
        public void Execute()
        {
        	SyncSession.CurrentSyncSession.setInCriticalSection(false);
        }
    }
