/*
 * Builds the synchronization settings screen: client id, data scheme, server addresses and
 * online-sync switches. onActivityCreated loads each field from the shared pars object and enables
 * or disables it by a matching flag on that object. It then locks the scheme and server fields
 * when the launching intent asks for no-password mode. savePreferences copies all eight edited
 * values back into the same object.
 */
package com.velbetra.agent.forms.AgentPreferences;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.support.v4.preference.PreferenceFragment;

import com.velbetra.agent.Controls.StringPreference;
import com.velbetra.agent.forms.R;

public class CommonPreferencesFragment extends PreferenceFragment {

    private StringPreference clientIdPref;
    private StringPreference schemePref;
    private StringPreference serverPref;
    private StringPreference onlineServerPref;
    private StringPreference onlineSyncScheme;
    private CheckBoxPreference onlineQueueEnabledPref;
    private CheckBoxPreference onlineSyncWifiOnly;
    private CheckBoxPreference isOrderOnlineSync;

    /**
     * Static and shared by all instances; every field below is loaded from it and written back to
     * it.
     */
    private static Parameters pars = MnGlobals.getInstance().Pars;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.agent_common_preferences);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PreferenceCategory syncCategory = (PreferenceCategory) findPreference("sync_category");
        syncCategory.setTitle(MnGlobals.str("preference_group_sync"));

        clientIdPref = (StringPreference) findPreference("client_id");
        clientIdPref.setTitle(MnGlobals.str("preference_clientId"));
        clientIdPref.setValue(pars.ClientId);

        schemePref = (StringPreference) findPreference("sync_scheme");
        schemePref.setTitle(MnGlobals.str("preference_scheme"));
        schemePref.setValue(pars.DataScheme);
        // Each editable field is enabled by its own flag from pars, so the parameters decide which
        // settings the user may change.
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
        // Checkbox summaries reuse the title string, so title and summary show the same text.
        onlineQueueEnabledPref.setSummary(MnGlobals.str("preference_is_online_queue_enabled"));
        onlineQueueEnabledPref.setChecked(pars.IsOnlineQueueEnabled);
        onlineQueueEnabledPref.setEnabled(pars.IsEnableOnlineQueueEnabled);

        onlineSyncWifiOnly = (CheckBoxPreference) findPreference("online_sync_wifi_only");
        onlineSyncWifiOnly.setTitle(MnGlobals.str("preference_online_sync_wifi_only"));
        onlineSyncWifiOnly.setSummary(MnGlobals.str("preference_online_sync_wifi_only"));
        onlineSyncWifiOnly.setChecked(pars.OnlineSyncWifiOnly);
        onlineSyncWifiOnly.setEnabled(pars.OnlineSyncWifiOnlyEnabled);

        isOrderOnlineSync = (CheckBoxPreference) findPreference("is_order_online_sync");
        isOrderOnlineSync.setTitle(MnGlobals.str("preference_is_order_online_sync"));
        isOrderOnlineSync.setSummary(MnGlobals.str("preference_is_order_online_sync"));
        isOrderOnlineSync.setChecked(pars.IsOrderOnlineSync);
        isOrderOnlineSync.setEnabled(pars.IsOrderOnlineSyncEnabled);

        // The extra defaults to -1 when absent, and only the value 1 triggers the lock. Because it
        // runs after the per-field flags, it overrides them and disables the scheme and server
        // fields even where pars allowed editing. The client id and checkboxes stay untouched.
        if (getActivity().getIntent().getIntExtra("NoPasswordMode", -1) == 1){
            schemePref.setEnabled(false);
            serverPref.setEnabled(false);
            onlineServerPref.setEnabled(false);
            onlineSyncScheme.setEnabled(false);
        }
    }

    @Override
    public void savePreferences(){
        // Writes back every field, including disabled ones; a disabled field still holds the value
        // loaded from pars, so saving leaves it unchanged.
        pars.ClientId = clientIdPref.getValue();
        pars.DataScheme = schemePref.getValue();
        pars.ServerUrl = serverPref.getValue();
        pars.OnlineServerUrl = onlineServerPref.getValue();
        pars.OnlineSyncScheme = onlineSyncScheme.getValue();
        pars.IsOnlineQueueEnabled = onlineQueueEnabledPref.isChecked();
        pars.OnlineSyncWifiOnly = onlineSyncWifiOnly.isChecked();
        pars.IsOrderOnlineSync = isOrderOnlineSync.isChecked();
    }


}
