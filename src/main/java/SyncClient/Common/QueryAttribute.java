/*
 * Pulls [[name=value]] annotations out of query text and turns the recognized ones into objects
 * whose process method acts on the query's result table. Only PostProcessTable is recognized;
 * other names are dropped, and the base process does nothing.
 */
package SyncClient.Common;

import com.velbetra.agent.DataItem.DataTable;

import java.util.ArrayList;

public class QueryAttribute{
    public static ArrayList<QueryAttribute> parseAttributes(String queryText) {
        ArrayList<String> rawAttrs = GetParams(queryText);
        ArrayList<QueryAttribute> attr = new ArrayList<>();

        for (String s : rawAttrs) {
            // An entry without '=' has no second part and throws; text after a second '=' is
            // dropped.
            String[] parts = s.split("=");
            String name = parts[0].trim();
            String value = parts[1].trim();
            if(name.equalsIgnoreCase("PostProcessTable"))
                attr.add(new QueryAttributePostProcessTable(value));
        }

        return attr;
    }

    // Collects the contents of every [[...]] block in the command text
    public static ArrayList<String> GetParams(String cmd) {
        int startIndex = 0;
        ArrayList<String> resParam = new ArrayList<String>();
        int currentIndex = 0;

        while (currentIndex >= 0) {
            currentIndex = cmd.indexOf("[[", startIndex);
            // For "a [[x=1]] b [[y=2]]" the scan yields "x=1" and "y=2"; a "[[" with no closing
            // "]]" ends the scan, and anything after that point is ignored.
            if (currentIndex >= 0 && cmd.length() > currentIndex + 3) {
                int lastIndex = cmd.indexOf("]]", currentIndex + 2);
                if (lastIndex > 0) {

                    resParam.add(cmd.substring(currentIndex, lastIndex + 2).replace("[[", "").replace("]]", ""));
                } else {
                    break;
                }
                if (cmd.length() > startIndex + 3) {
                    startIndex = lastIndex + 2;
                }
            } else {
                break;
            }
        }

        return resParam;
    }

    public void process(DataTable tableResult){}
}
