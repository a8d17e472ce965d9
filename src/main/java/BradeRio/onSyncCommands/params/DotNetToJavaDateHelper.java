package BradeRio.onSyncCommands.params;

import java.util.Calendar;
import java.util.Date;

final class DotNetToJavaDateHelper {

    /**
     * .Net DatePart
     *
     * @param intervalType Java Calendar field (Calendar.XXX)
     * @param dt Date
     * @return value of the given field
     */
    public static int DatePart(int intervalType, Date dt) {
        // Uses a calendar in the default time zone and locale, so the field value depends on
        // machine settings.
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
     return   c.get(intervalType);
    }
}
