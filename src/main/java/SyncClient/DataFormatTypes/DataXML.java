/*
 * Turns a server XML block into typed rows. ParseData walks the parser from the current start
 * element to its matching end tag. It first collects column names and upper-cased types from f
 * elements inside s, then builds one value array per r element from f elements inside o. Each cell
 * is converted by GetParamValue according to the column type at the same position, and GetDataRows
 * wraps the field list and row list in an XmlDataSet. The schema has to come before the rows,
 * since each row array is sized from the fields known when its r tag opens.
 */
package SyncClient.DataFormatTypes;

import SyncClient.Exceptions.UserAbortException;
import SyncClient.SyncCommand.SyncCommand;
import SyncClient.SyncSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataXML extends Data {
    /**
     * contains an ordered set of the field names and column types
     */
    ArrayList<KeyValueMap> m_fieldTypes = new ArrayList<KeyValueMap>();
    /**
     * Each row array has one slot per schema field, in column order; slots that no f element fills
     * stay null.
     */
    ArrayList<XmlDataValue[]> dataRows = new ArrayList<XmlDataValue[]>();

    public DataXML(SyncCommand sc) {
        super(sc);
    }

    @Override
    public XmlDataSet GetDataRows() {
        // The set refers to the same lists this parser fills, so rows parsed later also show up in
        // it; rows are read through getDataRows, not through the set's own list contents.
        return new XmlDataSet(m_fieldTypes, dataRows);
    }


    /**
     * @param node
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void ParseData(XmlPullParser node) throws XmlPullParserException, IOException, UserAbortException {
        String startName = node.getName();
        int eventType = node.getEventType();
        // walk the xml until the end of the start element
        boolean inSchemeContext = false;
        boolean inDataContext = false;
        // Replaced at each r start tag; a row is added to dataRows only at its r end tag.
        XmlDataValue[] row = new XmlDataValue[0];
        int fieldIndex = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = node.getName();
            // Events without a name, such as text, are skipped so that the name comparisons below
            // never see null.
            if (name == null) {
                eventType = node.next();
                continue;
            }

            // The match ignores case and stops at the end of the element the parser started on,
            // leaving the caller positioned on that end tag.
            if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase(startName)) {
                break;
            }

            // detect whether we're in scheme context
            if (name.equals("s")) {
                // The s end tag also passes here and clears the flag, so later f elements are not
                // taken as schema fields.
                if (eventType == XmlPullParser.START_TAG)
                    inSchemeContext = true;
                else
                    inSchemeContext = false;
            }

            // detect whether we're in data context
            if (name.equals("o")) {
                if (eventType == XmlPullParser.START_TAG)
                    inDataContext = true;
                else
                    inDataContext = false;
            }

            if (name.equals("r")) {
                // new row. start.
                if (eventType == XmlPullParser.START_TAG)
                {
                    // Sized from the schema fields seen so far: for example, three f fields in s
                    // give a three-slot row, and fieldIndex restarts so cells fill from column 0.
                    row = new XmlDataValue[m_fieldTypes.size()];
                    fieldIndex = 0;
                }
                if (eventType == XmlPullParser.END_TAG) {
                    // add row to the list.
                    dataRows.add(row);
                }
            }

            // scheme fields give the name and type of each column, in column order
            if (eventType == XmlPullParser.START_TAG && name.equals("f") &&
                inSchemeContext &&
                node.getAttributeValue(null, "name") != null)
            {
                // store for later
                String fieldName = node.getAttributeValue(null, "name");
                // Upper-casing lets GetParamValue compare against INTEGER, DECIMAL and DATE
                // whatever case the server sends.
                String fieldType = node.getAttributeValue(null, "type").toUpperCase();
                m_fieldTypes.add(new KeyValueMap(fieldName, fieldType));
            }

            // only handling <f></f> case, not <f />
            if (eventType == XmlPullParser.START_TAG && name.equals("f") && inDataContext) {
                // Cells are matched to columns by position, not by name: the third f in a row
                // takes the type of the third schema field.
                KeyValueMap map = m_fieldTypes.get(fieldIndex);
                row[fieldIndex] = GetParamValue(node, map.Value);
                fieldIndex++;
            }

            eventType = node.next();
            SyncSession.DoEvents();
        } // end while|
    }

    /**
     * Returns null when the f element has IsNull="1". Otherwise it advances to the first text or
     * end tag, so both a bare value and one wrapped in v are read. Empty content gives null for
     * numeric and date columns and an empty string for other columns. Any type other than INTEGER,
     * DECIMAL or DATE is kept as a string.
     */
    private XmlDataValue GetParamValue(XmlPullParser node, String valueType) throws IOException, XmlPullParserException {
        XmlDataValue value = null;
        if (node.getAttributeValue(null, "IsNull") == null ||
            !node.getAttributeValue(null, "IsNull").equals("1"))
        {
            // either &lt;v&gt;value&lt;/v&gt; or just "value"
            // handle both by skipping ahead to the first text
            int eventType = node.next();
            // Skips start tags such as v until text or an end tag appears.
            while (eventType != XmlPullParser.TEXT && eventType != XmlPullParser.END_TAG) {
                eventType = node.next();
            }
            if (eventType == XmlPullParser.END_TAG) {
                // empty value: no text before the end tag
                if (valueType.equals("INTEGER") || valueType.equals("DECIMAL") || valueType.equals("DATE"))
                    return null;
                return new XmlDataValue("");
            }
            String rawValue = node.getText();

            // must get INTEGER,DECIMAL and DATE (DATE=yyyy-MM-dd HH:mm:ss)
            if (valueType.equals("INTEGER"))
                value = new XmlDataValue(Integer.parseInt(rawValue));
            else if (valueType.equals("DECIMAL")) {
                // Double parsing requires a . decimal delimiter
                // swap , for .
                String decimalValue = rawValue.replace(',', '.');
                // For example, "12,5" becomes "12.5" and parses to 12.5.
                value = new XmlDataValue(new Double(decimalValue));
            } else if (valueType.equals("DATE"))
                value = new XmlDataValue(DateTimeParseFast(rawValue));
            else value = new XmlDataValue(rawValue);
        }
        return value;
    }

    /**
     * Reads fixed positions of a yyyy-MM-dd HH:mm:ss string: year 0-3, month 5-6, day 8-9, hour
     * 11-12, minutes 14-15 and seconds 17-18. Separator characters are not checked, and a string
     * shorter than 19 characters throws StringIndexOutOfBoundsException.
     */
    static private Date DateTimeParseFast(String rawValue) {
        int year = Integer.parseInt(rawValue.substring(0, 4));
        int month = Integer.parseInt(rawValue.substring(5, 7));
        int day = Integer.parseInt(rawValue.substring(8, 10));
        int hour = Integer.parseInt(rawValue.substring(11, 13));
        int min = Integer.parseInt(rawValue.substring(14, 16));
        int sec = Integer.parseInt(rawValue.substring(17, 19));

        // This Date constructor takes years since 1900 and a zero-based month, hence the offsets;
        // the fields are read in the default time zone.
        return new Date(year - 1900, month - 1, day, hour, min, sec);
    }

    public class KeyValueMap {
        public String Key;
        public String Value;

        public KeyValueMap(String key, String value) {
            Key = key;
            Value = value;
        }
    }

    /**
     * Holds the schema list and the row list as given, without copying them.
     */
    public class XmlDataSet extends ArrayList<XmlDataValue[]> {
        private final ArrayList<KeyValueMap> fieldNames;
        private final ArrayList<XmlDataValue[]> dataRows;

        public XmlDataSet(ArrayList<KeyValueMap> m_fieldTypes, ArrayList<XmlDataValue[]> dataRows) {
            this.fieldNames = m_fieldTypes;
            this.dataRows = dataRows;
        }

        public ArrayList<KeyValueMap> getFieldNames() {
            return fieldNames;
        }

        public ArrayList<XmlDataValue[]> getDataRows() {
            return dataRows;
        }

    }


    /**
     * DataType tells which getter holds the value; the other getters return their field defaults,
     * 0 or null.
     */
    public class XmlDataValue {
        public static final int TYPE_INT = 0;
        public static final int TYPE_DECIMAL = 1;
        public static final int TYPE_STRING = 2;
        public static final int TYPE_DATE = 3;
        public final int DataType;
        private int intValue;
        private Double doubleValue;
        private String stringValue;
        private Date dateValue;

        public XmlDataValue(int value) {
            super();
            DataType = TYPE_INT;
            intValue = value;
        }

        public XmlDataValue(Double value) {
            super();
            DataType = TYPE_DECIMAL;
            doubleValue = value;
        }

        public XmlDataValue(String value) {
            super();
            DataType = TYPE_STRING;
            stringValue = value;
        }

        public XmlDataValue(Date value) {
            super();
            DataType = TYPE_DATE;
            dateValue = value;
        }

        public int getInt() {
            return intValue;
        }

        public Double getDecimal() {
            return doubleValue;
        }

        public String getString() {
            return stringValue;
        }

        public Date getDate() {
            return dateValue;
        }


    }

}
