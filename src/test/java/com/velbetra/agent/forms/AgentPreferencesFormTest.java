/*
 * Checks that the preferences screen builds its tabs from the global parameters and writes an
 * edited value back when the user leaves it. The parameters singleton is created with a resource
 * accessor that returns each key as its own text, so page titles equal their resource keys. The
 * test seeds a client id, opens the screen, inspects the first tab, edits the client id and
 * presses back, then reads the same parameters object.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.preference.PreferenceFragment;

import SyncClient.Interfaces.IResourceAccessor;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The settings tabs are preference pages that show the parameters and save the edits back. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class AgentPreferencesFormTest {

	@Test
	public void tabsShowTheirPreferencesAndSaveEditsOnBack() {
		// Because the accessor echoes keys, the sync tab's title is asserted as the key text
		// itself.
		Parameters pars = MnGlobals.createInstance(new IResourceAccessor() {
			public String get(String key) { return key; }
			public String getCurrentLocaleId() { return "en"; }
			public void setCurentLocale(String localeId) { }
		}).Pars;
		// The seeded value must show up in the client_id preference, which proves the page reads
		// this same Parameters object.
		pars.ClientId = "client-7";
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION, "0");

		AgentPreferencesForm form = Robolectric.buildActivity(AgentPreferencesForm.class).setup().get();
		List<Fragment> pages = form.getSupportFragmentManager().getFragments();
		// Exactly two fragments are expected, one per tab; the first is the sync page.
		assertEquals(2, pages.size());
		PreferenceFragment syncPage = (PreferenceFragment) pages.get(0);
		assertEquals("preferences_sync_tab", syncPage.getTitle());
		// The sync page's list holds 10 rows.
		assertEquals(10, syncPage.getListView().getAdapter().getCount());

		EditTextPreference clientId = (EditTextPreference) syncPage.findPreference("client_id");
		assertEquals("client-7", clientId.getText());
		clientId.setText("client-9");
		// Pressing back is what stores the edited text into pars, so the check afterwards reads
		// the new value from the object held since the start.
		form.onBackPressed();
		assertEquals("client-9", pars.ClientId);
	}
}
