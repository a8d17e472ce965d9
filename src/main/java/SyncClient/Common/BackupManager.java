/*
 * Holds two public integer fields, left at zero by a constructor that does nothing.
 */
package SyncClient.Common;

public class BackupManager {
    public int BackupQueueLength;
    public int BackupPoolSize;

    public BackupManager(String backupPath)
    {
    }



}
