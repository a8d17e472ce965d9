/*
 * Robolectric tests that drive the app's two password gates after a synced start and check the
 * screens each gate opens. Each test first builds a StartForm through syncedStart, and tearDown
 * ends that synced state after every test. The helpers set text in the latest AlertDialog, click
 * one of its views and call SyncedStart.idle, so the next assertion sees what the click brought
 * up. configure follows the settings menu item to the configuration gate. asInANewProcess must run
 * before settings are opened, because the settings pages read Parameters from a static field.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.EditText;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.AgentPreferences.AdditionalPreferencesFragment;
import com.velbetra.agent.forms.AgentPreferences.CommonPreferencesFragment;
import com.velbetra.agent.forms.AgentPreferences.RoutePreferencesFragment;
import com.velbetra.agent.forms.GeoService.GeoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The configuration and run passwords, typed in their dialogs after a Full sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PasswordsTest {
    @After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed, and ends the synced state that syncedStart set
        // up.
        SyncedStart.stopSynced();
    }

    private StartForm syncedStart(String agent) throws Exception {
        // The agent code picks the agent whose data and Pars the start uses, for example
        // SyncedStart.MANAGER or "1005".
        return SyncedStart.syncedStart(SyncedStart.copyOfSyncData(), agent);
    }

    /**
     * As in a new process: the settings pages keep the Parameters of the process in a static
     * field, which in this shared test sandbox may still be an earlier test's.
     */
    private static void asInANewProcess() throws Exception {
        // Each of the three settings pages declares a static field named pars, and the loop
        // overwrites it on each page in turn.
        for (Class<?> page : new Class<?>[] {CommonPreferencesFragment.class, RoutePreferencesFragment.class, AdditionalPreferencesFragment.class}) {
            java.lang.reflect.Field pars = page.getDeclaredField("pars");
            // setAccessible lets the reflective write go through whatever access modifier the
            // field declares.
            pars.setAccessible(true);
            // The receiver is null because the field is static. The value is the Pars of the
            // current MnGlobals instance, which is the one the latest synced start uses.
            pars.set(null, MnGlobals.getInstance().Pars);
        }
    }

    /** Types into the password dialog on screen and presses its button. */
    private static void type(AlertDialog dialog, int field, String text, int button) {
        ((EditText) dialog.findViewById(field)).setText(text);
        // The click goes to a view in the dialog's own layout, found by id, rather than to a
        // DialogInterface button.
        dialog.findViewById(button).performClick();
        // After the idle, the dialog that the click raised (an error message or the next password
        // step) is the one latest() returns.
        SyncedStart.idle();
    }

    private static String text(AlertDialog dialog, int button) {
        return ((Button) dialog.findViewById(button)).getText().toString();
    }

    /**
     * ShadowAlertDialog tracks the last AlertDialog shown. After a refused password this is the
     * message dialog, while the password dialog the test holds stays usable.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Menu → Настройки: the password gate and the screen that it opens. */
    private static Activity configure(StartForm start) {
        // Under Robolectric, clicking the menu item only records the started Intent, so the gate
        // is built from it by hand.
        shadowOf(start).clickMenuItem(R.id.menu_configuration);
        Intent gate = shadowOf(start).getNextStartedActivity();
        // setup takes the gate activity through its creation and resume, which is when it shows
        // its password dialog.
        return Robolectric.buildActivity(OnConfigPasswordCheckActivity.class, gate).setup().get();
    }

    /**
     * On the configuration gate, "4321" is refused and "1234" is accepted. The settings it opens
     * save what they show, and the no-password button opens them with the server setting locked.
     */
    @Test
    public void configurationPasswordOpensPreferencesAndNoPasswordModeLocksTheServer() throws Exception {
        StartForm start = syncedStart(SyncedStart.MANAGER);
        asInANewProcess();

        Activity gate = configure(start);
        AlertDialog dialog = latest();
        assertEquals("OK", text(dialog, R.id.btn_confirm));
        assertEquals("Без пароля", text(dialog, R.id.btn_noPassword));
        type(dialog, R.id.password, "4321", R.id.btn_confirm);
        assertEquals(MnGlobals.str("password_incorrectpassword"), SyncedStart.message(latest()));
        // The refused password must not start any screen. A null here proves the gate stayed put.
        assertNull(shadowOf(gate).getNextStartedActivity());
        type(dialog, R.id.password, "1234", R.id.btn_confirm);
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(AgentPreferencesForm.class.getName(), next.getComponent().getClassName());
        AgentPreferencesForm prefs = Robolectric.buildActivity(AgentPreferencesForm.class, next).setup().get();
        // Fragment 0 is the page that holds the sync settings.
        PreferenceFragment sync = (PreferenceFragment) prefs.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Настройки", prefs.getSupportActionBar().getTitle().toString());
        assertEquals("Сервер синхронизации", sync.findPreference("sync_server").getTitle().toString());
        assertTrue(sync.findPreference("sync_server").isEnabled());

        // A saved setting is read back by the parameters of the next start.
        CheckBoxPreference wifiOnly = (CheckBoxPreference) sync.findPreference("online_sync_wifi_only");
        // Each checkbox is flipped from whatever it held, so the check holds whichever way the
        // setting started.
        boolean before = wifiOnly.isChecked();
        wifiOnly.setChecked(!before);
        PreferenceFragment additional = (PreferenceFragment) prefs.getSupportFragmentManager().getFragments().get(1);
        CheckBoxPreference showMap = (CheckBoxPreference) additional.findPreference("show_map");
        boolean mapBefore = showMap.isChecked();
        showMap.setChecked(!mapBefore);
        // Leaving the settings screen stores the changes. A fresh Parameters after InitGlobalData
        // then reads them back, as the next start would.
        prefs.onBackPressed();
        Parameters restarted = new Parameters();
        restarted.InitGlobalData();
        assertEquals(!before, restarted.OnlineSyncWifiOnly);
        assertEquals(!mapBefore, restarted.ShowLocationMap);

        // Without the password the settings open with the server fields locked.
        gate = configure(start);
        latest().findViewById(R.id.btn_noPassword).performClick();
        next = shadowOf(gate).getNextStartedActivity();
        // The default of 0 makes the assertion fail if the extra is missing, so it proves the flag
        // was sent as 1.
        assertEquals(1, next.getIntExtra(AgentPreferencesForm.STR_NO_PASSWORD_MODE_PARAMNAME, 0));
        prefs = Robolectric.buildActivity(AgentPreferencesForm.class, next).setup().get();
        sync = (PreferenceFragment) prefs.getSupportFragmentManager().getFragments().get(0);
        // In no-password mode, sync_server is disabled while client_id stays enabled.
        assertFalse(sync.findPreference("sync_server").isEnabled());
        assertTrue(sync.findPreference("client_id").isEnabled());
    }

    /** The launcher of a new start, and the next screen it opened (null while it asks). */
    private static OnStartPasswordCheckActivity relaunch() {
        // The launcher is built without an Intent, as when the app is opened fresh. setup makes it
        // show its password dialog at once.
        return Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
    }

    private static void assertOpensStart(Activity launcher) {
        // getNextStartedActivity returns null when nothing was started, so this line fails unless
        // the launcher opened StartForm.
        assertEquals(StartForm.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Agent 1005 turns the run password on. The test sets that password at first start, asks for
     * it on later starts, resets it, and checks the track toggle and route tab that this agent's
     * Pars enable.
     */
    @Test
    public void runPasswordIsSetAtFirstStartThenAskedAndWrongOnesAreRefusedAndTheTrackToggleFollowsPars() throws Exception {
        // Agent 1005's Pars turn the run password on; its system password is 2468.
        syncedStart("1005");

        // First start: no user password exists yet, so the dialog asks for the default (system)
        // password. "1234", which opened the settings, is refused here.
        OnStartPasswordCheckActivity launcher = relaunch();
        AlertDialog system = latest();
        assertEquals(MnGlobals.str("password_inputdefaultpassword"), ((android.widget.TextView) system.findViewById(R.id.password_label)).getText().toString());
        assertEquals("OK", text(system, R.id.btn_confirm));
        type(system, R.id.password, "1234", R.id.btn_confirm);
        assertEquals(MnGlobals.str("password_incorrectpassword"), SyncedStart.message(latest()));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // The system password leads to the new user password, typed twice.
        type(system, R.id.password, "2468", R.id.btn_confirm);
        // After 2468 is accepted, a second dialog asks for the new user password and its repeat.
        AlertDialog create = latest();
        assertEquals(MnGlobals.str("password_inputnewuserpassword"), ((android.widget.TextView) create.findViewById(R.id.password_label)).getText().toString());
        assertEquals("Повторите пароль", ((android.widget.TextView) create.findViewById(R.id.label_repeat)).getText().toString());
        // "777" with an empty repeat gives the both-fields message. "777" and "778" give the
        // not-equal message, and only "777" typed twice starts StartForm.
        type(create, R.id.password, "777", R.id.btn_confirm);
        assertEquals(MnGlobals.str("password_bothfieldsrequired"), SyncedStart.message(latest()));
        ((EditText) create.findViewById(R.id.password)).setText("777");
        type(create, R.id.password_repeat, "778", R.id.btn_confirm);
        assertEquals(MnGlobals.str("password_passwordsnotequal"), SyncedStart.message(latest()));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        type(create, R.id.password_repeat, "777", R.id.btn_confirm);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(StartForm.class.getName(), next.getComponent().getClassName());

        // Its Pars save locations (SaveLocation 1), so the start screen shows the track toggle,
        // which starts and stops tracking and keeps the choice in the settings.
        StartForm start = Robolectric.buildActivity(StartForm.class, next).setup().get();
        // With SaveLocation 1 in the Pars, the track toggle is visible and starts unselected.
        android.view.View toggle = start.findViewById(R.id.btn_saveTrack);
        assertEquals(android.view.View.VISIBLE, toggle.getVisibility());
        assertFalse(toggle.isSelected());
        GeoManager geo = VelbetraApplication.Current().getGeoManager();
        // A click selects the toggle, adds the track-location task to the GeoManager and stores
        // SaveLocationTrack as true. A second click clears the selection and the task.
        toggle.performClick();
        assertTrue(toggle.isSelected());
        assertTrue(geo.isExistTaskById(VelbetraApplication.STR_TRACK_LOCATION_TASK_NAME, false));
        Parameters restarted = new Parameters();
        restarted.InitGlobalData();
        assertTrue(restarted.SaveLocationTrack);
        toggle.performClick();
        assertFalse(toggle.isSelected());
        assertFalse(geo.isExistTaskById(VelbetraApplication.STR_TRACK_LOCATION_TASK_NAME, false));

        // Its Pars turn route calculation on, so the settings have the route tab too.
        asInANewProcess();
        Activity gate = configure(start);
        type(latest(), R.id.password, "1234", R.id.btn_confirm);
        AgentPreferencesForm prefs = Robolectric.buildActivity(AgentPreferencesForm.class, shadowOf(gate).getNextStartedActivity()).setup().get();
        java.util.List<android.support.v4.app.Fragment> pages = prefs.getSupportFragmentManager().getFragments();
        // With route calculation on there are three pages, and the route page sits at index 1,
        // between the sync page and the additional page.
        assertEquals(3, pages.size());
        RoutePreferencesFragment route = (RoutePreferencesFragment) pages.get(1);
        assertEquals(MnGlobals.str("preferences_route_tab"), route.getTitle());
        ((android.preference.ListPreference) route.findPreference("route_calc_mode")).setValue("walking");
        prefs.onBackPressed();
        restarted = new Parameters();
        restarted.InitGlobalData();
        // The route mode chosen in the list is read back by a fresh Parameters.
        assertEquals("walking", restarted.RouteCalcMode);

        // Later starts ask for the user password.
        launcher = relaunch();
        // Once a user password exists, the dialog asks for it. The system password 2468 is now
        // refused and only "777" opens StartForm.
        AlertDialog ask = latest();
        assertEquals(MnGlobals.str("password_inputuserpassword"), ((android.widget.TextView) ask.findViewById(R.id.password_label)).getText().toString());
        type(ask, R.id.password, "2468", R.id.btn_confirm);
        assertEquals(MnGlobals.str("password_incorrectpassword"), SyncedStart.message(latest()));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        type(ask, R.id.password, "777", R.id.btn_confirm);
        assertOpensStart(launcher);

        // Resetting the user password brings back the system password.
        launcher = relaunch();
        // The reset button raises a confirmation dialog, and its positive button confirms the
        // reset.
        latest().findViewById(R.id.btn_reset_password).performClick();
        SyncedStart.idle();
        latest().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        // After the reset, 2468 is accepted again and leads back to the new user password dialog.
        type(latest(), R.id.password, "2468", R.id.btn_confirm);
        assertEquals(MnGlobals.str("password_inputnewuserpassword"), ((android.widget.TextView) latest().findViewById(R.id.password_label)).getText().toString());
    }
}
