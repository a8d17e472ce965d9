/*
 * Maps each kind of sync packet to the one-digit code carried in the packet descriptor, and
 * provides a reverse lookup from a code back to its constant.
 */
package SyncClient.SyncPacket;

import java.util.HashMap;

public enum MessageType {
    StartSession(1),
    StopSession(2),
    SetParameters(3),
    RequestCommands(4),
    RunCommands(5),
    SaveResults(6),
    ClientReceipt(7),
    ServerReceipt(8);

    private final int intValue;

    private static HashMap<Integer, MessageType> mappings;

    /**
     * The map is created lazily because the constants register themselves while they are being
     * built, before any static field initializer would have run.
     */
    private static synchronized HashMap<Integer, MessageType> getMappings() {
        if (mappings == null) {
            mappings = new HashMap<Integer, MessageType>();
        }
        return mappings;
    }

    private MessageType(int value) {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue() {
        return intValue;
    }

    /**
     * Returns null for a code with no constant, for example forValue(9).
     */
    public static MessageType forValue(int value) {
        return getMappings().get(value);
    }
}
