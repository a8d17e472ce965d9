/*
 * Carries a session completion code and error text, written as an eight-character right-aligned
 * code followed by the error text, and read back from the same layout.
 */
package SyncClient.SyncPacket;

import SyncClient.Interfaces.IPacketUserData;

public class StopSessionData  implements IPacketUserData  {

    /// <summary>
    /// Результат завершения сессии
    /// </summary>
    public int CompletionCode = 0;

    /// <summary>
    /// Почему завершился с ошибкой
    /// </summary>
    public String ErrorInfo = "";

    private final String dataFormat = "%1$8s%2$s";

    public StopSessionData() {
    }

    public void SetRawData(String rawUserData) {
        // The trim drops the padding that %1$8s adds, so "       3" parses to 3; input shorter
        // than eight characters throws.
        CompletionCode = Integer.parseInt(rawUserData.substring(0,8).trim());
        ErrorInfo = rawUserData.substring(8);
    }

    public String GetRawData() {
        return String.format(dataFormat, CompletionCode, ErrorInfo);
    }

}
