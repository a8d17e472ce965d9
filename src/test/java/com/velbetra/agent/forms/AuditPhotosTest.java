/*
 * Drives the audit agent's photo flow against two local servers: a sync server for the starting
 * Full sync and an online server that stores queued photos in its data folder. Setup clears the
 * queue database, starts both servers on free ports, writes their addresses and the online-queue
 * keys into the configuration and runs a Full sync. The main test walks from the route to a visit
 * card, a questionnaire and its photo gallery. There it feeds the gallery a camera shot and a
 * picture from a content provider, deletes one, swipes through the rest, then waits for the online
 * server's photo index to list what was sent. A second test opens the swipe viewer directly on
 * files kept in the claim photo cache.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.AuditWorkplaceTest.next;
import static com.velbetra.agent.forms.AuditWorkplaceTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.FormEngine.FormElementMultiGrid;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;
import com.velbetra.agent.forms.PhotoGallery.AuditPhotoGalleryActivity;
import com.velbetra.agent.forms.PhotoGallery.PhotoSwipeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.OnSyncServer;
import stubs.server.SyncServer;

/** The audit agent's photos of a questionnaire row: from the camera and the gallery, deleted, swiped and sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = FileImageDecoder.class)
public class AuditPhotosTest {
    private SyncServer server;
    private OnSyncServer online;
    /**
     * The folder the online server writes into; receivedIndex reads photos/index.tsv from it.
     */
    private File onlineData;

    /** The device's gallery: the one picture that the test put there. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider, not the test; the test sets it before
         * registering the provider, and query returns it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its uri, projection or selection, returns one row whose DATA
            // column holds path, so the gallery resolves any picked uri to that one file.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The write methods do nothing: insert returns null, and delete and update report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The queue database is cleared before and after each test so queued items from one test
        // never reach another test's servers.
        LongTaskServiceTest.forgetQueueDatabase();
        onlineData = SyncedStart.copyOfOnlineData();
        // Port 0 lets each server take a free port; the real address is read back with getUrl when
        // the configuration is written.
        online = new OnSyncServer(0, onlineData);
        online.start();
        server = new SyncServer(0, SyncedStart.copyOfSyncData());
        server.start();
        // The extra keys give the online server's address, switch the online queue on and let it
        // send without Wi-Fi, so queued photos go to the local online server.
        SyncedStart.configure(server.getUrl(), SyncedStart.AUDIT, "<key name=\"OnlineServerUrl\" value=\"" + online.getUrl() + "\"/>"
                + "<key name=\"IsOnlineQueueEnabled\" value=\"true\"/><key name=\"OnlineSyncWifiOnly\" value=\"false\"/>");
        // The Full sync fills the local database that the route and its forms read.
        SyncedStart.fullSync(SyncedStart.openSync(SyncedStart.launch()));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        online.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    private static CustomGrid page(InfoFormAudit form, int page) {
        ViewPager pager = (ViewPager) form.findViewById(R.id.viewPager);
        // The questionnaire's pages are grids held by the pager's adapter; index 0 is the first
        // page of questions.
        return (CustomGrid) ((FormElementMultiGrid.MultiGridFragmentAdapter) pager.getAdapter()).getGrids().get(page);
    }

    /** The camera or gallery app that the form started, answering with a picture. */
    private static void answer(Activity form, Intent picked) {
        // get, not peek, removes the request from the queue, so each call answers the next request
        // still waiting; picked may be null, as for a camera that wrote its output file itself.
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, picked);
        // Idling lets the activity handle the result and finish any work it posted before the test
        // checks anything.
        SyncedStart.idle();
    }

    private String receivedIndex() throws Exception {
        File index = new File(onlineData, "photos/index.tsv");
        // Returns empty text until the server has written the index, so the polling loop can call
        // contains without a null check.
        return index.exists() ? new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void photosOfADefectComeFromTheCameraAndTheGalleryAreSwipedAndSent() throws Exception {
        // The next start checks the run password (none is set), which lets the online queue run.
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        // The launcher's first started intent opens the audit route.
        RouteListAudit route = Robolectric.buildActivity(RouteListAudit.class, shadowOf(launcher).getNextStartedActivity()).setup().visible().get();
        VisitPhotosTest.startQueueService();
        SyncedStart.idle();
        // Navigation item 1 switches the route to the second date, whose first line opens the
        // visit card.
        route.onNavigationItemSelected(1, 1);
        SyncedStart.idle();
        tapRow(route.linesGrid, 0);
        ScheduleAudit card = next(route, ScheduleAudit.class);
        ((ViewPager) card.findViewById(R.id.audit_fragments)).setCurrentItem(1);
        SyncedStart.idle();
        // Tapping the audit icon of SKU row 0 starts the questionnaire.
        AuditWorkplaceTest.tapField((CustomGrid) card.getFormManager().getElementByName("skuGrid").getView(), 0, R.id.fldIsAuditIconLayout);
        ActivityController<InfoFormAudit> questionnaire = Robolectric.buildActivity(InfoFormAudit.class, shadowOf(card).getNextStartedActivity()).setup().visible();
        InfoFormAudit form = questionnaire.get();
        SyncedStart.idle();

        // The first question's long-press menu: a photo from the camera, which writes the file it was handed.
        CustomGrid questions = page(form, 0);
        AuditWorkplaceTest.tapField(questions, 0, R.id.fldInfoTypeName);
        FormElementActionLinkGrid camera = (FormElementActionLinkGrid) form.getFormManager().getElementByName("viewPager.lnkPhotoCamera");
        // The camera link acts on the row whose key it is given; row 0's key ties the photos to
        // the first question.
        camera.setRowKey(questions.getDataItem().getRowAsKey(0));
        camera.onClick(null);
        AuditPhotoGalleryActivity gallery = next(form, AuditPhotoGalleryActivity.class);
        // The questionnaire is paused while the gallery is in front and resumed before it is used
        // again.
        questionnaire.pause();
        // peek, not get, leaves the camera request in the queue so answer can still take it.
        ShadowActivity.IntentForResult shot = shadowOf(gallery).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        File taken = Files.createTempFile("camera", ".jpg").toFile();
        byte[] bytes = PictureCamera.makePicture(taken, 640, 480, 0xC62828);
        // The bytes go to the EXTRA_OUTPUT uri that the gallery handed to the camera, the way a
        // camera app writes its shot; that is why the answer carries no data.
        try (java.io.OutputStream out = gallery.getContentResolver().openOutputStream((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(bytes);
        }
        answer(gallery, null);
        GridView photos = (GridView) gallery.findViewById(R.id.photo_grid);
        // The camera shot is now the gallery's one photo.
        assertEquals(1, photos.getAdapter().getCount());

        // One more from the gallery; the same picture again is refused.
        File picture = new File(taken.getParentFile(), "shelf.jpg");
        PictureCamera.makePicture(picture, 320, 240, 0x1565C0);
        // The path is set before the provider is registered under the test.gallery authority, so
        // the picked uri resolves to shelf.jpg.
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        Uri picked = Uri.parse("content://test.gallery/images/1");
        gallery.getFormManager().getElementByName("actionBar.lnkGallery").onClick(null);
        assertEquals(Intent.ACTION_PICK, shadowOf(gallery).peekNextStartedActivityForResult().intent.getAction());
        answer(gallery, new Intent().setData(picked));
        assertEquals(2, photos.getAdapter().getCount());
        // Picking the same uri a second time is refused with the repeat message, and the count
        // stays at 2.
        gallery.onAddPhotoFromGallery(null);
        answer(gallery, new Intent().setData(picked));
        assertEquals(gallery.getFormManager().str("dbr_PhotoGallery_RepeatAddPhotoError"), EquipOrdersTest.lastMessage());
        assertEquals(2, photos.getAdapter().getCount());

        // A long press on the gallery's picture (the second) opens its menu, which deletes it; a tap swipes through what is left.
        shadowOf(SyncedStart.longPress(photos, 1)).clickOnItem(0);
        assertEquals(1, photos.getAdapter().getCount());
        assertFalse(((File) photos.getAdapter().getItem(0)).getName().contains("shelf"));
        // A tap on position 0 starts the swipe viewer, whose pager shows the one photo left.
        photos.getOnItemClickListener().onItemClick(photos, null, 0, 0);
        PhotoSwipeActivity swipe = next(gallery, PhotoSwipeActivity.class);
        assertEquals(1, ((ViewPager) swipe.findViewById(R.id.view_pager)).getAdapter().getCount());

        // Accepted, the row counts its photo and the photo goes to the stand-in through the queue.
        SyncedStart.tapHome(gallery);
        assertTrue(gallery.isFinishing());
        // Once the gallery is accepted, the question's row in WorkReportInfoQA counts one photo.
        assertEquals("1", EquipOrdersTest.scalar("SELECT CntPhoto FROM WorkReportInfoQA WHERE InfoTypeId = "
                + questions.getDataItem().getField("InfoTypeId", 0)));
        // Polls up to 300 times at 100 ms, about 30 seconds plus idle time, until the index
        // mentions "QA"; idling lets the queue's main-thread work run.
        for (int i = 0; i < 300 && !receivedIndex().contains("QA"); i++) {
            SyncedStart.idle();
            Thread.sleep(100);
        }
        // The index must hold two newline-separated entries; its whole text is the failure
        // message.
        assertEquals(receivedIndex(), 2, receivedIndex().split("\n").length);

        // Back in the questionnaire, the row with a photo opens its photos without asking the camera.
        AuditWorkplaceTest.back(gallery, form);
        // The gallery's result has reached the form, and the form is resumed so it shows the
        // stored photo count.
        questionnaire.resume();
        SyncedStart.idle();
        // The grid is fetched again so the checks read the page as it is after the resume.
        questions = page(form, 0);
        assertEquals("1", String.valueOf(questions.getDataItem().getField("CntPhoto", 0)));
        AuditWorkplaceTest.tapField(questions, 0, R.id.fldInfoTypeName);
        camera.setRowKey(questions.getDataItem().getRowAsKey(0));
        while (shadowOf(form).getNextStartedActivity() != null) ;
        camera.onClick(null);
        gallery = next(form, AuditPhotoGalleryActivity.class);
        // With a photo already on the row, the gallery opens without starting the camera.
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());
        assertEquals(1, ((GridView) gallery.findViewById(R.id.photo_grid)).getAdapter().getCount());
    }

    @Test
    public void aReadOnlyViewerWithoutAnImageListPagesThroughTheLocalPhotos() throws Exception {
        // The viewer opened read-only before the server listed any image shows the photos kept on the device.
        File catalog = new File(SyncClient.MnGlobals.parameters().ClaimPhotoCachePath + "/CurrentClaim");
        catalog.mkdirs();
        PictureCamera.makePicture(new File(catalog, "fll1.jpg"), 64, 48, 0x1565C0);
        // Read-only mode with no image list extra makes the viewer page through the local files.
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PhotoSwipeActivity.class)
                .putExtra("ReadOnlyMode", true).putExtra("CurrentCatalogName", "/CurrentClaim");
        PhotoSwipeActivity swipe = Robolectric.buildActivity(PhotoSwipeActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) swipe.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        // Position 0 yields an ImageView for the one file in the folder.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof android.widget.ImageView);
    }
}
