package SyncClient.DataFormatTypes;

import SyncClient.Common.SyncUtil;
import SyncClient.SyncCommand.SyncCommand;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A file relevant to the command
 */
public class DataFile extends Data {
    public String FileName = null;
    public String ApplicationPath = null;
    public String AbsolutePath = null;
    public String RelativePath = null;
    private String dataText = null;

    public DataFile(SyncCommand sc) {
        super(sc);
    }

    public final String getDataText() { return dataText; }

    public final boolean getIsTempFile() {
        return FileName == null;
    }

    /**
     * Reads the attributes out of the XML into the various fields. And xml text
     *
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void ParseData(XmlPullParser parser) throws IOException, XmlPullParserException {
        String startName = parser.getName();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase(startName))
                break;

            if (eventType == XmlPullParser.START_TAG && name.equals("o")) {
                if (!SyncUtil.IsNullOrEmpty(parser.getAttributeValue(null, "fileName")))
                    FileName = parser.getAttributeValue(null, "fileName");
                if (!SyncUtil.IsNullOrEmpty(parser.getAttributeValue(null, "applicationPath")))
                    ApplicationPath = parser.getAttributeValue(null, "applicationPath");
                if (!SyncUtil.IsNullOrEmpty(parser.getAttributeValue(null, "absolutePath")))
                    AbsolutePath = parser.getAttributeValue(null, "absolutePath");
                if (!SyncUtil.IsNullOrEmpty(parser.getAttributeValue(null, "relativePath")))
                    RelativePath = parser.getAttributeValue(null, "relativePath");

                dataText = parser.nextText();
            }
            eventType = parser.next();
        }
    }

    /**
     * Gets the path of file excluding filename: the first one set of the absolute path,
     * the relative path, the application path (below the global application path) and the temp path
     *
     * @return the path of the file which can be read
     */
    public String GetFilePath() {

        return AbsolutePath != null ? AbsolutePath :
                RelativePath != null ? RelativePath :
                ApplicationPath != null ? GlobalData.ApplicationPath + ApplicationPath :
                GlobalData.TempPath != null ? GlobalData.TempPath :
                null;
    }

    /**
     * Returns a full path and filename. If the file name cannot be found then it
     * is assumed that this is a temp. file with file name retrieved from globals.
     *
     * @return string representing the filename and path for this file
     */
    public String GetFileName() {
        String path = GetFilePath();
        if (FileName != null)
            return path.endsWith("/") ? path + FileName : path + "/" + FileName;
        return GlobalData.DataTempFile;
    }
}
