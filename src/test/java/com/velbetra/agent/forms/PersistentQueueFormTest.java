/*
 * Checks the upload queue screen against a queue database that the test builds itself. A settings
 * table binds the screen's grid element to a stored select over the queue, so items placed through
 * PersistentQueue show up as grid rows. The first test places two commands and drives the grid's
 * callbacks on the selected row. It then checks the queue's top item and the manual start button.
 * The second test checks that a destroyed screen stops refreshing its status line. Each test
 * initialises the application before createDatabase, because createDatabase reads the
 * application's storage.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;

import BradeRio.onSyncCommands.OnSyncCommand;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementGrid;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersistentQueueFormTest {

    @Before
    public void setUp() throws Exception {
        // Drops any queue database left by an earlier test, so every test starts from an empty
        // queue.
        LongTaskServiceTest.forgetQueueDatabase();
    }

    @After
    public void tearDown() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        // The connection that createDatabase opened through SqlHelper.Init is closed after each
        // test, so no test inherits it.
        SqlHelper.CloseConnection();
    }

    /** The queue screen's grid as the form settings of a sync describe it; its method runs on queue.db. */
    private static void createDatabase() throws Exception {
        SqlHelper.Init();
        // The three tables hold the stored selects, the grid columns of each select and the form's
        // elements, and the inserts below fill them.
        SqlHelper.ExecuteNonQuery("CREATE TABLE SQLQuery (SelectId TEXT, SelectStmt TEXT)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE SQLQueryColumn (SelectId TEXT, Name TEXT, HdrText TEXT, IsKeyColumn INTEGER, IsHidden INTEGER, ViewOrder INTEGER)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE FormElement (FormId TEXT, ElementId TEXT, ElementType TEXT, MethodName TEXT,"
                + " DisplayField TEXT, Rules TEXT, DependentElements TEXT, ExtendedData TEXT, ValueField TEXT,"
                + " LinkedFormId TEXT, LineOrder INTEGER, ApplicationVersion TEXT)", false);
        // The settings query takes the form id through the #FormId# placeholder and returns the
        // elements in LineOrder.
        AdditionalInfoLoadTest.insert("SQLQuery", "SelectId, SelectStmt", "FormElementSettings.List",
                "SELECT ElementId, ApplicationVersion, ElementType, MethodName, DisplayField, Rules, DependentElements,"
                        + " ExtendedData, ValueField, LinkedFormId, LineOrder FROM FormElement WHERE FormId = #FormId# ORDER BY LineOrder");
        // Rows come highest Priority first and then by Id, so moving an item to the top changes
        // this order. ItemId is the alias that the key column below names.
        AdditionalInfoLoadTest.insert("SQLQuery", "SelectId, SelectStmt", "UploadQueue.List",
                "SELECT Id AS ItemId, Title, Status, StatusText, AttemptCount FROM UploadQueue ORDER BY Priority DESC, Id");
        String[] columns = {"ItemId", "Title", "Status", "StatusText", "AttemptCount"};
        // ViewOrder follows the array index, and only ItemId (i == 0) is both key and hidden. For
        // example, Status at i = 2 gets key 0, hidden 0 and order 2.
        for (int i = 0; i < columns.length; i++) {
            AdditionalInfoLoadTest.insert("SQLQueryColumn", "SelectId, Name, HdrText, IsKeyColumn, IsHidden, ViewOrder",
                    "UploadQueue.List", columns[i], columns[i], i == 0 ? 1 : 0, i == 0 ? 1 : 0, i);
        }
        AdditionalInfoLoadTest.insert("FormElement", "FormId, ElementId, ElementType, MethodName, LineOrder, ApplicationVersion",
                "PersistentQueueForm", "dataGrid", "Grid", "UploadQueue.List", 1, "");
        // Storage is initialised only after all the tables and rows exist.
        VelbetraApplication.Current().getStorage().initialize();
    }

    @Test
    public void queueScreenListsItemsAndActsOnTheSelectedOne() throws Exception {
        VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
        // Pars belongs to the global singleton, so flags set here stay visible to all later code
        // in the same run.
        Parameters pars = MnGlobals.getInstance().Pars;
        pars.IsOnlineQueueEnabled = false;
        createDatabase();
        PersistentQueue queue = new PersistentQueue();
        for (String id : new String[]{"a1", "b1"}) {
            OnSyncCommand command = new OnSyncCommand("UploadPhoto");
            command.setKey(id);
            // Each command is keyed by its id, and that key is the queue item's Id that getTopItem
            // returns below.
            queue.placeSyncCommand(command);
        }
        // a1 is marked failed with the text timeout and then given five attempts. After that b1 is
        // the top item, as the next assertion checks.
        queue.updateStatus("a1", PersistentQueue.QUEUE_ITEM_FAILED, "timeout");
        for (int i = 0; i < 5; i++) queue.updateAttemptCount("a1");
        assertEquals("b1", queue.getTopItem().Id);

        // setup() runs the create, start and resume steps, so the grid is filled before it is
        // read.
        PersistentQueueForm form = Robolectric.buildActivity(PersistentQueueForm.class).setup().get();
        FormManager manager = form.getFormManager();
        FormElement gridElement = manager.getElementByName("dataGrid");
        DataItem rows = ((FormElementGrid) gridElement).getDataItem();
        assertEquals(2, rows.getRowsCount());
        // Row 0 carries the text timeout, so in the grid's order row 0 is a1.
        assertEquals("timeout", rows.getField("StatusText", 0));

        // Selecting row 0 makes a1 the item that the callbacks act on. Its attempts are reset
        // first and it is moved second, and after both a1 is the top item.
        rows.gotoRow(0);
        manager.executeCallback(gridElement, "onResetAttemptsForItem");
        manager.executeCallback(gridElement, "onMoveItemToTop");
        assertEquals("a1", queue.getTopItem().Id);

        // The button is fetched before the callback so its label can be compared after it.
        Button start = (Button) form.findViewById(R.id.btn_queue_manual_start);
        manager.executeCallback(gridElement, "onManualQueueStart");
        assertEquals(true, pars.OnlineManualStart);
        // The label is compared with the localised stop text that the manager resolves, not with a
        // literal.
        assertEquals(manager.str("dbr_Queue_StopQueue"), start.getText().toString());
    }

    @Test
    public void aClosedQueueScreenIsNoLongerRefreshed() throws Exception {
        VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
        Parameters pars = MnGlobals.getInstance().Pars;
        // This test turns the online queue on, and the finally block turns it off again because
        // Pars is shared.
        pars.IsOnlineQueueEnabled = true;
        try {
            createDatabase();
            ActivityController<PersistentQueueForm> form = Robolectric.buildActivity(PersistentQueueForm.class).setup();
            TextView status = (TextView) form.get().findViewById(R.id.queue_status_text);
            // Takes the screen through pause, stop and destroy, as when it is closed.
            form.pause().stop().destroy();
            // The text is cleared after destroy, so any later refresh would show up as new text.
            status.setText("");
            // Runs six seconds of main looper time so that any pending refresh could fire. The
            // text staying empty shows that none did.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            assertEquals("", status.getText().toString());
        } finally {
            pars.IsOnlineQueueEnabled = false;
        }
    }
}
