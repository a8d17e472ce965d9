/*
 * Builds and parses sync packets made of a one-character protocol version, a fixed-length
 * descriptor and a payload object chosen by message type. An outgoing packet is created from a
 * type and a session id, and GetRawData joins the three parts, compressing the payload when the
 * global UseCompression flag is set. Incoming text is checked for length and version, its
 * descriptor is parsed, and the payload is decompressed if the descriptor says so before the
 * matching payload class reads it. Packets can also be saved to and loaded from numbered files in
 * the offline packet folder.
 */
package SyncClient.SyncPacket;

import SyncClient.Common.FileHelper;
import SyncClient.Common.MnZip;
import SyncClient.Exceptions.SyncException;
import SyncClient.Interfaces.IPacketUserData;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import java.io.IOException;

public class SyncPacket {

    private final String protocolVersion = "3"; // Версия протокола
    private final String dataFormat = "%1$1s%2$s%3$s";
    private static final String DAT = ".dat";
    public SyncPacketDescriptorV2 PacketDescriptor;


    private IPacketUserData userData;

    public SyncPacket(MessageType type, String SessionId) {
        // The message type must be set before GetUserData runs, because that method switches on it
        // to pick the payload class.
        PacketDescriptor = GetDescriptor();
        PacketDescriptor.setPacketMessageType(type);
        PacketDescriptor.setSessionId(SessionId);

        setUserData(GetUserData());
    }

    public SyncPacket(String rawData) throws SyncException, IOException {
        try {

            // The text needs the version character plus the 42-character descriptor, so a
            // 43-character header with an empty payload still passes.
            if (rawData.length() < GetDescriptor().GetDescriptorLength() + 1) {
                throw new SyncException(MnGlobals.str("sync_incorrect_packet_length"));
            }

            setProtocolVersion(rawData.substring(0, 1));

            PacketDescriptor = GetDescriptor();
            PacketDescriptor.SetRawData(
                    rawData.substring(1, PacketDescriptor.GetDescriptorLength() + 1)
            );

            // Any incoming packet other than a receipt overwrites the global flag, so later
            // outgoing payloads follow the compression setting of the last such packet.
            if (PacketDescriptor.getPacketMessageType() != MessageType.ServerReceipt) {
                MnGlobals.getInstance().Pars.UseCompression = PacketDescriptor.Compressed;
            }

            userData = GetUserData();
            // The payload starts right after the version character and the descriptor, at index
            // 43.
            String rawDataString = rawData.substring(PacketDescriptor.GetDescriptorLength() + 1);

            MnZip zip = new MnZip();
            if (PacketDescriptor.Compressed) rawDataString = zip.decompress(rawDataString);

            userData.SetRawData(rawDataString);

        } catch (SyncException e) {
            LogHelper.ErrorWrite(rawData);
            throw e;
        }
    }

    // Проверить версию протокола
    final void setProtocolVersion(String value) throws SyncException {

        // The version must be a single character, because parsing reads only the first character
        // of the text.
        if (protocolVersion.length() != 1)
            throw new SyncException("ProtocolVersion != " + protocolVersion);

        // проверить на соответствие
        if (!value.equals(protocolVersion))
            throw new SyncException("Unsupported protocol version: " + value);
    }

    public final IPacketUserData getUserData() {
        return userData;
    }

    public final void setUserData(IPacketUserData value) {
        userData = value;
    }

    public String GetRawData() throws IOException {

        return String.format(
                dataFormat,
                protocolVersion,
                PacketDescriptor.GetRawData(),
                GetRawUserData()
        );
    }

    /**
     * Unlike GetRawData, this never compresses the payload, whatever the global flag says.
     */
    public String GetUncompressedRawData() {
        return String.format(dataFormat, protocolVersion, PacketDescriptor.GetRawData(), getUserData().GetRawData());
    }

    private String GetRawUserData() throws IOException {
        String s;
        if (MnGlobals.getInstance().Pars.UseCompression) {
            MnZip zip = new MnZip();
            s = zip.compress(getUserData().GetRawData());
        } else {
            s = getUserData().GetRawData();
        }
        return s;
    }

    private SyncPacketDescriptorV2 GetDescriptor() {
        return new SyncPacketDescriptorV2();
    }

    /**
     * Each call makes a fresh payload object for the descriptor's type; the default branch gives
     * null.
     */
    private IPacketUserData GetUserData() {
        IPacketUserData data;
        switch (PacketDescriptor.getPacketMessageType()) {
            case SetParameters:
                data = new SetParametersData();
                break;

            case RunCommands:
                data = new RunCommandsData();
                break;

            case ServerReceipt:
                data = new ServerReceiptData();
                break;

            case StopSession:
                data = new StopSessionData();
                break;

            case StartSession:
                data = new StartSessionData();
                break;

            case ClientReceipt:
                data = new ClientReceiptData();
                break;

            case RequestCommands:
                data = new RequestCommandData();
                break;

            case SaveResults:
                data = new SaveResultData();
                break;

            default:
                data = null;
                break;
        }

        return data;

    }

    /**
     * The folder path and the file name are joined with no separator, so the path "out/" with
     * index 3 gives "out/packet3.dat".
     */
    private static String GetPacketName(int packetIndex) {
        return String.format("%spacket%d%s", MnGlobals.getInstance().Pars.OfflinePacketPath, packetIndex, DAT);
    }

    public void SavePacket(int packetIndex) throws IOException {
        FileHelper.SaveFileString(GetPacketName(packetIndex), GetRawData());
    }

    /**
     * The file is deleted only after it has been parsed, so a packet that fails to parse stays on
     * disk.
     */
    public static SyncPacket LoadPacket(int packetIndex) throws SyncException, IOException {
        String fileData = FileHelper.LoadFileString(GetPacketName(packetIndex));
        SyncPacket sp = new SyncPacket(fileData);
        FileHelper.DeleteFile(GetPacketName(packetIndex));
        return sp;
    }
}
