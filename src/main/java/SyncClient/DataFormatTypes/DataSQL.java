package SyncClient.DataFormatTypes;

import SyncClient.Exceptions.UserAbortException;
import SyncClient.SyncCommand.SyncCommand;
import SyncClient.SyncCommand.SyncInstruction;
import SyncClient.SyncCommand.SyncSqlInstruction;
import SyncClient.SyncSession;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents data in a SQL query format. This elements are contained within
 * &lt;q&gt; tags
 */
public class DataSQL extends Data {
    public DataSQL(SyncCommand sc) {
        super(sc);
    }


    /**
     * @param serverResponse - The server response as XML
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void ParseData(XmlPullParser serverResponse) throws XmlPullParserException, IOException, UserAbortException {

        if (serverResponse != null) {
            ArrayList<SyncInstruction> sqlInstructionSet = new ArrayList<SyncInstruction>();
            String startName = serverResponse.getName();
            int eventType = serverResponse.getEventType();
            // walk the xml until the end of the start element
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = serverResponse.getName();
                if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase(startName))
                    break;

                if (eventType == XmlPullParser.START_TAG && name.equals("q")) {
                    SyncInstruction si = new SyncSqlInstruction(false, serverResponse.nextText(), SyncCommand.SyncInstructionTypeEnum.Write, null);
                    sqlInstructionSet.add(si);
                }
                eventType = serverResponse.next();
                SyncSession.DoEvents();
            } // end while|

            // add new items to end of instructions list
            syncCommand.Instructions.addAll(sqlInstructionSet);
        }
    }

}
