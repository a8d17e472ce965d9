/*
 * Drops the local database and records a success result. super.Execute is not called, so no
 * instructions run. Its data is always empty, whatever format is requested.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.Common.SqlHelper;
import SyncClient.DataFormatTypes.Data;
import SyncClient.DataFormatTypes.DataNone;
import SyncClient.SyncCommand.SyncCommand;
import SyncClient.SyncCommand.SyncCommandBaseParams;

public class SCResetDatabase extends SCDatabaseUpdate
{
	public void Execute() throws  Exception{

        SqlHelper.DropDatabase();

        resultItem.CreateSuccessResult(new SyncCommandBaseParams(this));
    }
	
	public Data GetDataByFormat(SyncCommand.DataFormatEnum commandDataFormat) {
        return new DataNone(this);
    }
}
