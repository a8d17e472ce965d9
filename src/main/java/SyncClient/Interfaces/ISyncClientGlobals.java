package SyncClient.Interfaces;

/**
 * Represents common client resources
 * 
 */
public interface ISyncClientGlobals {

}
