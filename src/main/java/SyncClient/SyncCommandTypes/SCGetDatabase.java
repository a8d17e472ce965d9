package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.SyncCommand;

/**
 * Sends the local database file (velbetra.db) back to the server, the way SCGetConfiguration
 * sends the configuration file.
 */
public class SCGetDatabase extends SyncCommand
    {
        public void Execute() throws Exception
        {
            super.Execute();
            resultItem.CreateFileResultData(GlobalData.GetDatabaseName());
        }

    }
