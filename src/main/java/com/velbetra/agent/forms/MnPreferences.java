/*
 * Settings screen that loads its entries from an XML resource, fills each one from the shared
 * Parameters object in init, and on Back copies the edited values into Parameters and saves them.
 * Titles and summaries come from MnGlobals.str lookups, so the XML only supplies the keys and
 * types. The Wi-Fi checkbox switches Wi-Fi directly, while the GPS, network-location and
 * mock-location checkboxes open system settings and are re-read from device state when the user
 * comes back. init must run after addPreferencesFromResource, because every findPreference call
 * casts an entry that the resource is expected to contain.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;

import com.velbetra.agent.Controls.MnListPreference;
import com.velbetra.agent.Controls.StringPreference;

import java.io.IOException;
import java.util.ArrayList;

public class MnPreferences extends PreferenceActivity {
	
	/**
	 * Static, so it is read once when the class loads; every instance of this screen edits the
	 * same Parameters object that MnGlobals held at that moment.
	 */
	private static Parameters pars = MnGlobals.getInstance().Pars;

	private ListPreference languagePref;
	private StringPreference serverPref;
	private StringPreference schemePref;
	private StringPreference clientIdPref;
	private StringPreference onlineServerPref;
	private CheckBoxPreference onlineQueueEnabledPref;
	private CheckBoxPreference onlineSyncWifiOnly;
	private CheckBoxPreference isOrderOnlineSync;
	private CheckBoxPreference showMapPref;
	private CheckBoxPreference gpsStatusPref;
	private CheckBoxPreference wifiStatusPref;
	private CheckBoxPreference networkLocationProviderPref;
	private CheckBoxPreference emulateLocationPref;
	private StringPreference onlineSyncScheme;

	private WifiManager wifiManager;
	private LocationManager locationManager;
	
	/**
	 * Intent extra key; only the int value 1 locks the scheme and server fields, for both sync and
	 * online sync, whatever their Enabled flags in Parameters say.
	 */
	public static final String STR_NO_PASSWORD_MODE_PARAMNAME = "NoPasswordMode";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before init, which looks up each entry by key in this resource and casts it; a
		// key missing from the XML gives a null that is not caught here.
		addPreferencesFromResource(R.xml.mn_preferences);
		// Only initLanguagePref throws IOException and it is the last step of init, so every other
		// entry is already set up when the alert is shown.
		try {
			init();
		} catch (IOException e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}
	
    protected void init() throws IOException {
    	
		// Both managers are kept in fields because the change listeners and the update* methods
		// read them after init returns.
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	
    	getPreferenceScreen().setTitle(MnGlobals.str("preference_title"));
    	getPreferenceScreen().setSummary(MnGlobals.str("preference_title"));
    	setTitle(MnGlobals.str("preference_title"));
    	
    	PreferenceCategory syncCategory = (PreferenceCategory) findPreference("sync_category");
    	syncCategory.setTitle(MnGlobals.str("preference_group_sync"));

		clientIdPref = (StringPreference) findPreference("client_id");
		clientIdPref.setTitle(MnGlobals.str("preference_clientId"));
		// Entries are only seeded here; nothing reaches Parameters until onBackPressed copies the
		// values back.
		clientIdPref.setValue(pars.ClientId);

		schemePref = (StringPreference) findPreference("sync_scheme");
		schemePref.setTitle(MnGlobals.str("preference_scheme"));
		schemePref.setValue(pars.DataScheme);
		schemePref.setEnabled(pars.DataSchemeEnabled);

		serverPref = (StringPreference) findPreference("sync_server");
		serverPref.setTitle(MnGlobals.str("preference_server"));
		serverPref.setValue(pars.ServerUrl);
		serverPref.setEnabled(pars.ServerUrlEnabled);

		PreferenceCategory onSyncCategory = (PreferenceCategory) findPreference("onsync_category");
		onSyncCategory.setTitle(MnGlobals.str("preference_group_onsync"));

		onlineServerPref = (StringPreference) findPreference("online_sync_server");
		onlineServerPref.setTitle(MnGlobals.str("preference_online_server"));
		onlineServerPref.setValue(pars.OnlineServerUrl);
		onlineServerPref.setEnabled(pars.OnlineServerUrlEnabled);

		onlineSyncScheme = (StringPreference) findPreference("online_sync_scheme");
		onlineSyncScheme.setTitle(MnGlobals.str("preference_online_sync_scheme"));
		onlineSyncScheme.setValue(pars.OnlineSyncScheme);
		onlineSyncScheme.setEnabled(pars.OnlineSyncSchemeEnabled);
		
		onlineQueueEnabledPref = (CheckBoxPreference) findPreference("is_online_queue_enabled");
		onlineQueueEnabledPref.setTitle(MnGlobals.str("preference_is_online_queue_enabled"));
		onlineQueueEnabledPref.setSummary(MnGlobals.str("preference_is_online_queue_enabled"));
		onlineQueueEnabledPref.setChecked(pars.IsOnlineQueueEnabled);
		// Checked state and whether the user may change it come from two separate Parameters
		// fields, so a value can be shown but locked.
		onlineQueueEnabledPref.setEnabled(pars.IsEnableOnlineQueueEnabled);

		onlineSyncWifiOnly = (CheckBoxPreference)findPreference("online_sync_wifi_only");
		onlineSyncWifiOnly.setTitle(MnGlobals.str("preference_online_sync_wifi_only"));
		onlineSyncWifiOnly.setSummary(MnGlobals.str("preference_online_sync_wifi_only"));
		onlineSyncWifiOnly.setChecked(pars.OnlineSyncWifiOnly);
		onlineSyncWifiOnly.setEnabled(pars.OnlineSyncWifiOnlyEnabled);

		isOrderOnlineSync = (CheckBoxPreference) findPreference("is_order_online_sync");
		isOrderOnlineSync.setTitle(MnGlobals.str("preference_is_order_online_sync"));
		isOrderOnlineSync.setSummary(MnGlobals.str("preference_is_order_online_sync"));
		isOrderOnlineSync.setChecked(pars.IsOrderOnlineSync);
		isOrderOnlineSync.setEnabled(pars.IsOrderOnlineSyncEnabled);
		

		// The default of -1 means an absent extra leaves each field as Parameters configured it;
		// the client id and the checkboxes stay editable even in this mode.
		if (getIntent().getIntExtra(STR_NO_PASSWORD_MODE_PARAMNAME, -1) == 1) {
			schemePref.setEnabled(false);
			serverPref.setEnabled(false);
			onlineServerPref.setEnabled(false);
			onlineSyncScheme.setEnabled(false);
		}
    	
    	PreferenceCategory getLocationCategory = (PreferenceCategory) findPreference("get_location_category");
    	getLocationCategory.setTitle(MnGlobals.str("preference_group_location"));
    	
    	// Each helper looks up its checkbox, attaches a change listener and then reads the current
    	// device state into it.
    	initWifiStatusPref();
    	initGpsLocationProviderPref();
    	initNetworkLocationProviderPref();
    	initEmulateLocationPref();
   
    	PreferenceCategory interfaceCategory = (PreferenceCategory) findPreference("interface_category");
    	interfaceCategory.setTitle(MnGlobals.str("preference_group_interface"));
    	
		showMapPref = (CheckBoxPreference) findPreference("show_map");
		showMapPref.setTitle(MnGlobals.str("preference_show_map"));
		showMapPref.setSummary(MnGlobals.str("preference_show_map_summary"));
		showMapPref.setChecked(pars.ShowLocationMap);

		initLanguagePref();
    }
    
    @Override
    public void onResume(){
    	// The provider checkboxes are re-read here because their listeners send the user to system
    	// location settings; Wi-Fi and mock location are not refreshed on resume.
    	if (locationManager != null) {
	    	updateGPSStatus();
	    	updateNetworkProviderStatus();
    	}
    	super.onResume();
    }
    
    private void initLanguagePref() throws IOException {
    	// Ids and titles are built in the same order, so entry i of the titles describes entry
    	// value i of the ids.
    	final CharSequence[] langIds = getAvailableLanguageIds();
		languagePref = (MnListPreference) findPreference("language");
		languagePref.setTitle(MnGlobals.str("preference_select_language"));
		languagePref.setEntryValues(langIds);
		languagePref.setEntries(getLanguageTitles(langIds));
		languagePref.setValue(pars.Language);
    }
    
    private void initWifiStatusPref() {
    	wifiStatusPref = (CheckBoxPreference) findPreference("wifi_status");
		wifiStatusPref.setTitle(MnGlobals.str("preference_wifi_status"));
		wifiStatusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is ignored; the current checked state is inverted and sent to
				// WifiManager, and returning res lets the checkbox flip only if that call
				// succeeded, with the summary updated ahead of the actual switch.
				boolean res = wifiManager.setWifiEnabled(!wifiStatusPref.isChecked());
				if (res) {
					updateWifiStatusSummary(!wifiStatusPref.isChecked());
				}
				return res;
			}
		});

    	updateWiFiStatus();
    }

    private void initGpsLocationProviderPref() {
    	gpsStatusPref = (CheckBoxPreference) findPreference("gps_status");
    	gpsStatusPref.setTitle(MnGlobals.str("preference_use_gps"));
    	gpsStatusPref.setSummary(MnGlobals.str("preference_use_gps_summary"));
    	gpsStatusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	// Returning false keeps the checkbox as it was; the real GPS state is read back in
		    	// onResume after the user leaves location settings.
		    	Intent myIntent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    	startActivity(myIntent);
				return false;
			}
		});
    	
    	updateGPSStatus();
    }
    
    private void initNetworkLocationProviderPref() {    	
    	networkLocationProviderPref = (CheckBoxPreference) findPreference("network_provider_status");
    	networkLocationProviderPref.setTitle(MnGlobals.str("preference_use_wireless"));
    	networkLocationProviderPref.setSummary(MnGlobals.str("preference_use_wireless_summary"));
    	networkLocationProviderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	Intent myIntent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(myIntent);
				return false;
			}
		});
    	
    	updateNetworkProviderStatus();
    }
    
    private void initEmulateLocationPref() {
    	emulateLocationPref = (CheckBoxPreference) findPreference("emulate_location_status");
    	emulateLocationPref.setTitle(MnGlobals.str("preference_emulate_location"));
    	emulateLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Started for a result with request code 1 so that onActivityResult re-reads the
				// mock-location setting; returning false leaves the checkbox unchanged until then.
				Intent myIntent=new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
				startActivityForResult(myIntent, 1);
				return false;
			}
    	});
    	
    	updateEmulateLocationStatus();
    }

	private CharSequence[] getAvailableLanguageIds() throws IOException {
		ArrayList<CharSequence> languageIds = new ArrayList<CharSequence>();
		// Each asset name in "resources" yields the text before its first dot, e.g. "en.xml" gives
		// "en"; the dot is escaped because split takes a regex. A name with no dot is used whole,
		// and "." splits to an empty array and is skipped.
		String[] langFiles = getAssets().list("resources");
		for (String s : langFiles) {
			String[] fileName = s.split("\\.");
			if (fileName.length > 0) {
				languageIds.add(fileName[0]);
			}
		}
		
		return languageIds.toArray(new CharSequence[0]);
	}
	
	private CharSequence[] getLanguageTitles(final CharSequence[] languageIds) throws IOException {
		ArrayList<CharSequence> languageTitles = new ArrayList<CharSequence>();
		for (CharSequence langId : languageIds) {
			// Titles are looked up by key, e.g. id "en" reads "preference_language_en".
			String langTitle = MnGlobals.str(String.format("preference_language_%s", langId));
			languageTitles.add(langTitle);
		}
		
		return languageTitles.toArray(new CharSequence[0]);
	}

    private void updateWiFiStatus() {    	
    	// Reads the Wi-Fi state into both the checkbox and its on/off summary.
    	boolean bStatus = wifiManager.isWifiEnabled();
    	wifiStatusPref.setChecked(bStatus);
    	updateWifiStatusSummary(bStatus);
    }

    private void updateWifiStatusSummary(boolean bStatus) {
    	wifiStatusPref.setSummary(bStatus ? MnGlobals.str("preference_wifi_status_on") : 
    		    MnGlobals.str("preference_wifi_status_off"));
    }
    
    private void updateEmulateLocationStatus() {    	
    	String mockLocation = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
    	// A null setting or "0" counts as off; any other value counts as on.
    	boolean bStatus = mockLocation != null && !mockLocation.equals("0");
    	emulateLocationPref.setChecked(bStatus);
    	updateEmulateLocationStatusSummary(bStatus);
    }
    
    private void updateEmulateLocationStatusSummary(boolean bStatus) {
    	emulateLocationPref.setSummary(bStatus ? 
    			MnGlobals.str("preference_emulate_location_on") : 
    			MnGlobals.str("preference_emulate_location_off"));
    }
    
    private void updateGPSStatus() {    	
    	// Only the checked state changes; the GPS summary stays the fixed text set in
    	// initGpsLocationProviderPref.
    	boolean bStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	gpsStatusPref.setChecked(bStatus);
    }
    
    private void updateNetworkProviderStatus() {    	
    	boolean bStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	networkLocationProviderPref.setChecked(bStatus);
    }
    
    @Override
    public void onBackPressed() {
		// Every editable value is copied into the shared Parameters first; locked fields still
		// hold what init loaded, so they are written back unchanged, and the device-state
		// checkboxes are not stored at all.
		pars.ClientId = clientIdPref.getValue();
		pars.DataScheme = schemePref.getValue();
		pars.ServerUrl = serverPref.getValue();
		pars.OnlineServerUrl = onlineServerPref.getValue();
		pars.OnlineSyncScheme = onlineSyncScheme.getValue();
		pars.IsOnlineQueueEnabled = onlineQueueEnabledPref.isChecked();
		pars.OnlineSyncWifiOnly = onlineSyncWifiOnly.isChecked();
		pars.IsOrderOnlineSync = isOrderOnlineSync.isChecked();
		pars.Language = languagePref.getValue();
		pars.ShowLocationMap = showMapPref.isChecked();

		// Parameters is already changed in memory at this point, even if saving below fails.
		boolean isError = false;
		
		try {
			pars.saveConfig();
			// The locale is switched only after saveConfig succeeds; if saving throws, the current
			// locale stays and the two calls after it are skipped.
			MnGlobals.getInstance().RM.setCurentLocale(pars.Language);
			Parameters.fixLanguageCode();
		} catch (Exception e) {
			isError = true;
			LogHelper.ExceptionWrite(e);
			CmnUtil.showAlertMessage(this, e.toString(), new CmnUtil.DialogCallback() {
				
				@Override
				public void onDialogSelect(boolean isSuccess) {
					finish();
				}
			});
		}

		// On success the screen closes at once; on failure closing waits for the alert callback so
		// the message stays visible.
		if (!isError) {
			finish();
		}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// requestCode and resultCode are ignored, so any returning activity triggers a re-read of
    	// the mock-location setting.
    	updateEmulateLocationStatus();
    }
}
