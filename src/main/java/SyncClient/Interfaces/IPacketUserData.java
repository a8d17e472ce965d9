package SyncClient.Interfaces;

/**
 * represents user data in packet descriptor
 * 
 */
public interface IPacketUserData {
	/**
	 * Raw string form of the user data; SetRawData accepts the same form.
	 */
	public String GetRawData();

	public void SetRawData(String value);
}
