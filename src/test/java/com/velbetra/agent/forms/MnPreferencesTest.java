/*
 * Checks, under Robolectric, that the preferences activity shows the values held in the shared
 * Parameters object and writes an edited client id back to that same object. The test seeds the
 * global parameters and builds the activity through its full lifecycle. It then reads two string
 * preferences by key, edits one, presses back and checks the Parameters instance it kept.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;

import com.velbetra.agent.Controls.KeyResources;
import com.velbetra.agent.Controls.StringPreference;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screen binds its string preferences to the connection parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class MnPreferencesTest {

    @Test
    public void stringPreferencesShowTheParametersAndHandBackTheEditedValue() {
        // The Parameters instance of the newly created globals is kept in pars, so the write-back
        // can be checked on the same object whose values the screen is expected to show.
        Parameters pars = MnGlobals.createInstance(new KeyResources()).Pars;
        pars.ClientId = "client-7";
        pars.ServerUrl = "http://127.0.0.1:8080/sync";
        // The value is false, so the sync_server preference must come out disabled in the
        // assertions below.
        pars.ServerUrlEnabled = false;
        pars.Language = "ru";

        // A device without the developer setting has no value for it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        MnPreferences screen = Robolectric.buildActivity(MnPreferences.class).setup().get();
        StringPreference clientId = (StringPreference) screen.findPreference("client_id");
        StringPreference server = (StringPreference) screen.findPreference("sync_server");
        assertEquals("client-7", clientId.getSummary());
        assertEquals("http://127.0.0.1:8080/sync", server.getValue());
        assertFalse(server.isEnabled());

        // What the edit dialog stores when the user confirms.
        clientId.setText("client-8");
        assertEquals("client-8", clientId.getSummary());
        // Leaving the screen is the only step between the edit and the check on pars, so this
        // assertion covers the write-back as it stands after back is pressed.
        screen.onBackPressed();
        assertEquals("client-8", pars.ClientId);
    }
}
