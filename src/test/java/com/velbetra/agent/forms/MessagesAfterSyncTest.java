/*
 * setUp appends a second unread message, with a later send date, to a copy of the sync data's
 * Message.sql. It then serves that data, launches the app, opens the sync screen and runs a Full
 * sync. The test follows the offer dialog to MessageDescribe and checks that Back is refused. Each
 * Next click marks the shown message read, and unread() counts the rows still unread through
 * SqlHelper. It then opens the message list and checks that a message opened from a row has no
 * Next link and closes on Back.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import stubs.server.SyncServer;

/** Unread messages brought by a Full sync are shown one by one and confirmed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MessagesAfterSyncTest {
    private SyncServer server;
    private StartForm start;
    private Synchronization sync;

    @Before
    public void setUp() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        // A fresh copy, so appending to Message.sql leaves the shared sync data untouched.
        File data = SyncedStart.copyOfSyncData();
        // A second unread message, newer than the shipped one.
        Files.write(new File(data, "tables/Message.sql").toPath(), ("INSERT INTO Message (MessageId, Subject, Body, SendDate, IsRead, ReadDate)"
                + " VALUES (2, 'План на неделю', 'Посетите все точки маршрута.', '2026-12-02 09:00:00', 0, NULL);\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        server = SyncedStart.serve(data);

        start = SyncedStart.launch();
        sync = SyncedStart.openSync(start);
        SyncedStart.fullSync(sync);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Clicks OK, idles the looper and returns the newest dialog. That is the same dialog again if
     * no new one opened.
     */
    private static AlertDialog ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The grid's row 0 is the message that the form currently shows.
     */
    private static Object shownSubject(MessageDescribe form) {
        return ((Grid) form.findViewById(R.id.grid)).dataItem.getDataRow(0).getByName("Subject");
    }

    private static long unread() throws Exception {
        // COUNT(*) is aliased as N and parsed from its string form.
        return Long.parseLong(SqlHelper.ExecuteMnQuery("SELECT COUNT(*) AS N FROM Message WHERE IsRead = 0", false).Rows().get(0).getByName("N").toString());
    }

    @Test
    public void unreadMessagesAreSteppedThroughAndConfirmed() throws Exception {
        // The newest dialog after the Full sync is the offer to read the new messages.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MnGlobals.str("syncform_newmessagesexists"), message(offer));
        ok(offer);
        Intent next = shadowOf(sync).getNextStartedActivity();
        MessageDescribe describe = Robolectric.buildActivity(MessageDescribe.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("План на неделю", shownSubject(describe));

        // Back is refused while unread messages remain.
        describe.onBackPressed();
        assertEquals(MnGlobals.str("dbr_Message_NeedReadToEnd"), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(describe.isFinishing());

        FormElementActionLinkGrid nextLink = (FormElementActionLinkGrid) describe.getFormManager().getElementByName("dataGrid.lnkNext");
        assertFalse(nextLink.isNotVisible());
        // The first Next click marks the newer message read (unread goes from 2 to 1) and shows
        // the older one. The second click marks that one read too (0 left) and the form finishes.
        nextLink.onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, unread());
        assertEquals("Добро пожаловать", shownSubject(describe));
        nextLink.onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, unread());
        assertTrue(describe.isFinishing());

        // The message list opens a message by its row; with nothing unread it has no Next and Back closes it.
        start.findViewById(R.id.btn_messages).performClick();
        MessageList list = Robolectric.buildActivity(MessageList.class, shadowOf(start).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Grid grid = (Grid) list.findViewById(R.id.grid);
        // With both messages read, the list still holds both of them. Row 1 is the older message,
        // the one the second Next click reached.
        assertEquals(2, grid.dataItem.getRowsCount());
        FormElementActionLinkGrid open = (FormElementActionLinkGrid) list.getFormManager().getElementByName("dataGrid.lnkDescribe");
        open.setRowKey(grid.dataItem.getRowAsKey(1));
        open.onClick(null);
        MessageDescribe card = Robolectric.buildActivity(MessageDescribe.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Добро пожаловать", shownSubject(card));
        // With nothing unread the Next link is hidden and Back is accepted, unlike in
        // MessageDescribe above.
        assertTrue(((FormElementActionLinkGrid) card.getFormManager().getElementByName("dataGrid.lnkNext")).isNotVisible());
        card.onBackPressed();
        assertTrue(card.isFinishing());
    }
}
