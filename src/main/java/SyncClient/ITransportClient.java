/*
 * Contract for a packet transport: send one sync packet and get the reply, report the last packet
 * sizes, and validate or drop the connection.
 */
package SyncClient;

import SyncClient.Exceptions.SyncException;
import SyncClient.Exceptions.UserAbortException;
import SyncClient.SyncPacket.SyncPacket;

import java.io.IOException;

public interface ITransportClient {

	void Disconnect();	 

	int getOutgoingPacketSize();
	int getIncomingPacketSize();

	SyncPacket SendPacket(SyncPacket packet) throws IOException, SyncException, UserAbortException;

	void ValidateConnection();
	
}
