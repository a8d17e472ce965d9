package SyncClient.SyncPacket;

import SyncClient.Interfaces.IPacketUserData;

public class ClientReceiptData implements IPacketUserData {

    public String ResultCode = "";

    public String ErrorInfo = "";

    private final String dataFormat = "%1$8s%2$s";

    @Override
    public void SetRawData(String rawUserData) {

        // заглушка! пакет как прием только исходящий, то есть чисто пустышка
    }

    @Override
    public String GetRawData() {
        // ResultCode is right-aligned to width 8 with spaces and is never truncated; ErrorInfo
        // follows as is.
        return String.format(dataFormat, ResultCode, ErrorInfo);
    }

}
