/*
 * Converts dates to and from the "yyyy-MM-dd'T'HH:mm:ss" text form and returns the device id
 * stored in the global parameters.
 */
package SyncClient.Common;

import SyncClient.MnGlobals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncUtil {

    /**
     * One formatter serves both directions and keeps only whole seconds, so milliseconds are lost
     * when formatting.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public static String GetDeviceSerialNumber() {
        return MnGlobals.getInstance().Pars.UniqueDeviceId;
    }

    public static String Date2String(Date date){
        return date != null ? sdf.format(date) : "";
    }

    /**
     * Null gives null; text that doesn't match the pattern throws ParseException.
     */
    public static Date String2Date(String string) throws ParseException {
        return string != null ? sdf.parse(string) : null;
    }

    public static Date Long2Date(long milsTime) throws ParseException {
        return new Date(milsTime);
    }

    /**
     * Only null and "" count as empty; whitespace-only text does not.
     */
    public static boolean IsNullOrEmpty(String variable) {
        return  variable == null || variable.equals("");
    }
}
