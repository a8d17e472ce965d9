/*
 * Packs selected named values into an ENCR command, serialises it with the transfer command
 * builder, AES-encrypts the bytes and Base64-encodes the result. The reverse path Base64-decodes,
 * decrypts and parses the bytes back into command parameters. validate, decode and getString all
 * go through rawDecode, while both encode overloads go through encodeCommand. The AES key is
 * generated once, stored Base64-encoded in the default shared preferences and cached in a static
 * field, so every encode and decode in the process uses that same key.
 */
package com.velbetra.agent.forms.GeoService;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.TransferCommandBuilder;
import BradeRio.onSyncCommands.TransferCommandParser;
import BradeRio.onSyncCommands.params.IOnSyncParam;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.DataFormatTypes.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class FieldEncoder {
	
	private static final String algorithm = "AES";
	/**
	 * Cached key filled by getKey; it is null until the first encrypt or decrypt and is reused
	 * after that.
	 */
	private static SecretKey secretKey;
	/**
	 * Preference entry that holds the Base64 text of the key.
	 */
	private final static String STR_GEOKEY_SHARED_PREFS_NAME = "GEO_KEY_PREF";
	
	/**
	 * Adds one parameter per requested field, in array order, with the value context.get returns
	 * for that field.
	 */
	public static String encode(MADataContext context, String[]fieldsToEncode) throws Exception
	{
		OnSyncCommand cmd = new OnSyncCommand("ENCR");
		for(String field : fieldsToEncode)
		{
			IOnSyncParam param = ParamConverter.getByValue(field, context.get(field));
			cmd.addParameter(param);
		}
		
		return encodeCommand(cmd);
	}
	
	/**
	 * Same as the MADataContext overload, but reads the values from a plain map.
	 */
	public static String encode(Map<String,Object> context, String[]fieldsToEncode) throws Exception
	{
		OnSyncCommand cmd = new OnSyncCommand("ENCR");
		for(String field : fieldsToEncode)
		{
			IOnSyncParam param = ParamConverter.getByValue(field, context.get(field));
			cmd.addParameter(param);
		}
		
		return encodeCommand(cmd);
	}

	/**
	 * Turns the command into raw bytes, encrypts them and returns Base64 text with default flags,
	 * which can include line breaks; rawDecode reverses these steps.
	 */
	private static String encodeCommand(OnSyncCommand cmd)
			throws IOException, OnSyncException, NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException,
			CertificateException, KeyStoreException, MAException {
		TransferCommandBuilder cmdBuilder = new TransferCommandBuilder();
		CommandEx cmdEx = cmdBuilder.build(cmd);
		
		byte[] data = cmdEx.GetRawCommand();
		
		return android.util.Base64.encodeToString(encrypt(data), android.util.Base64.DEFAULT);
	}
	
	/**
	 * Returns true only if every parameter decoded from encData matches the same-named entry in
	 * values: both null, or the same class and equal, with doubles allowed to differ by less than
	 * 0.000001. Keys in values that are absent from the encoded command are ignored. Null encData
	 * returns false. Decryption and parse errors are thrown to the caller.
	 */
	public static boolean validate(String encData, Map<String, Object> values)
			throws IllegalBlockSizeException, InvalidKeyException,
			BadPaddingException, NoSuchAlgorithmException,
			NoSuchPaddingException, IOException, OnSyncException,
			CertificateException, MAException, KeyStoreException {
		
		if (encData != null)
		{
			OnSyncCommand cmd = rawDecode(encData);
			Object valToCheck;
			Object value; 
			for(IOnSyncParam param : cmd.getParamsList())
			{
				String name = param.getName();
				 value = param.getObjectValue();
				 valToCheck = values.get(name);
				
				 // A null on one side only counts as a mismatch.
				 if(valToCheck==null && value != null || valToCheck != null && value == null)
					 return false;
				 if(valToCheck !=null)
				 {
					// Classes must match exactly, so an Integer 5 checked against a Long 5 fails.
					if(!valToCheck.getClass().equals(value.getClass()))
						return false;
					 
					// Doubles use a tolerance. For example, 52.1000001 and 52.1000009 differ by
					// 0.0000008 and pass, while 52.1 and 52.100002 do not.
					if(valToCheck.getClass() == Double.class)
					{
						if(!FieldEncoder.equals(((Double)valToCheck).doubleValue(), ((Double)value).doubleValue(), 0.000001))
							return false;
					}
					else
					{
						if(!value.equals(valToCheck))
							return false;
					}
				 }
			}
			return true;		
		}
		return false;
	}
	
	/**
	 * Exact equality is tested first so that equal infinities still match; their difference is
	 * NaN, and the tolerance test alone would reject them.
	 */
	public static boolean equals(double a, double b, double epsilon) {
	    return a == b ? true : Math.abs(a - b) < epsilon;
	}

	/**
	 * Null input yields an empty Hashtable rather than null, so callers can iterate the result
	 * directly.
	 */
	public static Map<String,IOnSyncParam> decode(String encData) throws NoSuchPaddingException, IOException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, OnSyncException, InvalidKeyException, CertificateException, MAException, KeyStoreException
	{
		Map<String,IOnSyncParam> paramsDictionary;
		if (encData != null)
		{
			OnSyncCommand cmd = rawDecode(encData);
			paramsDictionary = cmd.getParamsDictionary();	
		}
		else
		{
			paramsDictionary = new Hashtable<String, IOnSyncParam>();
		}
		return paramsDictionary;
	}
	
	/**
	 * Appends each parameter as name=value followed by a space, in the map's iteration order. Null
	 * input gives null, and a command with no parameters gives an empty string.
	 */
	public static String getString(String encData) throws NoSuchPaddingException, InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, OnSyncException, CertificateException, MAException, KeyStoreException
	{
		String decVal = "";
		if (null == encData)
			decVal = null;
		else
		{
			for(IOnSyncParam p : decode(encData).values())
			{
				decVal += p.getName() + "=" + Data.GetDataString(p.getObjectValue()) + " ";
			}
		}
		return  decVal;
	}

	private static OnSyncCommand rawDecode(String data)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, OnSyncException, IOException,
			CertificateException, MAException, KeyStoreException {
		// Flags value 0 equals Base64.DEFAULT, the same flag encodeCommand uses.
		byte[] encData = Base64.decode(data, 0);
		
		byte[] decData = decrypt(encData);
		
		CommandEx cx = new CommandEx(decData);
		TransferCommandParser cmdParser = new TransferCommandParser();
		return cmdParser.Parse(cx);
	}
	
	public static byte[] encrypt(byte[] Data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, CertificateException, MAException, KeyStoreException, IOException {
		Key key = getKey();
		// "AES" leaves mode and padding to the provider default, so encrypt and decrypt must keep
		// the same algorithm string to read each other's output.
		Cipher c = Cipher.getInstance(algorithm);
	    c.init(Cipher.ENCRYPT_MODE, key);
	    
	    return c.doFinal(Data);
	}
	
	public static byte[] decrypt(byte[] encryptedData) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, CertificateException, MAException, KeyStoreException, IOException {
		Key key = getKey();
		Cipher c = Cipher.getInstance(algorithm);
	    c.init(Cipher.DECRYPT_MODE, key);
	    return c.doFinal(encryptedData);
	}

	/**
	 * Returns the cached key if set. Otherwise it creates and stores a key when none exists, then
	 * reads the stored string back, so the preference value is the only source of the key.
	 */
	public static SecretKey getKey() throws NoSuchAlgorithmException, IOException, CertificateException, KeyStoreException, MAException
	{
		
		if (secretKey != null)
		{
			return secretKey;
		}

		Context ctx = VelbetraApplication.Current().getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager .getDefaultSharedPreferences(ctx);

		// A key is generated only when the entry is absent, which keeps values encrypted in
		// earlier runs decryptable; a new key would make existing LocEnc values fail to decrypt.
		if (!sharedPreferences.contains(STR_GEOKEY_SHARED_PREFS_NAME))
		{
			SecretKey key = generateKey();
			
			String keyEncoded = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
			
			//zapis do prefs
			sharedPreferences.edit().putString(STR_GEOKEY_SHARED_PREFS_NAME, keyEncoded).commit();
		}

		// Reading back the stored string lets both branches build the key through the same decode
		// path.
		String encKey = sharedPreferences.getString(STR_GEOKEY_SHARED_PREFS_NAME, null);
		byte[]keyData = Base64.decode(encKey, Base64.DEFAULT);
		secretKey = new SecretKeySpec(keyData, algorithm);
		
		return secretKey;
	}
	
	public static SecretKey generateKey() throws NoSuchAlgorithmException {
	    // Builds a 256-bit AES key seeded from a fresh SecureRandom.
	    final int outputKeyLength = 256;
	    SecureRandom secureRandom = new SecureRandom();
	    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
	    keyGenerator.init(outputKeyLength, secureRandom);
	    return keyGenerator.generateKey();
	}
}
