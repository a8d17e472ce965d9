/*
 * Runs the base command, marks the session as inside a critical section, then backs up the local
 * database only when the backup-restore option is off.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.SyncCommand;
import SyncClient.SyncSession;

public class SCBeginCriticalSection extends SyncCommand
    {
        public void Execute() throws Exception
        {
            super.Execute();
        	SyncSession.CurrentSyncSession.setInCriticalSection(true);

            // Backup local database
            if (!GlobalData.UseBackupRestore)
            {
                SyncSession.CurrentSyncSession.BackupDatabase();
            }
        }
    }
