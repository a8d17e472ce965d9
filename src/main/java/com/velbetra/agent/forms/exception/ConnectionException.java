package com.velbetra.agent.forms.exception;

/**
 * Raised when an online command cannot reach the server. The message is the user-facing text.
 */
@SuppressWarnings("serial")
public class ConnectionException extends Exception
{
	public ConnectionException(String message)
	{
		super(message);
	}
}
