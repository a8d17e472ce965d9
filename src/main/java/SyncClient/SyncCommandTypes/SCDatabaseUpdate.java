/*
 * Command type for database updates, adding nothing to the base command.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.SyncCommand;

public class SCDatabaseUpdate extends SyncCommand
    {	
    };
