/*
 * Exception that carries the failed request's URI and either a native error number or a custom
 * message. getMessage returns the message field, which defaults to the localized
 * sync_http_exception string, and toString adds a line with the URI.
 */
package SyncClient.Exceptions;

import SyncClient.MnGlobals;

import java.net.URI;

/**
 * Represents a Exception in sync sessions
 * 
 */
@SuppressWarnings("serial")
public class HttpSyncException extends Exception {
	public String message = MnGlobals.str("sync_http_exception");
	public int NativeError;
	public URI Address;

	public HttpSyncException(int nativeError, URI uri){
		NativeError = nativeError;
		Address = uri;
	}
	
	public HttpSyncException(String ErrorMessage, URI uri) {
		message = ErrorMessage;
		Address = uri;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("URI: " + Address.toString() + "\r\n");
		
		return sb.toString();
	}
}
