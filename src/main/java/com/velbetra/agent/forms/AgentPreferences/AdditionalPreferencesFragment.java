/*
 * Builds the "additional" settings screen: Wi-Fi, location providers, mock-location status, map
 * display and interface language. Preferences come from XML in onCreate, and onActivityCreated
 * fetches the system managers before the init methods run, because each init method reads live
 * device state through those managers. The checkboxes for system state mirror the device and are
 * re-read in onResume, so changes made in system settings show up when the user comes back. The
 * shared pars object supplies the initial language and map values, and savePreferences is the only
 * place in this class that writes them back.
 */
package com.velbetra.agent.forms.AgentPreferences;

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
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.support.v4.preference.PreferenceFragment;

import com.velbetra.agent.Controls.MnListPreference;
import com.velbetra.agent.forms.R;

import java.io.IOException;
import java.util.ArrayList;

public class AdditionalPreferencesFragment extends PreferenceFragment {

    private WifiManager wifiManager;
    private CheckBoxPreference wifiStatusPref;
    private CheckBoxPreference gpsStatusPref;
    private CheckBoxPreference networkLocationProviderPref;
    private CheckBoxPreference emulateLocationPref;
    private ListPreference languagePref;
    private CheckBoxPreference showMapPref;
    private LocationManager locationManager;

    /**
     * Static and captured when the class loads, so every instance of this fragment reads and
     * writes the same global Parameters object.
     */
    private static Parameters pars = MnGlobals.getInstance().Pars;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.agent_additional_preferences);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both managers must be set before the init calls below, since updateWiFiStatus,
        // updateGPSStatus and updateNetworkProviderStatus dereference them.
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        PreferenceCategory getLocationCategory = (PreferenceCategory) findPreference("get_location_category");
        getLocationCategory.setTitle(MnGlobals.str("preference_group_location"));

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

        // Language setup runs last, so an asset-listing failure is shown as an alert and logged
        // while the rest of the screen stays usable.
        try {
            initLanguagePref();
        } catch (IOException e){
            CmnUtil.showAlertMessage(this.getActivity(),
                    e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }

    @Override
    public void onResume() {
        // Provider checkboxes are refreshed on every resume because the GPS and network listeners
        // only open system settings; the real state must be re-read when the user returns.
        // Mock-location status is refreshed the same way.
        if (locationManager != null) {
            updateGPSStatus();
            updateNetworkProviderStatus();
        }
        updateEmulateLocationStatus();
        super.onResume();
    }

    private void initLanguagePref() throws IOException{
        CharSequence[] langIds = getAvailableLanguageIds();

        // Found as MnListPreference but kept as a ListPreference, so entries and values follow the
        // standard list behaviour. Ids double as stored values and titles are the displayed
        // entries, kept in the same order so index i matches.
        languagePref = (MnListPreference) findPreference("language");
        languagePref.setTitle(MnGlobals.str("preference_select_language"));
        languagePref.setEntryValues(langIds);
        languagePref.setEntries(getLanguageTitles(langIds));
        languagePref.setValue(pars.Language);
    }

    /**
     Инициализация опции "wi-fi включен/выключен"           ---------------------------------------------------------------------------------------------------------
     */
    private void initWifiStatusPref(){
        wifiStatusPref = (CheckBoxPreference) findPreference("wifi_status");
        wifiStatusPref.setTitle(MnGlobals.str("preference_wifi_status"));
        // Android calls this before the checkbox flips, so isChecked() still holds the old state
        // and its negation is the requested one: unchecked gives setWifiEnabled(true). Returning
        // the result lets the checkbox toggle only when the radio call succeeded.
        wifiStatusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean res = wifiManager.setWifiEnabled(!wifiStatusPref.isChecked());
                if(res) {
                    updateWifiStatusSummary(!wifiStatusPref.isChecked());
                }
                return res;
            }
        });
        updateWiFiStatus();
    }

    /**
     Инициализация опции "использовать GPS для определения местоположения"           ---------------------------------------------------------------------------------------------------------
     */
    private void initGpsLocationProviderPref(){
        gpsStatusPref = (CheckBoxPreference) findPreference("gps_status");
        gpsStatusPref.setTitle(MnGlobals.str("preference_use_gps"));
        gpsStatusPref.setSummary(MnGlobals.str("preference_use_gps_summary"));
        gpsStatusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Opens the system location settings and returns false so the checkbox never
                // toggles itself; onResume later sets it from the provider's real state.
                Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
                return false;
            }
        });
        updateGPSStatus();
    }

    /**
     Инициализация опции "использовать провайдер местоположения сети WI-FI"           ---------------------------------------------------------------------------------------------------------
     */
    private void initNetworkLocationProviderPref(){
        networkLocationProviderPref = (CheckBoxPreference) findPreference("network_provider_status");
        networkLocationProviderPref.setTitle(MnGlobals.str("preference_use_wireless"));
        networkLocationProviderPref.setSummary(MnGlobals.str("preference_use_wireless_summary"));
        networkLocationProviderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
                return false;
            }
        });
        updateNetworkProviderStatus();
    }

    private void initEmulateLocationPref(){
        emulateLocationPref = (CheckBoxPreference) findPreference("emulate_location_status");
        emulateLocationPref.setTitle(MnGlobals.str("preference_emulate_location"));
        emulateLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Intent myIntent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                // Sends the user to developer settings, where mock locations are switched.
                // Returning false leaves the checkbox as is until onResume re-reads the secure
                // setting. Request code 1 is passed with the intent.
                startActivityForResult(myIntent, 1);
                return false;
            }
        });
        updateEmulateLocationStatus();
    }

    private CharSequence[] getAvailableLanguageIds() throws IOException {
        ArrayList<CharSequence> languageIds = new ArrayList<CharSequence>();

        // Each file in the assets "resources" folder stands for one language, named by the text
        // before its first dot: "en.xml" yields "en". Two files sharing that prefix give duplicate
        // ids, and a name made only of dots splits to an empty array and is skipped.
        String[] langFiles = getActivity().getAssets().list("resources");
        for (String s : langFiles) {
            String[] fileName = s.split("\\.");
            if (fileName.length > 0) {
                languageIds.add(fileName[0]);
            }
        }
        return languageIds.toArray(new CharSequence[0]);
    }

    private CharSequence[] getLanguageTitles(CharSequence[] languageIds) throws IOException  {
        ArrayList<CharSequence> languageTitles = new ArrayList<CharSequence>();

        for (CharSequence langId : languageIds) {
            // Builds a string key per id, such as "preference_language_en", so every language
            // needs a matching localized title string.
            String langTitle = MnGlobals.str(String.format("preference_language_%s", langId));
            languageTitles.add(langTitle);
        }
        return languageTitles.toArray(new CharSequence[0]);
    }

    private void updateWiFiStatus(){
        boolean bStatus = wifiManager.isWifiEnabled();
        wifiStatusPref.setChecked(bStatus);
        updateWifiStatusSummary(bStatus);
    }

    private void updateWifiStatusSummary(boolean bStatus){
        wifiStatusPref.setSummary(bStatus ? MnGlobals.str("preference_wifi_status_on") : MnGlobals.str("preference_wifi_status_off"));
    }

    private void updateEmulateLocationStatus(){
        boolean mockLocationAllowed = true;
        // Only a missing value or "0" counts as disallowed; any other value of the secure setting
        // marks mock locations as allowed.
        String mockLocation = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        if(mockLocation == null || mockLocation.equals("0")){
            mockLocationAllowed = false;
        }
        emulateLocationPref.setChecked(mockLocationAllowed);
        updateEmulateLocationStatusSummary(mockLocationAllowed);
    }

    private void updateEmulateLocationStatusSummary(boolean bStatus){
        emulateLocationPref.setSummary(bStatus ? MnGlobals.str("preference_emulate_location_on") : MnGlobals.str("preference_emulate_location_off"));
    }

    private void updateGPSStatus() {
        gpsStatusPref.setChecked(locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
    }

    private void updateNetworkProviderStatus() {
        networkLocationProviderPref.setChecked(locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }

    @Override
    public void savePreferences(){
        // Copies the chosen language and map flag into the shared parameters. Wi-Fi, GPS, network
        // and mock-location states are not saved here because they belong to the device.
        pars.Language = languagePref.getValue();
        pars.ShowLocationMap = showMapPref.isChecked();
    }



}
