package SyncClient.DataFormatTypes;

import Common.CmnUtil;

import SyncClient.Common.DisplayedState;
import SyncClient.Exceptions.UserAbortException;
import SyncClient.MnGlobals;
import SyncClient.Parameters;
import SyncClient.SyncCommand.SyncCommand;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract parent class for other classes that hold data provided by the Remote
 * Application via the Synchronizer
 */
public abstract class Data {
    protected final MnGlobals Globals = MnGlobals.getInstance();
    protected final Parameters GlobalData = Globals.Pars;
    protected DisplayedState Display = DisplayedState.getCurrent();
    public final SyncCommand syncCommand;

    public Data(SyncCommand sc) {
        syncCommand = sc;
    }

    public ArrayList GetDataRows() {
        return null;
    }

    /**
     * Gets the parameters enclosed in substitution patterns from a string
     *
     * @param cmd
     * @return ArrayList&lt;String&gt; List of parameters found, including their patterns
     **/
    public static ArrayList<String> GetParams(String cmd) {
        ArrayList<String> resParam = new ArrayList<String>();
        int startIndex = 0;
        int currentIndex = 0;
        while (currentIndex >= 0) {
            currentIndex = cmd.indexOf(SyncClient.MnGlobals.getInstance().Pars.SubstPattern, startIndex);
            if ((currentIndex >= 0) && (cmd.length() > currentIndex + 4)) {
                // add trailing patternlength when searching for the trailing pattern
                // (to avoid endless, repeated instances of the same parameter)
                int lastIndex = cmd.indexOf(MnGlobals.getInstance().Pars.SubstPattern,
                        currentIndex + 3);
                if (lastIndex > 0)
                    resParam.add(cmd.substring(currentIndex, lastIndex + 3));
                else
                    break;
                if (cmd.length() > startIndex + 4)
                    startIndex = lastIndex + 3;
            } else
                break;
        }
        return resParam;
    }


    /**
     * Method to read data values
     *
     * @param dataVal Any kind of value that will be read
     * @return String Value formatted as a string
     */
    public static String GetDataString(Object dataVal) {
        String s;
        if (dataVal == null) {
            s = "NULL";
        } else if (dataVal instanceof String) {
            s = "'" + dataVal.toString().replace("'", "''") + "'";
        } else if (dataVal instanceof Date) {
            Date dt = (Date) dataVal;
            String sqlDate = CmnUtil.DateToSQLString(dt);
            s = "'" + sqlDate + "'";
        } else if (dataVal instanceof Boolean) {
            s = ((Boolean) dataVal) ? "1" : "0";
        } else if (dataVal instanceof BigDecimal ||
                dataVal instanceof Float ||
                dataVal instanceof Double ||
                dataVal instanceof Integer ||
                dataVal instanceof Short ||
                dataVal instanceof Long ||
                dataVal instanceof Byte) {
            s = String.format("%1$s", dataVal);
        } else {
            s = dataVal.toString();
        }
        return s;
    }

    public abstract void ParseData(XmlPullParser dataNode) throws XmlPullParserException, IOException, UserAbortException;
}
