/*
 * Checks the past-sessions list and each session's card after a Full sync that runs straight
 * through SyncSession against the test sync server. setUp serves a copy of the sync data,
 * initializes the app, runs one Full session, then initializes storage and sets the locale.
 * tearDown stops the server. The test reads the list, opens row 0's card through the row's
 * describe link, then runs a second Full sync so that the session from setUp shows up in a freshly
 * built list.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.Helpers.VelbetraApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.SyncServer;

import SyncClient.MnGlobals;
import SyncClient.SyncSession;

/** The past sessions screens, filled by a Full sync from the shipped data folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncSessionListTest {
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        // serve also writes the settings file pointing the app at this server as agent 1001
        // (MANAGER).
        server = SyncedStart.serve(SyncedStart.copyOfSyncData());
        VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
        new SyncSession(SyncSession.SessionModeEnum.Full).StartSession();
        VelbetraApplication.Current().getStorage().initialize();
        MnGlobals.getInstance().RM.setCurentLocale(MnGlobals.getInstance().Pars.Language);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listShowsPastSessionsAndOpensOne() throws Exception {
        SyncSessionList list = Robolectric.buildActivity(SyncSessionList.class).setup().get();
        // Runs the work posted to the main looper, so the grid holds its rows before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        Grid grid = (Grid) list.findViewById(R.id.grid);
        // Only the two shipped sessions are here; the setUp session arrives with the next sync,
        // taking the count from 2 to 3 below.
        assertEquals(2, grid.dataItem.getRowsCount());
        assertEquals("Заказов за день: 0, визитов: 0", ((TextView) list.findViewById(R.id.comment)).getText().toString());

        // The row's quick action opens the session's card.
        FormElementActionLinkGrid describe = (FormElementActionLinkGrid) list.getFormManager().getElementByName("dataGrid.lnkDescribe");
        // The link acts on the row whose key is set, so the key of row 0 must be set before the
        // click.
        describe.setRowKey(grid.dataItem.getRowAsKey(0));
        describe.onClick(null);
        // The card is built from the very intent the link started, so it receives the same session
        // extras.
        Intent next = shadowOf(list).getNextStartedActivity();
        SyncSessionDescribe card = Robolectric.buildActivity(SyncSessionDescribe.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Grid lines = (Grid) card.findViewById(R.id.grid);
        // The shipped session belongs to agent 1003, although the app itself runs as 1001.
        assertEquals(7, lines.dataItem.getRowsCount());
        assertEquals("Агент 1003", lines.dataItem.getDataRow(0).getByName("Value"));

        // The stand-in recorded the session of setUp; the next Full sync brings it, newest first.
        new SyncSession(SyncSession.SessionModeEnum.Full).StartSession();
        // A new list activity is built, so it reads the sessions again instead of reusing the old
        // grid.
        grid = (Grid) Robolectric.buildActivity(SyncSessionList.class).setup().get().findViewById(R.id.grid);
        shadowOf(Looper.getMainLooper()).idle();
        // 2 shipped sessions plus 1 recorded in setUp make 3; row 0 is the newest, run as agent
        // 1001.
        assertEquals(3, grid.dataItem.getRowsCount());
        assertEquals("Агент 1001/Полная/Завершена", grid.dataItem.getField("PersonName", 0) + "/" + grid.dataItem.getField("SessionMode", 0)
                + "/" + grid.dataItem.getField("Status", 0));
    }
}
