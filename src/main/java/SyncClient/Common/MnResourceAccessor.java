/*
 * Resolves localized strings by id, first from database text for the current language, then from
 * an XML asset for that language, and finally by returning the id itself. setCurentLocale fills
 * both sources: the asset "resources/<lang>.xml" goes into a per-instance map, and the database
 * rows go into a static map keyed by locale that all instances share. Ids are lowercased before
 * every lookup, so lookups ignore case. An empty database text counts as missing and falls through
 * to the asset.
 */
package SyncClient.Common;

import Common.CmnUtil;

import SyncClient.Interfaces.IResourceAccessor;

import android.content.Context;
import android.content.res.AssetManager;

import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.MADataObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MnResourceAccessor implements IResourceAccessor {
    HashMap<String, String> localResourcesMap = new HashMap<String, String>();
    /**
     * Static, so reloading it from any instance changes the text every instance returns.
     */
    private static HashMap<String, HashMap<String, String>> externalResourcesMap = new HashMap<String, HashMap<String, String>>();
    private String _currentLanguageId;


    public MnResourceAccessor(Context context) {
        this.context = context;

    }

    private final Context context;


    public void initializeLocalResources(String lang) throws IOException, XmlPullParserException {
        // Set before the asset is opened, so a missing asset still changes the current language
        // while the previous strings remain.
        _currentLanguageId = lang;
        AssetManager am = context.getAssets();

        InputStream istr = am.open("resources/" + lang + ".xml");
        try {
        int eventType = -1;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(istr, "UTF-8");

        String name = "";

        eventType = xpp.getEventType();

        // Cleared only after the asset has opened and the parser is ready, so earlier failures
        // keep the old strings.
        localResourcesMap.clear();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            name = xpp.getName();

            // The event type is tested first because getName is null for text events; reading
            // stops at the closing resource tag, whatever its case.
            if ((eventType == XmlPullParser.END_TAG) && (name.equalsIgnoreCase("resource"))) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("string")) {
                    // The name attribute is lowercased to match get; a repeated name keeps the
                    // last text, and a missing one makes the lowercase call fail.
                    String tag = xpp.getAttributeValue("", "name");
                    String l = xpp.nextText();
                    localResourcesMap.put(tag.toLowerCase(), l);
                }
            }

            eventType = xpp.next();
        }
        } finally {
            // Runs on the early return at the resource end tag as well.
            istr.close();
        }
    }


    // Loads the localized strings from the database, grouped by locale
    public void initializeExternalResources() {
        DataTable dt;
        try {
            dt = MADataObject.ExecuteSqlStatement("FormElementLocale.List", null, null);
        } catch (Exception e){
            // A failed query returns before the clear, leaving the previously loaded text in
            // place.
            return;
        }

        externalResourcesMap.clear();

        for (DataRow dr : dt.Rows()) {
            String elementName = (String) dr.getByName("UserLocale");
            String stringId = (String) dr.getByName("StringId");
            String elementText = (String) dr.getByName("Text");

            // A row with a null StringId still creates its locale's map but adds no entry; a
            // repeated id keeps the last row's text.
            if (!externalResourcesMap.containsKey(elementName))
                externalResourcesMap.put(elementName, new HashMap<String, String>());
            HashMap<String, String> tmp = externalResourcesMap.get(elementName);
            if (stringId != null)
                tmp.put(stringId.toLowerCase(), elementText);
        }

    }


    /**
     * Expects an already lowercased id, as get passes it.
     */
    private String getExternal(String id) {
        HashMap<String, String> dic;
        if (externalResourcesMap.containsKey(_currentLanguageId)) {
            dic = externalResourcesMap.get(_currentLanguageId);
            if (dic.containsKey(id))
                return dic.get(id);
        }

        return null;
    }


    @Override
    public String get(String id) {

        String result = getExternal(id.toLowerCase());

        if (CmnUtil.IsNullOrEmpty(result))
            if (localResourcesMap.containsKey(id.toLowerCase())) {
                result = localResourcesMap.get(id.toLowerCase());
            } else {
                result = id;
            }

        return result;
    }

    @Override
    public void setCurentLocale(String languageId) throws Exception {
        // The asset is loaded first; if it throws, the database text is not reloaded.
        initializeLocalResources(languageId);
        initializeExternalResources();
    }

    @Override
    public String getCurrentLocaleId() {
        return _currentLanguageId;
    }
}
