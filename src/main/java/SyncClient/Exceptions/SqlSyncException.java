package SyncClient.Exceptions;

/**
 * Represents a Exception in sync sessions
 * 
 */
@SuppressWarnings("serial")
public class SqlSyncException extends Exception {

}
