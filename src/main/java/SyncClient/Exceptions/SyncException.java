package SyncClient.Exceptions;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * Represents a Exception in sync sessions
 * 
 */
@SuppressWarnings("serial")
public class SyncException extends Exception {

	/** Initializes a new instance of the SyncException class with a specified error message. */
	public SyncException(String message) {
		super(message);
	}

	/**
	 * Keeps the inner exception as the cause, so writeToXml reports its type and message instead
	 * of this wrapper's.
	 */
	public SyncException(Exception innerException) {
		super(innerException.getMessage());		
		initCause(innerException);
	}

	public static SyncException CreateSyncException(Exception ex) {
		return new SyncException(ex);
	}
	
	/**
	 * write exception information to the xml serializer
	 * 
	 * @param writer - XmlSerializer
	 * @throws IOException 
	 */
	public void writeToXml(XmlSerializer writer) throws IOException {
		writer.startTag("", "exceptionInfo");

		// A wrapped exception is reported in place of this one, so the type attribute names the
		// original class.
		Throwable e = (this.getCause() == null) ? this : this.getCause();

		writer.attribute("", "number", "0");
		writer.attribute("", "date", new Date().toString());
		writer.attribute("", "code", "0");
		writer.attribute("", "type", e.getClass().getName());
		// The description attribute is left out entirely when there is no message.
		if (e.getMessage() != null)
			writer.attribute("", "description", e.getMessage());
		writer.attribute("", "isAppException", "false");
		writer.endTag("", "exceptionInfo");
	}
}
