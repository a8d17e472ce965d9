/*
 * Runs the base command, then attaches the stored offline result set, but only when it holds at
 * least one entry.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.ResultSet;
import SyncClient.SyncCommand.SyncCommand;

public class SCGetOfflineResults extends SyncCommand
    {	
        public void Execute() throws Exception
        {
            super.Execute();

            ResultSet rs = ResultSet.GetOfflineResultSet();

            if (rs.Count > 0)
                setCommandResultSet(rs);
        }

    }
