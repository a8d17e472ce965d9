/*
 * Holds the agent's settings as public mutable fields and keeps them in step with two stores: an
 * XML file of key elements on external storage, and an app-private SharedPreferences file.
 * InitGlobalData roots every path at the external storage directory, creates the directories, then
 * calls loadConfig. loadConfig parses the XML file. When the parser cannot be opened (a missing
 * file, for example), it falls back to SharedPreferences and rewrites both stores from them.
 * saveConfig serializes the fields to XML, mirrors them into SharedPreferences, then writes the
 * file. parsingGlobalConfig applies server rows keyed by numeric codes, and static helpers read
 * single values from the file without an instance.
 */
package SyncClient;

import Common.CmnUtil;

import SyncClient.Common.FileHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Xml;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Parameters {

  /**
   * ParamId codes that parsingGlobalConfig compares with each row's ParamId by exact string
   * equality; the row code must match one of these strings, not the setting's name.
   */
  public final String STR_DATA_SCHEME = "1";
  public final String STR_SERVER_URL = "2";
  public final String STR_ONLINE_SERVER_URL = "3";
  public final String STR_ONLINE_SYNC_SCHEME = "4";
  public final String STR_IS_ENABLE_ONLINE_QUEUE = "5";
  public final String STR_ONLINE_SYNC_WIFI_ONLY = "6";
  public final String STR_ONLINE_ORDER_SYNCHRONIZATION = "7";

  private final String STR_DATA_SCHEME_ENABLED = "DataSchemeEnabled";
  private final String STR_SERVER_URL_ENABLED = "ServerUrlEnabled";
  private final String STR_ONLINE_SERVER_URL_ENABLED = "OnlineServerUrlEnabled";
  private final String STR_ONLINE_SYNC_SCHEME_ENABLED = "OnlineSyncSchemeEnabled";
  private final String STR_ONLINE_ORDER_SYNCHRONIZATION_ENABLED = "IsOrderOnlineSyncEnabled";
  /**
   * Each of these flags records whether the server marked the matching setting as editable
   * (IsEditable == 1 in parsingGlobalConfig). They default to true and are persisted next to their
   * values in both stores.
   */
  public boolean DataSchemeEnabled = true;
  public boolean ServerUrlEnabled = true;
  public boolean OnlineServerUrlEnabled = true;
  public boolean OnlineSyncSchemeEnabled = true;
  /**
   * Persisted under the key "IsOnlineQueueEnabledEnabled" in both the XML file and
   * SharedPreferences, not under the field's own name.
   */
  public boolean IsEnableOnlineQueueEnabled = true;
  public boolean OnlineSyncWifiOnlyEnabled = true;
  public boolean IsOrderOnlineSyncEnabled = true;

  /**
   * Set to true by parsingGlobalConfig when the server's DataScheme differs case-insensitively
   * from the current one; nothing in this class sets it back to false.
   */
  public boolean DataSchemeChange = false;

  public String VelbetraVersion = "";
  public String ClientId = "";
  /**
   * Both start as null. appendString writes a null UniqueDeviceId as an empty value, and Password
   * is neither loaded nor saved here.
   */
  public String UniqueDeviceId;
  public String Password;
  public String DataScheme = "";
  public String ServerUrl = "";
  public String OnlineServerUrl = "";
  public String OnlineSyncScheme = "";
  public boolean IsOnlineQueueEnabled = false;
  public boolean OnlineSyncWifiOnly = true;
  public boolean OnlineManualStart = false;
  public boolean IsOrderOnlineSync = true;
  public boolean SwipeOnMapInViewPager = true;
  public boolean CalcAdditionalRoutes = false;
  public boolean IsOptimalRoute = false;
  /**
   * Written to the XML file under the key "UseTollRoads" but to SharedPreferences under
   * "AvoidInRoute", so each store must be read with its own key.
   */
  public String AvoidInRoute = "none";
  public String RouteCalcMode = "driving";
  /**
   * Coordinates in LastRoutePointCoordinates are persisted only while this equals "mapSave"; any
   * other value makes both stores save an empty string instead.
   */
  public String LastRoutePoint = "route";
  public String LastRoutePointCoordinates = CmnUtil.EmptyString;
  /**
   * Also used as the fallback when SharedPreferences has no "DirectionsUrl" key.
   */
  public static final String DEFAULT_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";
  public String DirectionsUrl = DEFAULT_DIRECTIONS_URL;

  public String ProxyHost = "";
  /**
   * ProxyHost, ProxyPort and UseCompression are neither loaded nor saved by this class, so they
   * keep these initial values unless other code assigns them.
   */
  public int ProxyPort = 8888;
  public boolean UseCompression = false;

  /**
   * Private, unlike most settings; it is changed through setPrinterSettings, which persists it at
   * once, or by loading a store.
   */
  private String PrinterMacAddress = CmnUtil.EmptyString;
  private String PrinterName = CmnUtil.EmptyString;

  public String Language = "ru";

  public boolean LoggingOn = false;
  /**
   * These relative defaults hold until InitGlobalData replaces them with absolute paths under
   * external storage; until then java.io.File resolves them against the process working directory.
   */
  public String TransportLogFile = "VelbetraAgent/Logs/Transport.mnlog";
  public String SqlLogFile = "VelbetraAgent/Logs/Sql.mnlog";
  public String ExceptionLogFile = "VelbetraAgent/Logs/Exceptions.mnlog";
  public String ConfigurationFile = "VelbetraAgent/Configuration/velbetra.config";
  public String SessionResultFile = "VelbetraAgent/PreviousSession.xml";
  public String DatabaseBackupFile = "VelbetraAgent/Backup/db_backup.db";
  public String OfflinePacketPath = "VelbetraAgent/OfflinePackets/";
  public String DatabasePath = "VelbetraAgent/Database/";
  public String ExceptionPath = "VelbetraAgent/Exception/";
  public String OnlineCachePath = "VelbetraAgent/OnlineCache/";
  public String FileViewerCachePath = "VelbetraAgent/FileViewerCache/";
  public String TempFile = "VelbetraAgent/Temp/data.tmp";
  public String ApplicationUpdatesPath = "VelbetraAgent/Updates";
  public String ClaimPhotoCachePath = "VelbetraAgent/Photo";
  public String ApplicationPath = "VelbetraAgent/";
  public String TempPath = "VelbetraAgent/Temp/";
  /**
   * Field initializers run in textual order, so this reads the relative TempPath declared just
   * above; InitGlobalData later recomputes it from the absolute TempPath.
   */
  public String DataTempFile = TempPath + "/datasection.tmp";
  public String BackupPath = "VelbetraAgent/Backup";
  public boolean UseBackupRestore = false;

  public boolean AdvancedSyncModesOn = false;
  public boolean ShowLocationMap = true;

  public int BackupPoolSize = 10000;
  public int BackupQueueSize = 100;

  public int MaxResultSetSize = 16000;
  public int MaxResultSetItems;
  public int SessionEncoding;

  //пропустить операции с БД
  public boolean SkipOfflineDbOp = false;

  public String SubstPattern = "#-#";

  /**
   * Set by InitGlobalData only when a non-null context is passed, otherwise filled lazily by
   * getApplicationContext.
   */
  private Context _appContext;

  //настройки соединения для транспорта
  private int connectionTimeout = 10000; //10 сек
  private int socketTimeout = 180000;    //180 сек (3 мин)
  private int socketTimeoutForRetry = 15000;  //15 сек
  /**
   * Exposed through getters only, with no setters, so these timeouts and the retry count stay at
   * their initial values.
   */
  private int retryCount = 7;

  //сохранять трек авто
  public boolean SaveLocationTrack = false;

  /**
   * Passing null keeps any context stored earlier instead of clearing it.
   */
  public void InitGlobalData() {
    InitGlobalData(null);
  }

  /**
   * Paths must be assigned before loadConfig runs, because loadConfig opens ConfigurationFile;
   * calling this again recomputes every path and reloads the settings over the current field
   * values.
   */
  public void InitGlobalData(Context context) {
    if (context != null) {
      _appContext = context;
    }
    File sdCard = Environment.getExternalStorageDirectory();
    String rootPath = sdCard.getPath();
    // Ensures exactly one separator: a root of "/sdcard" becomes "/sdcard/", so ConfigurationFile
    // becomes "/sdcard/VelbetraAgent/Configuration/velbetra.config".
    if (!rootPath.endsWith("/")) {
      rootPath = rootPath + "/";
    }
    TransportLogFile = rootPath + "VelbetraAgent/Logs/Transport.mnlog";
    SqlLogFile = rootPath + "VelbetraAgent/Logs/Sql.mnlog";
    ExceptionLogFile = rootPath + "VelbetraAgent/Logs/Exceptions.mnlog";
    ConfigurationFile = rootPath + "VelbetraAgent/Configuration/velbetra.config";
    SessionResultFile = rootPath + "VelbetraAgent/PreviousSession.xml";
    DatabaseBackupFile = rootPath + "VelbetraAgent/Backup/db_backup.db";
    OfflinePacketPath = rootPath + "VelbetraAgent/OfflinePackets/";
    DatabasePath = rootPath + "VelbetraAgent/Database/";
    ExceptionPath = rootPath + "VelbetraAgent/Exception/";
    OnlineCachePath = rootPath + "VelbetraAgent/OnlineCache/";
    FileViewerCachePath = rootPath + "VelbetraAgent/FileViewerCache/";
    TempFile = rootPath + "VelbetraAgent/Temp/data.tmp";
    ApplicationUpdatesPath = rootPath + "VelbetraAgent/Updates";
    ClaimPhotoCachePath = rootPath + "VelbetraAgent/Photo";
    ApplicationPath = rootPath + "VelbetraAgent/";
    TempPath = rootPath + "VelbetraAgent/Temp/";
    // TempPath already ends with "/", so this gives ".../VelbetraAgent/Temp//datasection.tmp";
    // java.io.File reduces the double slash to one.
    DataTempFile = TempPath + "/datasection.tmp";
    BackupPath = rootPath + "VelbetraAgent/Backup";

    // Entries that name a file get their parent directory created, while entries that name a
    // directory are created themselves. The boolean result of mkdirs (false when the directory
    // exists or could not be made) is not checked.
    File f = new File(TransportLogFile);
    f.getParentFile().mkdirs();
    f = new File(SqlLogFile);
    f.getParentFile().mkdirs();
    f = new File(ExceptionLogFile);
    f.getParentFile().mkdirs();
    f = new File(ConfigurationFile);
    f.getParentFile().mkdirs();
    f = new File(SessionResultFile);
    f.getParentFile().mkdirs();
    f = new File(DatabaseBackupFile);
    f.getParentFile().mkdirs();
    f = new File(BackupPath);
    f.mkdirs();
    f = new File(TempFile);
    f.getParentFile().mkdirs();
    f = new File(ApplicationUpdatesPath);
    f.mkdirs();
    f = new File(TempPath);
    f.mkdirs();
    f = new File(OfflinePacketPath);
    f.mkdirs();
    f = new File(DataTempFile);
    f.getParentFile().mkdirs();
    f = new File(DatabasePath);
    f.mkdirs();
    f = new File(ExceptionPath);
    f.mkdirs();
    f = new File(OnlineCachePath);
    f.mkdirs();
    f = new File(FileViewerCachePath);
    f.mkdirs();

    // Exceptions from loading are logged and swallowed, so InitGlobalData always returns. Fields
    // assigned before a parse error keep their new values, and the rest keep their earlier ones.
    try {
      loadConfig();
    } catch (Exception e) {
      LogHelper.ExceptionWrite(e);
    }
  }

  /**
   * These names are built from DatabasePath, so they are absolute only after InitGlobalData; for
   * example, "/sdcard/" gives "/sdcard/VelbetraAgent/Database/velbetra.db".
   */
  public String GetDatabaseName() {
    return DatabasePath + "velbetra.db";
  }

  public String GetQueueDatabaseName() {
    return DatabasePath + "queue.db";
  }

  public String GetTrackDatabaseName() {
    return DatabasePath + "monolitr.db";
  }

  public String GetRouteDatabaseName() {
    return DatabasePath + "monolitrs.db";
  }

  public String getPrinterMacAddress() {
    return PrinterMacAddress;
  }

  public String getPrinterName() {
    return PrinterName;
  }

  /**
   * Fields are assigned before saving, and saveConfig updates SharedPreferences before writing the
   * file. An IOException from the file write therefore leaves memory and preferences already
   * changed.
   */
  public void setPrinterSettings(String printerMacAddress, String printerName) throws IOException {
    PrinterMacAddress = printerMacAddress;
    PrinterName = printerName;
    saveConfig();
  }

  public String getExceptionLogFile() {
    return ExceptionLogFile;
  }

  /**
   * Takes the Context from VelbetraApplication on first use when none was passed in. It may still
   * return null, in which case SharedPreferences reads and writes are skipped.
   */
  public Context getApplicationContext() {
    // Once a context is stored, this method never replaces it.
    if (_appContext == null) {
      try {
        _appContext = VelbetraApplication.Current().getApplicationContext();
      } catch (Exception ex) {
        LogHelper.ExceptionWrite(ex);
      }
    }
    return _appContext;
  }

  /**
   * A missing file is only logged at first. The FileInputStream constructor then throws, which
   * routes control to the SharedPreferences fallback. Errors raised while parsing an opened file
   * are not caught here and propagate to the caller.
   */
  public void loadConfig() throws XmlPullParserException, IOException {

    File configFile = new File(ConfigurationFile);
    if (!configFile.exists()) {
      LogHelper.ErrorWrite(ConfigurationFile + " not found or not access");
    }
    XmlPullParser parser;
    FileInputStream stream = null;
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      parser = factory.newPullParser();
      stream = new FileInputStream(configFile);
      // A null encoding lets the parser detect the encoding from the document itself.
      parser.setInput(stream, null);
    } catch (Exception ex) {
      LogHelper.ExceptionWrite(ex);
      closeStream(stream);
      // The fallback also calls saveConfig, so it recreates the XML file from the preference
      // values for the next load.
      loadConfigFromSharedPreferences();
      return;
    }
    // The finally block closes the stream whether parsing succeeds or throws.
    try {
      loadConfigFromConfigFile(parser);
    } finally {
      closeStream(stream);
    }
  }

  /**
   * Walks the pull events and maps each start tag named "key" to a field through its name and
   * value attributes, with case-insensitive key matching. Unknown keys are ignored, and a later
   * duplicate key overwrites an earlier one. Booleans use Boolean.parseBoolean, so value="TRUE"
   * gives true while value="1" gives false.
   */
  private void loadConfigFromConfigFile(XmlPullParser parser) throws XmlPullParserException, IOException {
    String key = "";
    int eventType = parser.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      String name = parser.getName();
      // TEXT and START_DOCUMENT events have no name, so they are skipped without inspection.
      if (name == null) {
        eventType = parser.next();
        continue;
      }
      if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase("configuration")) {
        break;
      }

      // "key" is matched case-sensitively, unlike "configuration". An empty element <key .../>
      // reports START_TAG then END_TAG, and skipping END_TAG handles each key once.
      if (name.equals("key") && eventType != XmlPullParser.END_TAG) {
        // A key element without a name attribute yields null here. The following equalsIgnoreCase
        // call then throws NullPointerException and ends loading. A missing value attribute sets
        // string fields to null and boolean fields to false.
        key = parser.getAttributeValue("", "name");
        String val = parser.getAttributeValue("", "value");
        // The stored key "ManagerId" fills ClientId.
        if (key.equalsIgnoreCase("ManagerId")) {
          ClientId = val;
        } else if (key.equalsIgnoreCase("DataScheme")) {
          DataScheme = val;
        } else if (key.equalsIgnoreCase("AdvancedSyncModesOn")) {
          AdvancedSyncModesOn = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("LoggingOn")) {
          LoggingOn = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("ServerUrl")) {
          ServerUrl = val;
        } else if (key.equalsIgnoreCase("Language")) {
          Language = val;
        } else if (key.equalsIgnoreCase("DeviceId")) {
          UniqueDeviceId = val;
        } else if (key.equalsIgnoreCase("PrinterMacAddress")) {
          PrinterMacAddress = val;
        } else if (key.equalsIgnoreCase("PrinterName")) {
          PrinterName = val;
        } else if (key.equalsIgnoreCase("ShowLocationMap")) {
          ShowLocationMap = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("OnlineServerUrl")) {
          OnlineServerUrl = val;
        } else if (key.equalsIgnoreCase("OnlineSyncScheme")) {
          OnlineSyncScheme = val;
        } else if (key.equalsIgnoreCase("IsOnlineQueueEnabled")) {
          IsOnlineQueueEnabled = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("OnlineSyncWifiOnly")) {
          OnlineSyncWifiOnly = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("SaveLocationTrack")) {
          SaveLocationTrack = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("IsOrderOnlineSync")) {
          IsOrderOnlineSync = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("SwipeOnMapInViewPager")) {
          SwipeOnMapInViewPager = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("RouteCalcMode")) {
          RouteCalcMode = val;
        } else if (key.equalsIgnoreCase("CalcAdditionalRoutes")) {
          CalcAdditionalRoutes = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("UseTollRoads")) {
          AvoidInRoute = val;
        } else if (key.equalsIgnoreCase("LastRoutePoint")) {
          LastRoutePoint = val;
        } else if (key.equalsIgnoreCase("LastRoutePointCoordinates")) {
          LastRoutePointCoordinates = val;
        } else if (key.equalsIgnoreCase("DirectionsUrl")) {
          DirectionsUrl = val;
        } else if (key.equalsIgnoreCase("IsOptimalRoute")) {
          IsOptimalRoute = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("DataSchemeEnabled")) {
          DataSchemeEnabled = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("ServerUrlEnabled")) {
          ServerUrlEnabled = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("OnlineServerUrlEnabled")) {
          OnlineServerUrlEnabled = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("OnlineSyncSchemeEnabled")) {
          OnlineSyncSchemeEnabled = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("IsOrderOnlineSyncEnabled")) {
          IsOrderOnlineSyncEnabled = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("IsOnlineQueueEnabledEnabled")) {
          IsEnableOnlineQueueEnabled = Boolean.parseBoolean(val);
        } else if (key.equalsIgnoreCase("OnlineSyncWifiOnlyEnabled")) {
          OnlineSyncWifiOnlyEnabled = Boolean.parseBoolean(val);
        }

      }
      eventType = parser.next();
    }
  }

  /**
   * Applies one server row and returns an empty string on success or a message naming why it was
   * rejected. IsEditable defaults to 0 when absent, so the setting becomes non-editable. Nothing
   * here persists the change; saveConfig must run afterwards. For example, ParamId "6", ParamValue
   * "0" and IsEditable 1 give OnlineSyncWifiOnly false and OnlineSyncWifiOnlyEnabled true, and the
   * method returns "". The casts throw ClassCastException if the row holds other types.
   */
  public String parsingGlobalConfig(DataRow row) throws Exception {
    String readedGlobalConfig = (String) row.getByName("ParamId");
    if (CmnUtil.IsNullOrEmpty(readedGlobalConfig)) {
      return "Empty parameter name";
    }

    String prefValue = (String) row.getByName("ParamValue");
    Integer prefIsEditable = (Integer) row.getByName("IsEditable");
    if (prefIsEditable == null) {
      prefIsEditable = 0;
    }

    // Codes 5, 6 and 7 are boolean switches tested before the null-value check. For them a null or
    // any value other than "1" means false rather than an error.
    if (readedGlobalConfig.equals(STR_IS_ENABLE_ONLINE_QUEUE)) {
      IsOnlineQueueEnabled = (prefValue != null) && prefValue.equals("1");
      IsEnableOnlineQueueEnabled = (prefIsEditable == 1);
    } else if (readedGlobalConfig.equals(STR_ONLINE_SYNC_WIFI_ONLY)) {
      OnlineSyncWifiOnly = (prefValue != null) && prefValue.equals("1");
      OnlineSyncWifiOnlyEnabled = (prefIsEditable == 1);
    } else if (readedGlobalConfig.equals(STR_ONLINE_ORDER_SYNCHRONIZATION)) {
      IsOrderOnlineSync = (prefValue != null) && prefValue.equals("1");
      IsOrderOnlineSyncEnabled = (prefIsEditable == 1);
    } else if (prefValue == null) {
      return "Empty parameter value";
    } else if (readedGlobalConfig.equals(STR_DATA_SCHEME)) {
      // The comparison ignores case, but the assignment does not: a current "main" and an incoming
      // "MAIN" leave DataSchemeChange unset yet still store "MAIN".
      if (!DataScheme.equalsIgnoreCase(prefValue)) {
        DataSchemeChange = true;
      }
      DataScheme = prefValue;
      DataSchemeEnabled = (prefIsEditable == 1);
    } else if (readedGlobalConfig.equals(STR_SERVER_URL)) {
      ServerUrl = prefValue;
      ServerUrlEnabled = (prefIsEditable == 1);
    } else if (readedGlobalConfig.equals(STR_ONLINE_SERVER_URL)) {
      OnlineServerUrl = prefValue;
      OnlineServerUrlEnabled = (prefIsEditable == 1);
    } else if (readedGlobalConfig.equals(STR_ONLINE_SYNC_SCHEME)) {
      OnlineSyncScheme = prefValue;
      OnlineSyncSchemeEnabled = prefIsEditable == 1;
    } else {
      return "Preference for device does not exist in list preferences";
    }
    return CmnUtil.EmptyString;
  }

  /**
   * Builds the XML in memory first. A failure while writing SharedPreferences is logged and
   * skipped, while an exception from the file write propagates to the caller.
   */
  public void saveConfig() throws IOException {
    StringWriter writer = new StringWriter();
    XmlSerializer serializer = Xml.newSerializer();
    serializer.setOutput(writer);
    // No startDocument call is made, so the output begins with the configuration element and has
    // no XML declaration.
    serializer.startTag("", "configuration");

    // Key names here must match those tested in loadConfigFromConfigFile, or the value will not
    // load back from the file; the reader does not depend on their order.
    appendString(serializer, "ManagerId", ClientId);
    appendString(serializer, "DataScheme", DataScheme);
    appendString(serializer, "DataSchemeEnabled", String.valueOf(DataSchemeEnabled));
    appendString(serializer, "AdvancedSyncModesOn", String.valueOf(AdvancedSyncModesOn));
    appendString(serializer, "LoggingOn", String.valueOf(LoggingOn));
    appendString(serializer, "ServerUrl", ServerUrl);
    appendString(serializer, "ServerUrlEnabled", String.valueOf(ServerUrlEnabled));
    appendString(serializer, "OnlineServerUrl", OnlineServerUrl);
    appendString(serializer, "OnlineServerUrlEnabled", String.valueOf(OnlineServerUrlEnabled));
    appendString(serializer, "OnlineSyncScheme", OnlineSyncScheme);
    appendString(serializer, "OnlineSyncSchemeEnabled", String.valueOf(OnlineSyncSchemeEnabled));
    appendString(serializer, "IsOnlineQueueEnabled", String.valueOf(IsOnlineQueueEnabled));
    appendString(serializer, "IsOnlineQueueEnabledEnabled", String.valueOf(IsEnableOnlineQueueEnabled));
    appendString(serializer, "OnlineSyncWifiOnly", String.valueOf(OnlineSyncWifiOnly));
    appendString(serializer, "OnlineSyncWifiOnlyEnabled", String.valueOf(OnlineSyncWifiOnlyEnabled));
    appendString(serializer, "IsOrderOnlineSync", String.valueOf(IsOrderOnlineSync));
    appendString(serializer, "IsOrderOnlineSyncEnabled", String.valueOf(IsOrderOnlineSyncEnabled));
    appendString(serializer, "Language", Language);
    appendString(serializer, "DeviceId", UniqueDeviceId);
    appendString(serializer, "ShowLocationMap", String.valueOf(ShowLocationMap));
    appendString(serializer, "SaveLocationTrack", String.valueOf(SaveLocationTrack));
    appendString(serializer, "PrinterMacAddress", PrinterMacAddress);
    appendString(serializer, "PrinterName", PrinterName);
    appendString(serializer, "SwipeOnMapInViewPager", String.valueOf(SwipeOnMapInViewPager));
    appendString(serializer, "RouteCalcMode", RouteCalcMode);
    appendString(serializer, "LastRoutePoint", LastRoutePoint);
    appendString(serializer, "CalcAdditionalRoutes", String.valueOf(CalcAdditionalRoutes));
    appendString(serializer, "IsOptimalRoute", String.valueOf(IsOptimalRoute));
    appendString(serializer, "UseTollRoads", AvoidInRoute);
    appendString(serializer, "DirectionsUrl", DirectionsUrl);


    //не будем сохранять в файл, если последний пункт маршрута не сохраненный
    if (LastRoutePoint.equals("mapSave")) {
      appendString(serializer, "LastRoutePointCoordinates", LastRoutePointCoordinates);
    } else {
      appendString(serializer, "LastRoutePointCoordinates", CmnUtil.EmptyString);
    }
    // endDocument closes the still-open configuration element before flushing.
    serializer.endDocument();
    serializer.flush();
    writer.close();
    // Preferences are written before the file, so they stay updated even when the file write
    // fails.
    try {
      saveConfigInSharedPreferences();
    } catch (Exception ex) {
      LogHelper.ExceptionWrite(ex);
    }
    // StringWriter.close has no effect, so toString still returns the full document after the
    // close above.
    FileHelper.SaveFileString(ConfigurationFile, writer.toString());
  }

  /**
   * An empty or null key writes nothing. A null value is written as an empty attribute, so on
   * reload a string field becomes "" instead of null and a boolean field becomes false.
   */
  private void appendString(XmlSerializer serializer, String key, String value) throws IOException {
    if (!CmnUtil.IsNullOrEmpty(key)) {
      if (value == null) {
        value = CmnUtil.EmptyString;
      }
      serializer.startTag("", "key").attribute("", "name", key).attribute("", "value", value).endTag("", "key");
    }
  }

  public void setDeviceId(String deviceId) {
    UniqueDeviceId = deviceId;
  }

  public void setAppVersion(String appVersion) {
    VelbetraVersion = appVersion;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public int getSocketTimeoutForRetry() {
    return socketTimeoutForRetry;
  }

  public int getRetryCount() {
    return retryCount;
  }

  /**
   * Static, so it reads the language from MnGlobals.parameters() rather than from any given
   * instance. It runs only when the data method exists, and exceptions from the data call
   * propagate.
   */
  public static void fixLanguageCode() throws Exception {
    if (CmnUtil.isMethodExists("Pars.FixLanguageCode")) {
      MADataContext context = new MADataContext();
      context.set("LanguageName", MnGlobals.parameters().Language);
      DataItem di = context.getDataItem("Pars.FixLanguageCode");
      di.refreshNonQuery(context);
    }
  }

  /**
   * Repeats the root-path logic of InitGlobalData so static callers get the same location without
   * an instance; the two must stay in step.
   */
  private static String getConfigFilePath() {
    File sdCard = Environment.getExternalStorageDirectory();
    String rootPath = sdCard.getPath();
    if (!rootPath.endsWith("/")) {
      rootPath = rootPath + "/";
    }
    return rootPath + "VelbetraAgent/Configuration/velbetra.config";
  }

  public static boolean isConfigFileExists() {
    String filePath = getConfigFilePath();
    return isConfigFileExists(filePath);
  }

  /**
   * Returns true when exists() reports the file. Otherwise it still tries to open the file,
   * returning true if the open succeeds and false only when the open throws.
   */
  private static boolean isConfigFileExists(String filePath) {
    File f = new File(filePath);
    if (!f.exists()) {
      try {
        FileInputStream fis = new FileInputStream(f);
      } catch (Exception ignored) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the value attribute of the first key whose name matches param case-insensitively; for
   * example, "serverurl" finds "ServerUrl". It returns an empty string when the file is absent,
   * the key is missing, or any error occurs (errors are logged). A matching key without a value
   * attribute returns null.
   */
  public static String getParameterByNameFromConfigFile(String param) {
    String filePath = getConfigFilePath();
    if (!isConfigFileExists(filePath)) {
      return CmnUtil.EmptyString;
    }

    File configFilePath = new File(filePath);
    String valueParam;
    String currKey;
    FileInputStream stream = null;

    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();
      stream = new FileInputStream(configFilePath);
      parser.setInput(stream, null);

      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        String name = parser.getName();
        if (name == null) {
          eventType = parser.next();
          continue;
        }
        if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase("configuration")) {
          break;
        }

        if (name.equals("key") && eventType != XmlPullParser.END_TAG) {
          currKey = parser.getAttributeValue("", "name");
          valueParam = parser.getAttributeValue("", "value");
          // The first match wins, so later duplicates are ignored. A null param never matches, and
          // a key element without a name throws, which the catch below turns into an empty result.
          if (currKey.equalsIgnoreCase(param)) {
            return valueParam;
          }
        }
        eventType = parser.next();
      }
      return CmnUtil.EmptyString;
    } catch (Exception ex) {
      LogHelper.ExceptionWrite(ex);
    } finally {
      closeStream(stream);
    }
    return CmnUtil.EmptyString;
  }

  /**
   * A null stream is allowed, because callers reach this before the stream may have been opened.
   */
  private static void closeStream(FileInputStream stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException ex) {
        LogHelper.ExceptionWrite(ex);
      }
    }
  }

  /**
   * Returns null when no context is available or the lookup throws; callers then skip every read
   * or write.
   */
  private SharedPreferences getSharedPreferences() {
    Context context = getApplicationContext();
    SharedPreferences prefs = null;
    if (context != null) {
      try {
        // Loading and saving both use this same file name, so changing it in one place makes
        // settings saved earlier unreachable.
        prefs = context.getSharedPreferences("com.velbetra.agent.forms.Configuration.MnConfig", Context.MODE_PRIVATE);
      } catch (Exception ex) {
        LogHelper.ExceptionWrite(ex);
      }
    }
    return prefs;
  }

  /**
   * The defaults here mirror the field initializers. When no preferences are available, the fields
   * stay unchanged and nothing is saved.
   */
  private void loadConfigFromSharedPreferences() {
    SharedPreferences prefs = getSharedPreferences();
    if (prefs != null) {
      ClientId = prefs.getString("ManagerId", CmnUtil.EmptyString);
      DataScheme = prefs.getString("DataScheme", CmnUtil.EmptyString);
      DataSchemeEnabled = prefs.getBoolean("DataSchemeEnabled", true);
      AdvancedSyncModesOn = prefs.getBoolean("AdvancedSyncModesOn", false);
      LoggingOn = prefs.getBoolean("LoggingOn", false);
      ServerUrl = prefs.getString("ServerUrl", CmnUtil.EmptyString);
      ServerUrlEnabled = prefs.getBoolean("ServerUrlEnabled", true);
      OnlineServerUrl = prefs.getString("OnlineServerUrl", CmnUtil.EmptyString);
      OnlineServerUrlEnabled = prefs.getBoolean("OnlineServerUrlEnabled", true);
      OnlineSyncScheme = prefs.getString("OnlineSyncScheme", CmnUtil.EmptyString);
      OnlineSyncSchemeEnabled = prefs.getBoolean("OnlineSyncSchemeEnabled", true);
      IsOnlineQueueEnabled = prefs.getBoolean("IsOnlineQueueEnabled", false);
      OnlineSyncWifiOnly = prefs.getBoolean("OnlineSyncWifiOnly", true);
      IsOrderOnlineSync = prefs.getBoolean("IsOrderOnlineSync", true);
      IsOrderOnlineSyncEnabled = prefs.getBoolean("IsOrderOnlineSyncEnabled", true);
      IsEnableOnlineQueueEnabled = prefs.getBoolean("IsOnlineQueueEnabledEnabled", true);
      OnlineSyncWifiOnlyEnabled = prefs.getBoolean("OnlineSyncWifiOnlyEnabled", true);
      Language = prefs.getString("Language", "ru");
      UniqueDeviceId = prefs.getString("DeviceId", CmnUtil.EmptyString);
      ShowLocationMap = prefs.getBoolean("ShowLocationMap", true);
      SaveLocationTrack = prefs.getBoolean("SaveLocationTrack", false);
      PrinterMacAddress = prefs.getString("PrinterMacAddress", CmnUtil.EmptyString);
      PrinterName = prefs.getString("PrinterName", CmnUtil.EmptyString);
      SwipeOnMapInViewPager = prefs.getBoolean("SwipeOnMapInViewPager", true);
      CalcAdditionalRoutes = prefs.getBoolean("CalcAdditionalRoutes", false);
      IsOptimalRoute = prefs.getBoolean("IsOptimalRoute", false);
      AvoidInRoute = prefs.getString("AvoidInRoute", "none");
      RouteCalcMode = prefs.getString("RouteCalcMode", "driving");
      LastRoutePoint = prefs.getString("LastRoutePoint", "route");
      LastRoutePointCoordinates = prefs.getString("LastRoutePointCoordinates", "");
      DirectionsUrl = prefs.getString("DirectionsUrl", DEFAULT_DIRECTIONS_URL);

      // Writes the loaded values back into the preferences and recreates the XML file, so the next
      // loadConfig can read the file directly.
      try {
        saveConfig();
      } catch (Exception ex) {
        LogHelper.ExceptionWrite(ex);
      }
    }
  }

  /**
   * Each key gets its own edit and a synchronous commit. A failure partway through leaves the
   * earlier keys already committed.
   */
  private void saveConfigInSharedPreferences() {
    SharedPreferences prefs = getSharedPreferences();
    if (prefs != null) {
      prefs.edit().putString("ManagerId", ClientId).commit();
      prefs.edit().putString("DataScheme", DataScheme).commit();
      prefs.edit().putBoolean("DataSchemeEnabled", DataSchemeEnabled).commit();
      prefs.edit().putBoolean("AdvancedSyncModesOn", AdvancedSyncModesOn).commit();
      prefs.edit().putBoolean("LoggingOn", LoggingOn).commit();
      prefs.edit().putString("ServerUrl", ServerUrl).commit();
      prefs.edit().putBoolean("ServerUrlEnabled", ServerUrlEnabled).commit();
      prefs.edit().putString("OnlineServerUrl", OnlineServerUrl).commit();
      prefs.edit().putBoolean("OnlineServerUrlEnabled", OnlineServerUrlEnabled).commit();
      prefs.edit().putString("OnlineSyncScheme", OnlineSyncScheme).commit();
      prefs.edit().putBoolean("OnlineSyncSchemeEnabled", OnlineSyncSchemeEnabled).commit();
      prefs.edit().putBoolean("IsOnlineQueueEnabled", IsOnlineQueueEnabled).commit();
      prefs.edit().putBoolean("IsOnlineQueueEnabledEnabled", IsEnableOnlineQueueEnabled).commit();
      prefs.edit().putBoolean("OnlineSyncWifiOnly", OnlineSyncWifiOnly).commit();
      prefs.edit().putBoolean("OnlineSyncWifiOnlyEnabled", OnlineSyncWifiOnlyEnabled).commit();
      prefs.edit().putBoolean("IsOrderOnlineSync", IsOrderOnlineSync).commit();
      prefs.edit().putBoolean("IsOrderOnlineSyncEnabled", IsOrderOnlineSyncEnabled).commit();
      prefs.edit().putString("Language", Language).commit();
      // Passing null to putString removes the key, so a null UniqueDeviceId loads back as the
      // default empty string.
      prefs.edit().putString("DeviceId", UniqueDeviceId).commit();
      prefs.edit().putBoolean("ShowLocationMap", ShowLocationMap).commit();
      prefs.edit().putBoolean("SaveLocationTrack", SaveLocationTrack).commit();
      prefs.edit().putString("PrinterMacAddress", PrinterMacAddress).commit();
      // Concatenating with "" turns a null PrinterName into the text "null", which is stored
      // instead of removing the key.
      prefs.edit().putString("PrinterName", "" + PrinterName).commit();
      prefs.edit().putBoolean("SwipeOnMapInViewPager", SwipeOnMapInViewPager).commit();
      prefs.edit().putBoolean("CalcAdditionalRoutes", CalcAdditionalRoutes).commit();
      prefs.edit().putBoolean("IsOptimalRoute", IsOptimalRoute).commit();
      prefs.edit().putString("AvoidInRoute", AvoidInRoute).commit();
      prefs.edit().putString("RouteCalcMode", RouteCalcMode).commit();
      prefs.edit().putString("LastRoutePoint", LastRoutePoint).commit();
      prefs.edit().putString("DirectionsUrl", DirectionsUrl).commit();

      //не будем сохранять координаты, если последний пункт маршрута не сохраненный
      if (LastRoutePoint.equals("mapSave")) {
        prefs.edit().putString("LastRoutePointCoordinates", LastRoutePointCoordinates).commit();
      } else {
        prefs.edit().putString("LastRoutePointCoordinates", CmnUtil.EmptyString).commit();
      }
    }
  }
}
