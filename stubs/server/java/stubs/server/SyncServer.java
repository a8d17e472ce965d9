// Stand-in for the sync server that the app's SyncClient talks to; the real server can't be had.
// Written from the client's side of the protocol as the app's code defines it: the transports
// (SyncHttpClientRepeatable, SyncHttpClient), SyncPacket with SyncPacketDescriptorV2, MnZip, and the
// packet sequence of SyncSession. What it sends comes from a data folder (see SyncDataFolder).
// Start: SyncServer <port> <data folder>; the sync URL is then http://127.0.0.1:<port>/SyncRequest.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SyncServer {
    // Message types of the packet descriptor.
    static final int START_SESSION = 1, STOP_SESSION = 2, SET_PARAMETERS = 3, REQUEST_COMMANDS = 4,
            RUN_COMMANDS = 5, SAVE_RESULTS = 6, CLIENT_RECEIPT = 7, SERVER_RECEIPT = 8;

    /** Characters per result set the client may send, and commands per result set (0 = any). */
    static final int MAX_PACKET_SIZE = 64000, MAX_PACKET_COMMANDS = 0, TIME_OUT = 15;

    private final HttpServer http;
    private final SyncDataFolder data;
    private final Map<String, Session> sessions = new HashMap<>();
    /** Last reply per session and packet number, sent again when the client retries that packet. */
    private final Map<String, String> replies = new HashMap<>();
    private final AtomicInteger sessionCounter = new AtomicInteger();
    /** Whether payloads of replies are MnZip-compressed (the client then compresses its own). */
    public volatile boolean compress = true;

    static class Session {
        String id, clientId, mode;
        List<SyncDataFolder.Packet> packets;
        int next, packetNumber, resultSets;
        String stopInfo;
        long started = System.currentTimeMillis(), sent, received;
    }

    public SyncServer(int port, File dataFolder) throws IOException {
        data = new SyncDataFolder(dataFolder);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public SyncDataFolder getData() {
        return data;
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The ServerUrl the app is configured with to reach this server. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/SyncRequest";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        File folder = new File(args.length > 1 ? args[1] : "src/main/sync-data");
        SyncServer server = new SyncServer(port, folder);
        server.start();
        System.out.println("Sync stand-in on " + server.getUrl() + ", data folder " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(ex.getRequestURI().getPath(), body);
        } catch (Exception e) {
            status = 500;
            reply = e.toString();
            e.printStackTrace();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * One POST. The repeatable transport sends "sData=packet&comment=..&packetNumber=n&retryNumber=r"
     * with the packet text not URL-encoded, so the packet ends at the last "&comment=". The plain
     * transport sends "sData=packet" alone.
     */
    synchronized String answer(String path, String body) throws IOException {
        String packetText = body.startsWith("sData=") ? body.substring(6) : body;
        int packetNumber = -1, retryNumber = 0;
        int tail = packetText.lastIndexOf("&comment=");
        if (tail >= 0) {
            Matcher m = Pattern.compile("&packetNumber=(\\d+)&retryNumber=(\\d+)").matcher(packetText.substring(tail));
            if (m.find()) {
                packetNumber = Integer.parseInt(m.group(1));
                retryNumber = Integer.parseInt(m.group(2));
            }
            packetText = packetText.substring(0, tail);
        }
        Packet in = Packet.parse(packetText);
        Session counted = sessions.get(in.sessionId);
        if (counted != null) counted.received += body.length();

        // The client posts its own StopSession to the stop URL first and ignores that reply.
        if (path.toLowerCase().contains("stop")) {
            Session s = sessions.get(in.sessionId);
            if (s != null) s.stopInfo = in.payload;
            return "";
        }
        String key = in.sessionId + "#" + packetNumber;
        if (retryNumber > 0 && packetNumber >= 0 && replies.containsKey(key)) return replies.get(key);

        String reply = reply(in);
        if (packetNumber >= 0) replies.put(key, reply);
        return reply;
    }

    private String reply(Packet in) throws IOException {
        if (in.type == START_SESSION) return startSession(in.payload);
        Session s = sessions.get(in.sessionId);
        if (s == null) return stopSession(in.sessionId, 2, "Unknown session " + in.sessionId);
        switch (in.type) {
            case REQUEST_COMMANDS:
            case CLIENT_RECEIPT:
                return nextPacket(s);
            case SAVE_RESULTS:
                int split = data.saveResults(s.id, s.clientId, ++s.resultSets, in.payload);
                // Parts 1 (first) and 2 (middle) of a split result are only acknowledged.
                if (split == 1 || split == 2) return packet(s.id, SERVER_RECEIPT, false, String.format("%08d", 0));
                // Built again with what was uploaded, so that a later Download of the session gives it back.
                s.packets = data.packets(s.mode, s.clientId);
                return nextPacket(s);
            case STOP_SESSION:
                data.log(s.id, "client stopped the session: " + in.payload);
                String stopped = packet(s.id, STOP_SESSION, false, String.format("%08d", 0));
                end(s, "Ошибка", in.payload);
                return stopped;
            default:
                return stopSession(s.id, 3, "Unexpected message type " + in.type);
        }
    }

    /**
     * StartSession payload: ClientId 50, DataScheme 16, mode 16, Password 16, PreviousSessionId 24,
     * DB version 16, app version 16, DeviceId 36, each right-aligned.
     */
    private String startSession(String payload) throws IOException {
        String p = String.format("%-190s", payload);
        String clientId = p.substring(0, 50).trim();
        String mode = p.substring(66, 82).trim();
        String refused = data.refusal(clientId, mode);
        if (refused != null) return stopSession("", 1, refused);

        Session s = new Session();
        s.id = "S" + System.currentTimeMillis() % 100000000 + "-" + sessionCounter.incrementAndGet();
        s.clientId = clientId;
        s.mode = mode;
        s.packets = data.packets(mode, clientId);
        sessions.put(s.id, s);
        data.log(s.id, "start " + mode + " for client " + clientId + ", device " + p.substring(154).trim());
        int commands = 0;
        for (SyncDataFolder.Packet pk : s.packets) commands += pk.commands;
        return packet(s.id, SET_PARAMETERS, false,
                String.format("%06d%03d%03d%06d", MAX_PACKET_SIZE, MAX_PACKET_COMMANDS, TIME_OUT, commands));
    }

    private String nextPacket(Session s) throws IOException {
        if (s.next >= s.packets.size()) {
            data.log(s.id, "completed");
            String stop = stopSession(s.id, 0, "");
            end(s, "Завершена", null);
            return stop;
        }
        SyncDataFolder.Packet pk = s.packets.get(s.next++);
        return packet(s.id, RUN_COMMANDS, pk.offline, pk.text);
    }

    /** Ends a session and records it (agent, mode, result, bytes, time) for the agent's next sync. */
    private void end(Session s, String status, String error) throws IOException {
        sessions.remove(s.id);
        data.recordSession(s.id, s.clientId, s.mode, status, error, s.sent, s.received, s.started);
    }

    private String stopSession(String sessionId, int code, String info) throws IOException {
        return packet(sessionId, STOP_SESSION, false, String.format("%08d", code) + info);
    }

    private int packetCounter = 1;

    /** "3", the 42-character descriptor, then the payload, MnZip-compressed when compress is on. */
    String packet(String sessionId, int type, boolean offline, String payload) throws IOException {
        boolean zip = compress && !payload.isEmpty();
        Session s = sessions.get(sessionId);
        String descriptor = String.format("%24s%1d%06d%s%s%s%s%06d\n", sessionId, type, ++packetCounter % 1000000,
                zip ? "1" : "0", "0", offline ? "1" : "0", "0", 0);
        String text = "3" + descriptor + (zip ? MnZipCodec.compress(payload) : payload);
        if (s != null) s.sent += text.length();
        return text;
    }

    /** A packet as the client sends it. */
    static class Packet {
        String sessionId, payload;
        int type;
        boolean compressed, offline;

        static Packet parse(String text) throws IOException {
            if (text.length() < 43 || text.charAt(0) != '3') throw new IOException("Not a version 3 packet: " + text);
            Packet p = new Packet();
            p.sessionId = text.substring(1, 25).trim();
            p.type = text.charAt(25) - '0';
            p.compressed = text.charAt(32) == '1';
            p.offline = text.charAt(34) == '1';
            p.payload = text.substring(43);
            if (p.compressed) p.payload = MnZipCodec.decompress(p.payload);
            return p;
        }
    }

    /**
     * The client's MnZip text: base64 (alphabet A-Z a-z 0-9 - /, '=' padding, '\n' after every 76
     * characters) of a 4-byte little-endian length of the UTF-8 text followed by its gzip stream.
     * Without the length prefix it also carries files (gzip of the file bytes).
     */
    static class MnZipCodec {
        static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-/";

        static String compress(String text) throws IOException {
            byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < 4; i++) out.write((utf8.length >> (8 * i)) & 0xff);
            out.write(gzip(utf8));
            return encode(out.toByteArray());
        }

        static String decompress(String text) throws IOException {
            byte[] bytes = decode(text);
            int length = 0;
            for (int i = 0; i < 4; i++) length |= (bytes[i] & 0xff) << (8 * i);
            byte[] body = gunzip(new ByteArrayInputStream(bytes, 4, bytes.length - 4));
            return new String(body, 0, Math.min(length, body.length), StandardCharsets.UTF_8);
        }

        static byte[] gzip(byte[] bytes) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(bytes);
            }
            return out.toByteArray();
        }

        static byte[] gunzip(ByteArrayInputStream in) throws IOException {
            try (GZIPInputStream gz = new GZIPInputStream(in)) {
                return gz.readAllBytes();
            }
        }

        static String encode(byte[] in) {
            StringBuilder sb = new StringBuilder();
            int groups = 0;
            for (int i = 0; i < in.length; i += 3) {
                int b1 = in[i] & 0xff, b2 = i + 1 < in.length ? in[i + 1] & 0xff : 0, b3 = i + 2 < in.length ? in[i + 2] & 0xff : 0;
                sb.append(ALPHABET.charAt(b1 >> 2));
                sb.append(ALPHABET.charAt(((b1 & 3) << 4) | (b2 >> 4)));
                sb.append(i + 1 < in.length ? ALPHABET.charAt(((b2 & 15) << 2) | (b3 >> 6)) : '=');
                sb.append(i + 2 < in.length ? ALPHABET.charAt(b3 & 63) : '=');
                if (++groups == 19) {
                    groups = 0;
                    sb.append('\n');
                }
            }
            return sb.toString();
        }

        static byte[] decode(String text) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int buffer = 0, bits = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '=') break;
                int v = ALPHABET.indexOf(c);
                if (v < 0) continue;
                buffer = (buffer << 6) | v;
                bits += 6;
                if (bits >= 8) {
                    bits -= 8;
                    out.write((buffer >> bits) & 0xff);
                }
            }
            return out.toByteArray();
        }
    }
}
