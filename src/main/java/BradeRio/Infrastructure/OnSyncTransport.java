package BradeRio.Infrastructure;

import Common.CmnUtil;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Represents an class for sending commands to AppServer
 */
public class OnSyncTransport
{
	/**
	 * Static, so redirect targets learned by one transport are reused by every instance for the
	 * life of the process.
	 */
	private static ConcurrentHashMap<String, String> redirectCache = new ConcurrentHashMap<String, String>();
	private final OnSyncHttpClient httpClient;
	private int maxRetryCount = 0;
	
	/**
	 * Create class when start client
	 */
	public OnSyncTransport(int retryCount, OnSyncHttpClient httpClient) throws URISyntaxException
	{
		this.maxRetryCount = retryCount;
        this.httpClient = httpClient;
	}
	
	/**
	 * Send data.
	 * @param cmdData - InnerFormatted data
	 * @return - CommandEx object with answer on exchange.
	 */
	public CommandEx doSend(byte[] cmdData) throws OnSyncException, URISyntaxException, IOException
	{
		return doExchange(this.maxRetryCount, cmdData, null);
	}

	/**
	 * Send data. Handles redirect behavior
	 * @param maxRetryCount - Send retry counter
	 * @param cmdData - Innerformatted data
	 * @param redirectUrl - given redirect URL(null for first connection)
	 * @return - CommandEx object with answer on exchange.
	 */
	private CommandEx doExchange(int maxRetryCount, byte[] cmdData, String redirectUrl) throws URISyntaxException, IOException, OnSyncException
	{
		CommandEx transportCommand = null;
        try
        {
			// Parsing the outgoing data here means malformed data throws OnSyncException before
			// anything is sent.
			String cmdName = getCommandName(cmdData);
			// If redirectUrl already given - send it to http client 
			if (CmnUtil.IsNullOrEmpty(redirectUrl))
			{
				// In case we have redirectUrl in cache we get it and pass to client
				redirectUrl = getRedirectUrlFromCache(cmdName);
			}
			
			// Get answer from server
			byte[] result = httpClient.SendCommand(cmdData, redirectUrl);
			transportCommand = new CommandEx(result);

			// init(check) redirect url in cache
			String redirectUrlCommand = getRedirectUrl(transportCommand, cmdName);
			// A redirect answer triggers one resend to the new URL with the same retry count.
			if (!CmnUtil.IsNullOrEmpty(redirectUrlCommand))
			{
				// If this request already went to a redirect URL, whether passed in or cached, a
				// second redirect throws.
				if (!CmnUtil.IsNullOrEmpty(redirectUrl))
				{// At this point redirect chaining is not available
					throw new OnSyncException("Redirect chaining is not available");
				}
				Log.d("OnSyncTransport", "Redirecting to url: " + redirectUrlCommand);
				transportCommand = doExchange(maxRetryCount, cmdData, redirectUrlCommand);
			}
		}
		catch (ConnectTimeoutException ex)
		{
			Log.e("Error", "Handled connection timeout:" + ex.getMessage(), ex);
			// Each timeout retry gets one fewer retry and keeps the same redirectUrl. A count of N
			// allows up to N + 1 attempts.
			if (maxRetryCount <= 0)
			{
				Log.e("Error", "Retry count is over");
				throw ex;
			}
			transportCommand = doExchange(maxRetryCount - 1, cmdData, redirectUrl);
		}
		return transportCommand;
	}


	/**
	 * Retrieves saved Redirect URL for given command name
	 * @param commandName - Name of command for retrieve Redirect URL to
	 */
	private String getRedirectUrlFromCache(String commandName) throws UnsupportedEncodingException, OnSyncException
	{
		String res = null;
		if (redirectCache.containsKey(commandName))
		{
			res = redirectCache.get(commandName);
		}
		return res;
	}
	
	/**
	 * Returns the first argument value, since parsing drops name and unique id from the value
	 * index.
	 */
	private String getCommandName(byte[] data) throws UnsupportedEncodingException, OnSyncException
	{
        CommandEx transportCommand = new CommandEx(data);
        return transportCommand.GetString(0);
	}
	
	/**
	 * Handles Redirect command and saves to cache if needed
	 * @param commandEx - command to parse
	 * @param cmdTopName - name of top command
	 * @return - Redirect URL associated with the command, or null if the answer is not a redirect
	 */
	private String getRedirectUrl(CommandEx commandEx, String cmdTopName) throws UnsupportedEncodingException
	{
		String res = null;
		// A redirect is recognised by its command name. Its first argument is the URL, cached
		// under cmdTopName.
		if (commandEx.getCommandName().equals("CMD_ONSYNC_REDIRECT"))
		{
			res = commandEx.GetString(0);
			redirectCache.put(cmdTopName, res);
		}
		return res;
	}
	
}
