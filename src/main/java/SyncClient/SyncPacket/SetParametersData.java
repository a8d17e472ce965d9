package SyncClient.SyncPacket;

import SyncClient.Interfaces.IPacketUserData;

/// <summary>
/// Пакет SET PARAMETERS
/// </summary>
public class SetParametersData implements IPacketUserData {

    /// <summary>
    /// Максимальный размер пакета для данной сессии (для вложений, например)
    /// </summary>
    public int MaxPacketSize = 0;

    /// <summary>
    /// Максимальное количество команд в одном пакете исходящей синхронизации
    /// </summary>
    public int MaxPacketCommands = 0;

    /// <summary>
    /// Максимально допустимое сервером время ожидания ответа в RequestCommands при постоянном изучении команд
    /// MaxAnswerWaitInterval
    /// </summary>
    public int TimeOut = 0;

    /// <summary>
    /// Текущее общее количество команд для обмена
    /// </summary>
    public int OverallCommandsCount = 0;

    /**
     * Fixed-width decimal fields: size at 0-5, commands at 6-8, timeout at 9-11 and overall count
     * at 12-17. At least 18 characters are needed, otherwise substring throws; a non-numeric field
     * makes parseInt throw.
     */
    public void SetRawData(String rawUserData) {
        MaxPacketSize = Integer.parseInt(rawUserData.substring(0, 6));
        MaxPacketCommands = Integer.parseInt(rawUserData.substring(6, 9));
        TimeOut = Integer.parseInt(rawUserData.substring(9, 12));
        OverallCommandsCount = Integer.parseInt(rawUserData.substring(12, 18));
    }

    /// <summary>
    /// Получить текст пакета (в данном случае - заглушка! пакет только входящий)
    /// </summary>
    public String GetRawData() {
        // Returns null rather than empty text, unlike the other incoming-only payloads.
        return null;
    }
}
