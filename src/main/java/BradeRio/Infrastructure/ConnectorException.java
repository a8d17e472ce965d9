package BradeRio.Infrastructure;

/**
 * Represents an error while working with COnSync server
 */
public class ConnectorException extends Exception
{
	
	public ConnectorException(String message)
	{
		super(message);
	}
	
	/**
	 * Keeps the underlying exception as the cause.
	 */
	public ConnectorException(String message, Exception innerException)
	{
		super(message, innerException);
	}
}
