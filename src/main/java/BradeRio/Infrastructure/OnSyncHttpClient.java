package BradeRio.Infrastructure;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts one raw CommandEx to the OnSync server and returns the raw reply. The target is the
 * redirect URL when one is given, otherwise Pars.OnlineServerUrl. A connect timeout surfaces as
 * org.apache.http.conn.ConnectTimeoutException, which OnSyncTransport retries.
 */
public class OnSyncHttpClient
{
	private final URI serverUri;
	private final HttpClient apacheHttpClient = new DefaultHttpClient();

	public OnSyncHttpClient() throws URISyntaxException
	{
		Parameters pars = MnGlobals.getInstance().Pars;
		serverUri = new URI(pars.OnlineServerUrl);

		HttpParams params = apacheHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, pars.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(params, pars.getSocketTimeout());
	}

	/**
	 * @param cmdData - raw CommandEx bytes
	 * @param redirectUrl - URL to use instead of the configured one, or null
	 * @return - raw CommandEx bytes of the answer
	 */
	public byte[] SendCommand(byte[] cmdData, String redirectUrl) throws IOException, OnSyncException
	{
		URI uri;
		try
		{
			uri = redirectUrl == null ? serverUri : new URI(redirectUrl);
		}
		catch (URISyntaxException ex)
		{
			throw new OnSyncException("Invalid redirect url: " + redirectUrl);
		}

		HttpPost httpPost = new HttpPost(uri);
		httpPost.addHeader("Content-Type", "application/octet-stream");
		httpPost.setEntity(new ByteArrayEntity(cmdData));

		HttpResponse httpResponse = apacheHttpClient.execute(httpPost);
		StatusLine s = httpResponse.getStatusLine();
		HttpEntity entity = httpResponse.getEntity();
		byte[] result = entity == null ? new byte[0] : readAll(entity.getContent());
		if (s.getStatusCode() != 200)
		{
			throw new OnSyncException("Invalid response from server: " + s.toString());
		}
		return result;
	}

	private static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try
		{
			int n;
			while ((n = is.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			is.close();
		}
		return out.toByteArray();
	}
}
