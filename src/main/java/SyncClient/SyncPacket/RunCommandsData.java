/*
 * Holds a RunCommands payload as raw text, which is stored and returned unchanged.
 */
package SyncClient.SyncPacket;

import SyncClient.Interfaces.IPacketUserData;

public class RunCommandsData  implements IPacketUserData  {

    public String Data = "";

    @Override
    public void SetRawData(String rawUserData) {
        Data = rawUserData;
    }

    @Override
    public String GetRawData() {
        return Data;
    }

}
