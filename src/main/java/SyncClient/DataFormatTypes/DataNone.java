package SyncClient.DataFormatTypes;

import SyncClient.SyncCommand.SyncCommand;

import org.xmlpull.v1.XmlPullParser;

/**
 * Represents no data. Used for command types that don't need data from the
 * server and when data is ignored for user level commands
 */
public class DataNone extends Data {
    public DataNone(SyncCommand sc) {
        super(sc);
    }

    /**
     * Does nothing, since there is no data.
     */
    @Override
    public void ParseData(XmlPullParser dataNode) {
    }

}
