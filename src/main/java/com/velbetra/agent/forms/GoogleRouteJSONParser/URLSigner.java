/*
 * Produces a signed directions request URL when route calculation is enabled: it appends a client
 * id and an HMAC-SHA1 signature of the path and query, using a client id and key cached in private
 * SharedPreferences. With no cached client id, getUrlWithSignature returns null at once and asks
 * the server through an OnSync command. The reply's ClientId and ApiKey are stored, then reloaded
 * through the character shift of encodeKeyFromPreferences. The signed URL, or on failure the
 * unsigned one, is handed to IOnURLSignListener. getSignedUrl decodes the key bytes that
 * signRequest then uses, so the two must run in that order.
 */
package com.velbetra.agent.forms.GoogleRouteJSONParser;

import Common.CmnUtil;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.IOnSyncParam;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.Base64;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.dataServices.BaseDataService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class URLSigner extends BaseDataService {
	
	private static final String STR_GET_SIGNATURE_ONSYNC_METHOD_NAME = "GetDirectionApiData";
	/**
	 * Name of the preferences file that holds the cached ClientId and Signature values.
	 */
	public static final String STR_API_KEY_PREFERENCES = "com.velbetra.agent.forms.GoogleRouteJSONParser.RouteMapPreferences";

	/**
	 * URL of the latest getUrlWithSignature call; the asynchronous reply signs or returns this
	 * value.
	 */
	private String _urlString;
	/**
	 * Decoded key bytes, set by getSignedUrl just before signRequest reads them.
	 */
	private byte[] key;

	private String clientId;
	private String keyString;
	private Context _context;
	
	/**
	 * Called only on the asynchronous path; the synchronous paths return their URL directly.
	 */
	private IOnURLSignListener _onURLSignListener;

	public static interface IOnURLSignListener {
		void onResultURL(String urlStringSigned);
	}
	
	public URLSigner(Context context, OnSyncDirectConnector connector, IOnURLSignListener onURLSignListener) {
		super(connector);
		
		clientId = CmnUtil.EmptyString;
		keyString = CmnUtil.EmptyString;
		
		_context = context;
		
		_onURLSignListener = onURLSignListener; 		
	}
	
	/**
	 * Three outcomes: the URL unchanged when route calculation is disabled, null when the result
	 * will come through the listener, or the signed URL.
	 */
	public String getUrlWithSignature(String urlString) throws IOException, InvalidKeyException,
    NoSuchAlgorithmException, URISyntaxException {
		
		if (CmnUtil.isCalcRouteEnabled()) {
			_urlString = urlString;
			
			loadRouteMapSettingsFromSharedPreferences();
	  	
			if (CmnUtil.IsNullOrEmpty(clientId)) {
				// Supplies the PersonId and Offline_DESchemeName for the request; a failed refresh
				// is only logged, and the command is still sent.
				DataItem dataItem = new DataItem("Pars.Get", new MADataContext());

				try {
					dataItem.refresh();
				} catch (Exception e) {
					LogHelper.ExceptionWrite(e);
				}

				getSignatureFromServer(dataItem);
				
				// результат придет позже через IOnURLSignListener
				return null;
			}
			return getSignedUrl();
		}
		return urlString;
	}
	
	private String getSignedUrl() throws IOException, InvalidKeyException,
		    NoSuchAlgorithmException, URISyntaxException {

		URL url;
		// Appends with '&', so the input must already have a query. Example: path?origin=a becomes
		// path?origin=a&client=X, with query origin=a&client=X.
		url = new URL(_urlString + "&client=" + clientId);
		
		// Turns the URL-safe Base64 alphabet into the standard one before decoding; on later calls
		// this changes nothing.
		keyString = keyString.replace('-', '+');
		keyString = keyString.replace('_', '/');

		key = Base64.decode(keyString);
		
		// The authority keeps a port that the directions address names.
		return url.getProtocol() + "://" + url.getAuthority() + signRequest(url.getPath(),
				url.getQuery());		
	}
	
	private void getSignatureFromServer(final DataItem dataItem) {
		try {
			OnSyncCommand command = OnSyncCommandCreator.CreateCommand(STR_GET_SIGNATURE_ONSYNC_METHOD_NAME);

		    // Each request gets a fresh random key.
		    command.setKey(UUID.randomUUID());

		    command.addParameter(ParamConverter.getByValue("PersonId", dataItem.getField("PersonId")));
		    command.addParameter(ParamConverter.getByValue("Offline_DESchemeName", dataItem.getField("Offline_DESchemeName")));
		    command.addParameter(ParamConverter.getByValue("DeviceId", MnGlobals.getInstance().Pars.UniqueDeviceId));
		    command.addParameter(ParamConverter.getByValue("VelbetraVersion", MnGlobals.getInstance().Pars.VelbetraVersion));

		    connector.ExecOnlineCommand(command, new OnSyncDirectConnector.OnSyncClientDirect() {
				
				@Override
				public void progressMax(Long value) {
				}
				
				@Override
				public void progressCurrent(Long value) {
				}
				
				@Override
				public void commandReceived(OnSyncCommand command) {
					if (_onURLSignListener != null) {
						// Only a DataTable value is used, and only its first row.
						IOnSyncParam receivedParam = command.getParamsDictionary().get("DirectionAPIData");
						if (receivedParam != null && receivedParam.getObjectValue() instanceof DataTable) {
							DataTable directionApiData = (DataTable) receivedParam.getObjectValue();
							
							if ((directionApiData == null) || (directionApiData.Rows().size() == 0)) {
								_onURLSignListener.onResultURL(_urlString);
								return;
							}
							
							DataRow directionApiDataRow = directionApiData.Rows().get(0);
							if (!directionApiDataRow.isColumnExists("ClientId") || !directionApiDataRow.isColumnExists("ApiKey")) {
								_onURLSignListener.onResultURL(_urlString);
								return;
							}
							
							Object objClientId = directionApiDataRow.getByName("ClientId");
							if (CmnUtil.IsNullOrEmpty(objClientId)) {
								_onURLSignListener.onResultURL(_urlString);
								return;			    
						    }
							
							Object objApiKey = directionApiDataRow.getByName("ApiKey");
							if (CmnUtil.IsNullOrEmpty(objApiKey)) {
								_onURLSignListener.onResultURL(_urlString);
								return;			    	
						    }

							// These locals shadow the fields; the fields change only through the
							// reload below.
							String clientId = objClientId.toString();
							String keyString = objApiKey.toString(); 
							saveRouteMapSettingsInSharedPreferences(clientId, keyString);
							
							// перечитываем из SharedPreferences, так как при чтении ключ декодируется
							loadRouteMapSettingsFromSharedPreferences();
							
							try {
								_onURLSignListener.onResultURL(getSignedUrl());
								
							} catch (Exception e) {
								// A signing failure still ends with the unsigned URL, so the
								// caller can go on.
								CmnUtil.showAlertMessage(_context, e.toString());
								LogHelper.ExceptionWrite(e);

								_onURLSignListener.onResultURL(_urlString);
							}							
						} else {
							_onURLSignListener.onResultURL(_urlString);
						}
					}
				}

				@Override
				public void commandError(Object commandKey, Exception e) {
					// The alert text is a localized prefix followed by the error.
					CmnUtil.showAlertMessage(_context, MnGlobals.str("dbr_routeError_errorAPIKeyRequest") + e.toString());
					LogHelper.ExceptionWrite(e);
					
					if (_onURLSignListener != null) {
						_onURLSignListener.onResultURL(_urlString);
					}
				}
			}, true);
			
		} catch (Exception e) {
			// Errors while building or sending the command also fall back to the unsigned URL.
			CmnUtil.showAlertMessage(_context, e.toString());
			LogHelper.ExceptionWrite(e);

			if (_onURLSignListener != null) {
				_onURLSignListener.onResultURL(_urlString);
			}
			return;
		}	
	}
	
	/**
	* Signs the path and query of a request URL with the HMAC-SHA1 key.
	* @param path    The URL path.
	* @param query   The URL query.
	* @return   The path and query with the signature appended
	*/
		
	private String signRequest(String path, String query)
	throws NoSuchAlgorithmException, InvalidKeyException,
	UnsupportedEncodingException, URISyntaxException {

		// The signature covers exactly this string, including the appended client parameter;
		// getBytes uses the platform default charset.
		String resource = path + '?' + query;

		SecretKeySpec sha1Key = new SecretKeySpec(key, "HmacSHA1");
		
		Mac mac = Mac.getInstance("HmacSHA1");

		mac.init(sha1Key);
	
		byte[] sigBytes = mac.doFinal(resource.getBytes());
		String signature = Base64.encodeBytes(sigBytes);
	
		// Switches the result to the URL-safe Base64 alphabet and keeps the '=' padding.
		signature = signature.replace('+', '-');
		signature = signature.replace('/', '_');
	
		return resource + "&signature=" + signature;
}

	/**
	 * Null without a context or when the lookup throws; the save and load methods then do nothing
	 * and the fields keep their values.
	 */
	private SharedPreferences getSharedPreferences() {
		SharedPreferences sharedPreferences = null;
		
		if (_context != null) {
			try {
				sharedPreferences = _context.getSharedPreferences(STR_API_KEY_PREFERENCES, Context.MODE_PRIVATE);
				
			} catch (Exception e) {
				LogHelper.ExceptionWrite(e);
			}
		}
		
		return sharedPreferences;
	}
	
	/**
	 * Two separate edits, each committed synchronously.
	 */
	private void saveRouteMapSettingsInSharedPreferences(String clientIdInput, String keyStringInput) {
		SharedPreferences sharedPreferences = getSharedPreferences();

		if (sharedPreferences != null) {
			sharedPreferences.edit().putString("ClientId", clientIdInput).commit();
			sharedPreferences.edit().putString("Signature", keyStringInput).commit();
		}
	}
	
	/**
	 * Missing entries give empty strings, and an empty clientId makes getUrlWithSignature ask the
	 * server.
	 */
	private void loadRouteMapSettingsFromSharedPreferences() {
		SharedPreferences sharedPreferences = getSharedPreferences();

		if (sharedPreferences != null) {
			clientId = sharedPreferences.getString("ClientId", CmnUtil.EmptyString);
			keyString = sharedPreferences.getString("Signature", CmnUtil.EmptyString);
			
			keyString = encodeKeyFromPreferences(keyString);
		}
	}
	
	/**
	 * Shifts each digit back by length mod 10 and each ASCII letter back by length mod 26,
	 * wrapping within its range; other characters pass unchanged. The length counts every
	 * character, including skipped ones. Example for length 12: '3' becomes '1', '0' goes 46 then
	 * 56 and becomes '8', 'B' goes 54 then 80 and becomes 'P', and 'z' becomes 'n'.
	 */
	private String encodeKeyFromPreferences(String keyString) {
		if (!CmnUtil.IsNullOrEmpty(keyString)) {
			char[] keyArray = keyString.toCharArray();
			
			int lengthKey = keyArray.length;
			
			for (int i=0; i< keyArray.length; i++) {
				char cSymbol = keyArray[i];
				
				// Спец символы не меняем
				int iSymbol = (int)cSymbol;
				if ((iSymbol == 45) // "-"
					|| (iSymbol == 95) // "_"
					|| (iSymbol == 61)) { // "="
					continue;
				}
				
				if ((iSymbol >= 48) && (iSymbol <= 57)) {
					// Числа
					iSymbol = iSymbol - (lengthKey % 10);
					if (iSymbol < 48) {
						iSymbol = 10 + iSymbol;
					}
					keyArray[i] = Character.toChars(iSymbol)[0];
				} else if ((iSymbol >= 65) && (iSymbol <= 90)) { 
					// A..Z
					iSymbol = iSymbol - (lengthKey % 26);
					if (iSymbol < 65) {
						iSymbol = 26 + iSymbol;
					}
					keyArray[i] = Character.toChars(iSymbol)[0];
				} else if ((iSymbol >= 97) && (iSymbol <= 122)) {
					// a..z
					iSymbol = iSymbol - (lengthKey % 26);
					if (iSymbol < 97) {
						iSymbol = 26 + iSymbol;
					}
					keyArray[i] = Character.toChars(iSymbol)[0];
				}			
			}
			
			keyString = String.valueOf(keyArray);
		}
		
		return keyString;
	}
	
}
