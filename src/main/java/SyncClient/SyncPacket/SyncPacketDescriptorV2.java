/*
 * Reads and writes the fixed-width packet header: a 24-character session id, a one-digit message
 * type, a six-digit number, four 0/1 flags and a six-digit checksum, ended by a newline.
 * SyncPacket uses the header length to find where the payload begins. Compressed starts from the
 * global compression setting at the moment of construction.
 */
package SyncClient.SyncPacket;

import SyncClient.Interfaces.ISyncPacketDescriptor;
import SyncClient.MnGlobals;

public class SyncPacketDescriptorV2 implements ISyncPacketDescriptor {
    private String sessionId = "";
    private MessageType messageType;

    public int Number = 1;
    public boolean Compressed = MnGlobals.getInstance().Pars.UseCompression;
    @SuppressWarnings("unused")
	private boolean UUEncoded = false;
    public boolean RunOffline = false;
    @SuppressWarnings("unused")
	private boolean HasPacketCheckSum = false;
    @SuppressWarnings("unused")
	private int PacketCheckSum = 0;

    /**
     * The fields take 24 + 1 + 6 + 4 + 6 = 41 characters, and the trailing newline brings the
     * total to 42.
     */
    private final static int descriptorLength = 42;

    /**
     * %06d zero-pads, so Number 7 is written as 000007; %24s pads but never cuts, so a session id
     * must be at most 24 characters to keep the header at 42.
     */
    private final String descriptorFormat = "%1$24s%2$1s%3$06d%4$1s%5$1s%6$1s%7$1s%8$06d\n";

    public SyncPacketDescriptorV2() {
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String value) {
        sessionId = value;
    }

    public final MessageType getPacketMessageType() {
        return messageType;
    }

    public final void setPacketMessageType(MessageType value) {
        messageType = value;
    }

    public void SetRawData(String rawDescriptorData) {
        // The session id keeps its padding spaces, and the newline at index 41 is never read.
        setSessionId(rawDescriptorData.substring(0, 24));

        // A digit with no matching MessageType leaves messageType null.
        messageType = MessageType.forValue(Integer.parseInt(rawDescriptorData.substring(24, 25)));
        Number = Integer.parseInt(rawDescriptorData.substring(25, 31));
        Compressed = StringToBool(rawDescriptorData.substring(31, 32));
        UUEncoded = StringToBool(rawDescriptorData.substring(32, 33));
        RunOffline = StringToBool(rawDescriptorData.substring(33, 34));
        HasPacketCheckSum = StringToBool(rawDescriptorData.substring(34, 35));
        PacketCheckSum = Integer.parseInt(rawDescriptorData.substring(35, 41));
    }

    /**
     * messageType must be set before this is called, because its code is read here.
     */
    public final String GetRawData() {
        return String.format(
                descriptorFormat,
                sessionId == null ? "" : sessionId,
                messageType.getValue(),
                Number,
                BoolToString(Compressed),
                BoolToString(UUEncoded),
                BoolToString(RunOffline),
                BoolToString(HasPacketCheckSum),
                PacketCheckSum
        );
    }

    public int GetDescriptorLength() {
        return descriptorLength;
    }

    private String BoolToString(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Any character other than "1", including "0", reads as false.
     */
    private boolean StringToBool(String value) {
        return value.equals("1");
    }
}
