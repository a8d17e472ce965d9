/*
 * Carries a Date, sent as text in the pattern yyyy:MM:dd HH:mm:ss and read back by fixed character
 * positions.
 */
package BradeRio.onSyncCommands.params;

import BradeRio.Infrastructure.OnSyncException;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OnSyncDateTimeParam extends OnSyncBaseParam<Date> {

    // constructor
    public OnSyncDateTimeParam(String name, Date value) {
        super(name, value, ParamType.DateTime);
    }

    public OnSyncDateTimeParam(String name, byte[] value)
            throws UnsupportedEncodingException, OnSyncException {
        super(name, value, ParamType.DateTime);
    }

    @Override
    public byte[] Serialize() {

        String fmt;
        // SimpleDateFormat is not safe for concurrent use, and this instance is static and shared,
        // so formatting locks on it.
        synchronized (format) {
            fmt = format.format(getValue());
        }

        return fmt.getBytes();
    }

    @Override
    public Date Deserialize(byte[] value) throws UnsupportedEncodingException {
        String str = new String(value, 0, value.length, "UTF-8");

        return DateTimeParseFast(str);
    }
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    // Parses fixed positions: yyyy?MM?dd?HH?mm?ss
    private static Date DateTimeParseFast(String rawValue) {
        // Only the digit ranges are read, so the separators at positions 4, 7, 10, 13 and 16 may
        // be any character. Input shorter than 19 characters throws from substring.
        int year = Integer.parseInt(rawValue.substring(0, 4));
        int month = Integer.parseInt(rawValue.substring(5, 7));
        int day = Integer.parseInt(rawValue.substring(8, 10));
        int hour = Integer.parseInt(rawValue.substring(11, 13));
        int min = Integer.parseInt(rawValue.substring(14, 16));
        int sec = Integer.parseInt(rawValue.substring(17, 19));
        // The deprecated Date constructor takes years since 1900 and a zero-based month, so month
        // text 05 becomes 4. The result is in the default time zone.
        return new Date(year - 1900, month - 1, day, hour, min, sec);
    }
}
