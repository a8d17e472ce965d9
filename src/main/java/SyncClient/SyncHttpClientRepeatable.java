/*
 * Sends sync packets to the server as form-encoded HTTP POSTs and parses each response body into a
 * reply packet, using an Apache HttpClient built when the object is created. Each body is "sData="
 * plus the packet's raw data, followed by a compressed comment, the packet counter and the retry
 * counter added by buildRequestBody. The message type picks the path: StopSession posts to a Stop
 * URL and then to the main one, StartSession attaches the tail of the exception log, and all
 * others go through RetryablePost. requestNumber advances after each successful exchange, and the
 * two size fields record the last body and response lengths.
 */
package SyncClient;

import SyncClient.Exceptions.SyncException;
import SyncClient.Exceptions.UserAbortException;
import SyncClient.SyncPacket.MessageType;
import SyncClient.SyncPacket.SyncPacket;

import android.util.Log;

import com.velbetra.agent.Helpers.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class SyncHttpClientRepeatable implements ITransportClient {

    private int outgoingPacketSize = 0;
    private int incomingPacketSize = 0;
    /**
     * Sent as packetNumber; retries of one packet share it while retryNumber grows.
     */
    private int requestNumber = 0;

    protected URI uriMain;
    protected URI uriStop;

    private final String sessionId;

    /**
     * Field initializers run before the constructor body, so the client already exists when the
     * constructor sets its parameters.
     */
    HttpClient apacheHttpClient = getNewHttpClient();

    public SyncHttpClientRepeatable() throws URISyntaxException {
        final String uriString = MnGlobals.getInstance().Pars.ServerUrl;

        uriMain = new URI(uriString);
        // String.replace swaps every "Request" in the URL, e.g. .../Sync/Request becomes
        // .../Sync/Stop.
        uriStop = new URI(uriString.replace("Request", "Stop"));
        sessionId = UUID.randomUUID().toString();

        final HttpParams params = apacheHttpClient.getParams();
        // Cookies follow the browser-compatible policy and are kept in this client's store for all
        // posts of this instance.
        params.setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);

        HttpConnectionParams.setConnectionTimeout(params, MnGlobals.getInstance().Pars.getConnectionTimeout());
        // The socket timeout comes from the retry setting and applies to every post, including
        // start and stop.
        HttpConnectionParams.setSoTimeout(params, MnGlobals.getInstance().Pars.getSocketTimeoutForRetry());

    }

    public void Disconnect() {

    }

    public void ValidateConnection() {

    }

    public SyncPacket SendPacket(SyncPacket packet) throws IOException, SyncException, UserAbortException {

        final String data = "sData=" + packet.GetRawData();

        // The outgoing packet is logged before it is sent, so a failed send still leaves a trace.
        LogHelper.AppendSyncPacket(packet, true);

        SyncSession.DoEvents();

        String result;

        if (packet.PacketDescriptor.getPacketMessageType() == MessageType.StopSession) {

            // The Stop URL's response is discarded; the reply packet comes from the following post
            // to the main URL, and both use the same requestNumber.
            PostDataSimple(uriStop, data);
            result = PostDataSimple(uriMain, data);

        } else if (packet.PacketDescriptor.getPacketMessageType() == MessageType.StartSession) {
            // Session start is sent once, without retries.
            result = PostDataWithErrorLog(uriMain, data);
        } else {
            // Retries start with no previous error and try number 0.
            result = RetryablePost(uriMain, data, null, 0);
        }

        // Reached only after a response arrives; if a post throws, the counter stays and the next
        // packet reuses the number.
        requestNumber++;

        // Measured in characters of the decoded response.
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

    /**
     * Each IOException recurses with tryNumber + 1 and the caught exception, whose text becomes
     * the next comment. With a retry count of 2, tries 0, 1 and 2 are posted and the third failure
     * is rethrown. A SyncException from a non-200 status is not caught here, so it is not retried.
     */
    private String RetryablePost(URI uri, String origData, IOException ex, int tryNumber) throws IOException, SyncException {

        String s;
        try {
            if (ex == null) {
                final String body = buildRequestBody(origData, requestNumber, tryNumber, "OK");
                s = PostData(uri, body);
            } else {
                final String body = buildRequestBody(origData, requestNumber, tryNumber, ex.toString());
                s = PostData(uri, body);
            }

        } catch (IOException exc) {

            Log.e("velbetra.agent", exc.toString(), exc);
            if (tryNumber >= MnGlobals.getInstance().Pars.getRetryCount()) {
                throw exc;
            }

            s = RetryablePost(uri, origData, exc, tryNumber + 1);

        }

        return s;
    }

    private String PostDataWithErrorLog(URI uri, String dataBytesStr)  throws IOException, SyncException {

        String errorLogContent = LogHelper.getErrorFileContent();
        if (errorLogContent == null) {
            errorLogContent = "unknown";
        }

        // Null content becomes "unknown". % is escaped before & so the %26 put in for & is not
        // turned into %2526.
        return PostData(uri, buildRequestBody(dataBytesStr, requestNumber, 0, errorLogContent.replace("%", "%25").replace("&", "%26")));
    }

    private String PostDataSimple(URI uri, String dataBytesStr)  throws IOException, SyncException {

        return PostData(uri, buildRequestBody(dataBytesStr, requestNumber, 0, "OK"));
    }

    private String PostData(URI uri, String dataBytesStr) throws IOException, SyncException {

        final int length = dataBytesStr.length();
        // ASCII encoding turns each char into one byte, with non-ASCII chars becoming '?', so the
        // recorded length equals the byte count.
        final byte[] dataBytes = dataBytesStr.getBytes("ASCII");

        this.outgoingPacketSize = length;

        final HttpPost httpPost = new HttpPost(uri);
        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

        final ByteArrayEntity e = new ByteArrayEntity(dataBytes);

        httpPost.setEntity(e);

        final HttpResponse httpResponse = apacheHttpClient.execute(httpPost);

        final StatusLine s = httpResponse.getStatusLine();
        // Any status other than 200 fails the exchange after the entity is drained, which releases
        // the pooled connection for reuse.
        if (s.getStatusCode() != 200) {
            final HttpEntity errorEntity = httpResponse.getEntity();
            if (errorEntity != null) {
                errorEntity.consumeContent();
            }
            throw new SyncException("Invalid response from server: " + s.toString());
        }
        final HttpEntity entity = httpResponse.getEntity();
        final InputStream contentStream = entity.getContent();

        // The body is decoded as UTF-8 and the content stream is closed.
        return convertStreamToString(contentStream);
    }

    /*
     * Reads the whole stream as UTF-8 text and closes it; a null stream gives an empty string.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        final Writer writer = new StringWriter();

        final char[] buffer = new char[1024];
        try {
            final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Builds a client with a thread-safe connection pool, plain sockets on port 80 and the custom
     * TLS factory on 443; if any step throws, a default client is used instead.
     */
    public HttpClient getNewHttpClient() {
        DefaultHttpClient ret;
        try {
            final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls makes an empty key store; it only satisfies the base constructor,
            // while actual TLS sockets come from the factory's own context.
            trustStore.load(null, null);

            final SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            final HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            final SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            ret = new DefaultHttpClient();
        }

        return ret;

    }

    /**
     * Overrides both socket factories so every TLS socket comes from sslContext rather than from
     * the base class's context.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            final SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // Hostname checking is applied here explicitly; a mismatch raises an IOException
            // before the socket is returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Left unconnected for the connection manager to connect.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * The comment text is "[ClientId] comment", compressed and prefixed with enc64:. Example: body
     * "sData=X", packet 3, retry 1 gives "sData=X&comment=enc64:...&packetNumber=3&retryNumber=1".
     */
    private String buildRequestBody(String body, int packetNumber, int retryNumber, String comment) throws IOException {
        final StringBuilder stringBuilder = new StringBuilder(body);
        final String encodedComment = "enc64:" + compressString(String.format("[%s] %s", MnGlobals.getInstance().Pars.ClientId, comment));

        stringBuilder.append(String.format("&comment=%s", encodedComment));
        stringBuilder.append(String.format("&packetNumber=%d", packetNumber));
        stringBuilder.append(String.format("&retryNumber=%d", retryNumber));
        return stringBuilder.toString();
    }

    
    /**
     * Gzips the text in the platform default charset and Base64-encodes it; "+" becomes %2B
     * because form decoding would read a bare plus as a space, while "/" and "=" are left as they
     * are.
     */
    public static String compressString(String srcTxt) throws IOException {
        ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
        GZIPOutputStream zipOutputStream = new GZIPOutputStream(outByteStream);
        zipOutputStream.write(srcTxt.getBytes());
        zipOutputStream.close();

        byte[] bytes = outByteStream.toByteArray();

        return Base64.encodeBytes(bytes)
          .replace("+", "%2B");
  }
    
}
