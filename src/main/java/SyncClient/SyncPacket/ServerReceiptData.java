package SyncClient.SyncPacket;

import SyncClient.Interfaces.IPacketUserData;

public class ServerReceiptData  implements IPacketUserData  {

    /// <summary>
    /// Код завершения обработки пакета сервером
    /// </summary>
    public String ResultCode = "";

    /// <summary>
    /// Текст ошибки при необходимости (может быть пустым)
    /// </summary>
    public String ErrorInfo = "";

    /// <summary>
    /// Получить код ошибки из текста пакета
    /// </summary>
    public void SetRawData(String value) {

        // The first 8 characters are the result code, kept with any padding; the rest is error
        // text. Input shorter than 8 characters throws.
        ResultCode = value.substring(0,8);
        ErrorInfo = value.substring(8);
    }

    public String GetRawData() {

        // заглушка! пакет как квитанция только приходящий, то есть от сервера
        return "";
    }
}
