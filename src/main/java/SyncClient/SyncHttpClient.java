/*
 * Sends one sync packet per call over HTTP and returns the server's reply as a new packet.
 * SendPacket logs the outgoing packet, calls SyncSession.DoEvents, posts the form body through
 * PostData and logs the parsed reply. PostData records the outgoing size and SendPacket the
 * incoming one, so the two getters describe the last exchange. Disconnect and ValidateConnection
 * do nothing; each post opens its own connection and releases it in a finally block.
 */
package SyncClient;

import SyncClient.Exceptions.SyncException;
import SyncClient.Exceptions.UserAbortException;
import SyncClient.SyncPacket.SyncPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Plain transport, used for a ServerUrl without "request": each packet is one form POST
 * "sData=packet" to the server URL, sent once, with the connection and socket timeouts of the
 * parameters. The reply body is the server's packet text.
 */
public class SyncHttpClient implements ITransportClient {

    /**
     * Sizes are counts of characters in the posted body and reply text, not bytes; both stay 0
     * until the first exchange.
     */
    private int outgoingPacketSize = 0;
    private int incomingPacketSize = 0;

    protected URI uriMain;

    public SyncHttpClient() throws URISyntaxException {
        uriMain = new URI(MnGlobals.getInstance().Pars.ServerUrl);
    }

    public void Disconnect() {
    }

    public void ValidateConnection() {
    }

    public SyncPacket SendPacket(SyncPacket packet) throws IOException, SyncException, UserAbortException {
        final String data = "sData=" + packet.GetRawData();

        LogHelper.AppendSyncPacket(packet, true);

        SyncSession.DoEvents();

        final String result = PostData(data);
        this.incomingPacketSize = result.length();

        final SyncPacket sp = new SyncPacket(result);

        LogHelper.AppendSyncPacket(sp, false);

        return sp;
    }

    public int getOutgoingPacketSize() {
        return this.outgoingPacketSize;
    }

    public int getIncomingPacketSize() {
        return this.incomingPacketSize;
    }

    private String PostData(String data) throws IOException, SyncException {
        // Encoded once so the fixed-length header matches the exact byte count; e.g. "sData="
        // followed by two Cyrillic letters is 8 characters, which outgoingPacketSize stores, but
        // 10 bytes sent.
        final byte[] dataBytes = data.getBytes("UTF-8");
        this.outgoingPacketSize = data.length();

        final HttpURLConnection connection = (HttpURLConnection) uriMain.toURL().openConnection();
        try {
            connection.setConnectTimeout(MnGlobals.getInstance().Pars.getConnectionTimeout());
            connection.setReadTimeout(MnGlobals.getInstance().Pars.getSocketTimeout());
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Fixed-length streaming sends the body unbuffered and expects exactly
            // dataBytes.length bytes to be written.
            connection.setFixedLengthStreamingMode(dataBytes.length);

            final OutputStream os = connection.getOutputStream();
            os.write(dataBytes);
            os.close();

            // Any status other than 200, including other 2xx codes, throws SyncException and the
            // reply body is never read.
            if (connection.getResponseCode() != 200) {
                throw new SyncException("Invalid response from server: " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            final InputStream is = connection.getInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so each call releases its connection.
            connection.disconnect();
        }
    }
}
