/*
 * Checked exception carrying only a message, thrown for malformed command data.
 */
package BradeRio.Infrastructure;

@SuppressWarnings("serial")
public class OnSyncException extends Exception
{

	public OnSyncException(String string)
	{
        super(string);
	}

}
