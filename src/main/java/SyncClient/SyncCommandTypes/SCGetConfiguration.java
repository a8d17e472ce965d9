/*
 * Runs the base command, then puts the configuration file into the result item.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.SyncCommand;

public class SCGetConfiguration extends SyncCommand
    {
        public void Execute() throws Exception
        {
            super.Execute();
            resultItem.CreateFileResultData(GlobalData.ConfigurationFile);
        }

    }
