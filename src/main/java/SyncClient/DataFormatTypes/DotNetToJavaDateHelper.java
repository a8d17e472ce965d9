/*
 * Returns one Calendar field of a Date, selected by a Calendar constant, using the default time
 * zone and locale.
 */
package SyncClient.DataFormatTypes;

import java.util.Calendar;
import java.util.Date;

final class DotNetToJavaDateHelper
{
	public static int DatePart(int calendarDatePart, Date date)
	{
        Calendar c = Calendar.getInstance();   // this uses default locale
        c.setTime(date);
		return c.get(calendarDatePart);
    }
}
