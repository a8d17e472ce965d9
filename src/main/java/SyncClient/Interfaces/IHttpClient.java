/*
 * Network link for a sync session: SendPacket sends one SyncPacket and returns the reply packet.
 */
package SyncClient.Interfaces;

import SyncClient.Exceptions.SyncException;
import SyncClient.SyncPacket.SyncPacket;

import java.io.IOException;

/**
 * represents an Http network connection
 * 
 */
public interface IHttpClient {
	public void Disconnect();

	public void ValidateConnection();

	public SyncPacket SendPacket(SyncPacket packet) throws IOException, SyncException;

}
