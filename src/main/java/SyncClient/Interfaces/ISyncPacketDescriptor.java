package SyncClient.Interfaces;

import SyncClient.SyncPacket.MessageType;

/**
 * represents an object that carries all information necessary for a packet
 * descriptor containing methods for transforming to/from raw format
 * 
 */
public interface ISyncPacketDescriptor {
	public String getSessionId();

	public void setSessionId(String value);

	public MessageType getPacketMessageType();

	public void setPacketMessageType(MessageType value);

	/**
	 * GetRawData and SetRawData convert the whole descriptor to and from its raw string form.
	 */
	public String GetRawData();

	public void SetRawData(String value);
	
	public int GetDescriptorLength();
}
