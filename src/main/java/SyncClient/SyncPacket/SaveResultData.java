package SyncClient.SyncPacket;

import SyncClient.Interfaces.IPacketUserData;

/**
 * Holds outgoing payload text verbatim; SetRawData and GetRawData store and return it unchanged.
 */
public class SaveResultData  implements IPacketUserData  {

    /// <summary>
    /// Текст исходящего пакета
    /// </summary>
    private String Data = "";

    /// <summary>
    /// Установить текст исходящего пакета
    /// </summary>
    public void SetRawData(String value) {
        Data = value;
    }

    /// <summary>
    /// Получить текст исходящего пакета
    /// </summary>
    public String GetRawData() {
        return Data;
    }

}
