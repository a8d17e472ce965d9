/*
 * Drives the visit card's photo forms end to end under Robolectric against two local servers: a
 * sync server seeded with a copy of the sync data, and an online server that writes what it
 * receives into a copied data folder. setUp clears the queue database and starts both servers. It
 * configures the app as the manager with the online queue on and Wi-Fi-only off, runs a full sync,
 * launches again and starts the queue service by hand. It then loads a camera picture and opens
 * the first route's visit card. Each test taps links, shoots through the shadowed camera and
 * answers dialogs, then checks rows with SQL and polls the online server's visitphotos/index.tsv,
 * because the queue sends in the background. tearDown stops both servers and clears the queue
 * database again.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.EquipOrdersTest.back;
import static com.velbetra.agent.forms.EquipOrdersTest.click;
import static com.velbetra.agent.forms.EquipOrdersTest.rowLink;
import static com.velbetra.agent.forms.EquipOrdersTest.rows;
import static com.velbetra.agent.forms.EquipOrdersTest.scalar;
import static com.velbetra.agent.forms.EquipOrdersTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.velbetra.agent.forms.OnSyncService.LongTaskService;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.OnSyncServer;
import stubs.server.SyncServer;

/** The manager's visit photos, from the visit card: taken with the camera, stored, sent online, deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = PictureCamera.class)
public class VisitPhotosTest {
    /**
     * Serves the full sync in setUp; stopped in tearDown.
     */
    private SyncServer server;
    private OnSyncServer online;
    /**
     * Folder the online server writes into; receivedIndex reads visitphotos/index.tsv from it.
     */
    private File onlineData;
    /**
     * The visit card of the route list's row 1, opened in setUp; both tests start from it.
     */
    private RouteDescribe card;

    @Before
    public void setUp() throws Exception {
        // Run again in tearDown, so the queue database does not carry over from one test to the
        // next.
        LongTaskServiceTest.forgetQueueDatabase();
        onlineData = SyncedStart.copyOfOnlineData();
        // Port 0 is passed, so the server's address is read back from getUrl when the app is
        // configured, never assumed.
        online = new OnSyncServer(0, onlineData);
        online.start();
        server = new SyncServer(0, SyncedStart.copyOfSyncData());
        server.start();
        // Besides the sync server and the manager, the app gets the online server's URL, the
        // online queue switched on and Wi-Fi-only sending off, so the queue can send on the test's
        // network.
        SyncedStart.configure(server.getUrl(), SyncedStart.MANAGER, "<key name=\"OnlineServerUrl\" value=\"" + online.getUrl() + "\"/>"
                + "<key name=\"IsOnlineQueueEnabled\" value=\"true\"/><key name=\"OnlineSyncWifiOnly\" value=\"false\"/>");
        // The first launch only syncs; the visit card and its photo rows come from this sync data.
        SyncedStart.fullSync(SyncedStart.openSync(SyncedStart.launch()));
        // The next start checks the run password (none is set), which lets the online queue run.
        StartForm start = SyncedStart.launch();
        // Must follow the second launch, because startQueueService takes the service start that
        // launch recorded.
        startQueueService();
        // Every shot taken in the test returns this 320 by 240 picture, written to a fresh temp
        // file.
        PictureCamera.picture = PictureCamera.makePicture(Files.createTempFile("shot", ".jpg").toFile(), 320, 240, 0x2E7D32);
        start.findViewById(R.id.btn_route_list).performClick();
        RouteList routes = started(start, RouteList.class);
        rowLink(routes, "dataGrid.lnkDescribe", 1);
        card = started(routes, RouteDescribe.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        online.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /** The system's part of startService: the app's online queue service is created and started. */
    static void startQueueService() {
        // Robolectric records startService calls without running them; this method plays the
        // system's part for the queue service.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent queue = null;
        // Drains every recorded service start, so the last LongTaskService intent wins and none
        // stays queued for a later call; if none is found the service is built with a null intent.
        for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null; )
            if (LongTaskService.class.getName().equals(i.getComponent().getClassName())) queue = i;
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        org.robolectric.Robolectric.buildService(LongTaskService.class, queue).create().startCommand(0, 1);
    }

    /** Waits for the camera that the form opens in the background. */
    private static void cameraOpened(TakeCameraPicture take) throws InterruptedException {
        // Polls up to 200 times 20 ms, about 4 seconds, idling the main looper each round until
        // mCamera is set; on timeout it returns without failing.
        for (int i = 0; i < 200 && take.mCamera == null; i++) {
            SyncedStart.idle();
            Thread.sleep(20);
        }
        // One more idle runs main-looper work queued after the camera field was set and before the
        // first click.
        SyncedStart.idle();
    }

    /**
     * Waits for the camera, presses take then save, and idles so the save's main-thread work
     * finishes before the caller checks anything.
     */
    static void shoot(TakeCameraPicture take) throws InterruptedException {
        cameraOpened(take);
        take.findViewById(R.id.takePhoto_layout).performClick();
        take.findViewById(R.id.savePhoto_layout).performClick();
        SyncedStart.idle();
    }

    private String receivedIndex() throws Exception {
        File index = new File(onlineData, "visitphotos/index.tsv");
        // Files.readAllBytes throws if the online server has not created the file yet, and
        // waitForIndex passes that on.
        return new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for the online queue to hand its commands to the stand-in. */
    private String waitForIndex(boolean withPhoto) throws Exception {
        // Loops until whether the index mentions InfoTypeId=14002 matches withPhoto, up to 300
        // rounds of 100 ms, about 30 seconds; on timeout it still returns the index, so the
        // caller's assertion fails showing what arrived.
        for (int i = 0; i < 300 && receivedIndex().contains("InfoTypeId=14002") != withPhoto; i++) {
            SyncedStart.idle();
            Thread.sleep(100);
        }
        return receivedIndex();
    }

    @Test
    public void aPhotoTakenForAVisitsQuestionIsMarkedSentOnlineAndDeleted() throws Exception {
        SyncedStart.operation(card, "actionBar.lnkPhotos");
        SchedulePhotoInfoForm photos = started(card, SchedulePhotoInfoForm.class);
        // The visit's photo questions: two rows, and row 1 is the shelf photo.
        assertEquals(2, rows(photos).getRowsCount());
        assertEquals("Фото полки с товаром", rows(photos).getField("RowName", 1));

        rowLink(photos, "dataGrid.lnkTake", 1);
        SchedulePhotoTake take = started(photos, SchedulePhotoTake.class);
        shoot(take);
        back(photos, take);
        // After the shot, the InfoFormRow answer for visit 5003 and info type 14002 turns from
        // empty to "1".
        assertEquals("1", scalar("SELECT InfoValue FROM InfoFormRow WHERE CRMJobScheduleId = 5003 AND InfoTypeId = 14002"));
        String index = waitForIndex(true);
        // The index is the failure message, so a missing entry shows what the online server did
        // receive.
        assertTrue(index, index.contains("CRMJobScheduleId=5003&InfoTypeId=14002"));

        rowLink(photos, "dataGrid.lnkDelete", 1);
        // The delete link asks first; lastMessage must equal the localized question.
        assertEquals(photos.getFormManager().str("dbr_Schedule_DeletePhotoQuestion"), EquipOrdersTest.lastMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        // Confirming the delete sets the answer back to "0".
        assertEquals("0", scalar("SELECT InfoValue FROM InfoFormRow WHERE CRMJobScheduleId = 5003 AND InfoTypeId = 14002"));
        index = waitForIndex(false);
        // waitForIndex(false) waits for the online server to drop the entry.
        assertTrue(index, !index.contains("InfoTypeId=14002"));
    }

    @Test
    public void photosKeptForAVisitAreListedShownAndDeletedAndAnUnsavedShotIsDropped() throws Exception {
        SyncedStart.operation(card, "actionBar.lnkPhotoList");
        SchedulePhotoList list = started(card, SchedulePhotoList.class);
        // No photos are kept for the visit before the test.
        assertEquals(0, rows(list).getRowsCount());

        // The camera form stays open after a save; a shot not saved is dropped when the answer is no.
        click(list, "actionBar.lnkTake");
        TakeSchedulePhoto take = started(list, TakeSchedulePhoto.class);
        shoot(take);
        // After a save the take button is visible again, so the form stays open for another shot.
        assertEquals(View.VISIBLE, take.findViewById(R.id.takePhoto_layout).getVisibility());
        take.findViewById(R.id.takePhoto_layout).performClick();
        take.findViewById(R.id.close_form_layout).performClick();
        assertEquals(take.getFormManager().str("dbr_SavePhotoBeforeExitQuestion"), EquipOrdersTest.lastMessage());
        // Answering no to the save question drops the second, unsaved shot.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SyncedStart.idle();
        back(list, take);
        // Only the saved shot is listed.
        assertEquals(1, rows(list).getRowsCount());
        // The CRC column must equal the decoded byte size of the base64 Image: length times 3/4,
        // less 1 for each trailing '='. For example "QUJDRA==" gives 8*3/4 = 6, minus 1 and 1, so
        // 4 bytes.
        assertEquals(scalar("SELECT length(Image) * 3 / 4 - (Image LIKE '%=') - (Image LIKE '%==') FROM CRMJobScheduleImage WHERE CRMJobScheduleId = 5003"),
                rows(list).getField("CRC", 0).toString());

        // The photo opens from the list, read from the database.
        rowLink(list, "dataGrid.lnkView", 0);
        SchedulePhotoView view = started(list, SchedulePhotoView.class);
        // A BitmapDrawable shows that the stored image decoded into a bitmap.
        assertTrue(((ImageView) view.findViewById(R.id.touch_viewer)).getDrawable() instanceof BitmapDrawable);

        // Deleted after the question, it is gone from the list and the database.
        rowLink(list, "dataGrid.lnkDelete", 0);
        assertEquals(list.getFormManager().str("dbr_Schedule_DeletePhotoQuestion"), EquipOrdersTest.lastMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        assertEquals(0, rows(list).getRowsCount());
        // Counts the whole table, so no image row may remain for any visit.
        assertEquals("0", scalar("SELECT COUNT(*) FROM CRMJobScheduleImage"));
    }
}
