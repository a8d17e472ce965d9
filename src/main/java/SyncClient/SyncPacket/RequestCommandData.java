package SyncClient.SyncPacket;

import SyncClient.Interfaces.IPacketUserData;

/**
 * Carries no payload: the request is only its descriptor.
 */
public class RequestCommandData implements IPacketUserData {

    @Override
    public void SetRawData(String rawUserData) {

        // заглушка! пакет как запрос только исходящий, то есть чисто пустышка
    }

    @Override
    public String GetRawData() {
        return "";
    }

}
