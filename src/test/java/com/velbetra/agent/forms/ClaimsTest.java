/*
 * Runs a whole technician session through to answering a claim. It starts a sync server and an
 * online server on copies of their data, configures the app, runs a full sync, and opens the
 * outlet list. From there it opens the first claim and adds one camera photo and two gallery
 * pictures, then deletes one picture and opens the photo viewer. Finally it saves a response,
 * waits for the send queue to deliver the photos to the online server's index, and opens the next
 * claim. MediaScanner answers content queries under the media store authority from files in the
 * Pictures folder. Each run resets the queue database both before and after.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.EquipOrdersTest.click;
import static com.velbetra.agent.forms.EquipOrdersTest.rowLink;
import static com.velbetra.agent.forms.EquipOrdersTest.rows;
import static com.velbetra.agent.forms.EquipOrdersTest.scalar;
import static com.velbetra.agent.forms.EquipOrdersTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.OnSyncServer;
import stubs.server.SyncServer;

/** The technician answers an outlet's claim, from the executor's outlet list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = FileImageDecoder.class)
public class ClaimsTest {
    /**
     * Kept as fields so tearDown can stop both servers after each test.
     */
    private SyncServer server;
    private OnSyncServer online;

    @After
    public void tearDown() throws Exception {
        server.stop();
        online.stop();
        // Runs both here and at the start of the test, so no queued items carry over between runs.
        LongTaskServiceTest.forgetQueueDatabase();
    }

    @Test
    public void claimIsAnsweredAndTheNextOneOpens() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        java.io.File onlineData = SyncedStart.copyOfOnlineData();
        online = new OnSyncServer(0, onlineData);
        online.start();
        server = SyncedStart.serve(SyncedStart.copyOfSyncData(), SyncedStart.TECHNICIAN);
        // The extra key points the app at the online server, which receives the uploaded photos.
        SyncedStart.configure(server.getUrl(), SyncedStart.TECHNICIAN, "<key name=\"OnlineServerUrl\" value=\"" + online.getUrl() + "\"/>");
        // The sync's end, confirmed, applies the server's settings: the send queue runs by itself.
        SyncedStart.fullSync(SyncedStart.openSync(SyncedStart.launch()));
        // Lets the work posted to the main looper by the sync finish before the launcher starts.
        EquipOrdersTest.idle();
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        // The start form is built from the intent that the password-check launcher started.
        StartForm start = Robolectric.buildActivity(StartForm.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The queue service is started before any claim is saved, so uploads can run on their own.
        VisitPhotosTest.startQueueService();
        start.findViewById(R.id.btn_trade_point_list_rep).performClick();
        TradePointListREP outlets = started(start, TradePointListREP.class);

        // Follows the claim link of the outlet list's first row.
        rowLink(outlets, "dataGrid.lnkClaim", 1);
        android.content.Intent open = shadowOf(outlets).getNextStartedActivity();
        ComplainDescribe claim = Robolectric.buildActivity(ComplainDescribe.class, open).setup().visible().get();
        EquipOrdersTest.idle();
        // The claim text comes from the synced data copy.
        assertEquals("Витрина не охлаждает, продукция портится", rows(claim).getField("TaskText"));
        assertEquals("CL-18001", claim.getIntent().getStringExtra("PointId"));

        // The camera writes the photo where the claim asked; it joins the claim's photo strip.
        Robolectric.buildContentProvider(MediaScanner.class).create(android.provider.MediaStore.AUTHORITY);
        claim.findViewById(R.id.iv_add_photo_camera).performClick();
        android.content.Intent camera = shadowOf(claim).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The claim supplies the output URI. The test writes a 64 × 48 JPEG there before returning
        // RESULT_OK, and the strip then holds 1 photo.
        android.net.Uri shot = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = claim.getContentResolver().openOutputStream(shot)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(claim).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        EquipOrdersTest.idle();
        assertEquals(1, claim.claimPhotoFragment._photoAdapter.getCount());

        // Two pictures from the device's gallery; a long press on the first of them opens the strip's menu, which deletes it.
        for (String name : new String[]{"door.jpg", "shelf.jpg"}) {
            // Each picture is written into the Pictures folder under its name. The gallery
            // result's URI ends with that name, which MediaScanner.query maps back to the file.
            PictureCamera.makePicture(new java.io.File(MediaScanner.pictures(), name), 64, 48, 0x1565C0);
            claim.findViewById(R.id.iv_add_photo_gallery).performClick();
            android.content.Intent pick = shadowOf(claim).getNextStartedActivity();
            shadowOf(claim).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(
                    android.net.Uri.parse("content://" + android.provider.MediaStore.AUTHORITY + "/external/images/media/" + name)));
            EquipOrdersTest.idle();
        }
        assertEquals(3, claim.claimPhotoFragment._photoAdapter.getCount());
        // Position 1 is the first gallery picture, since the camera photo sits at 0. Clicking the
        // menu's item 0 deletes it, taking the count from 3 to 2.
        shadowOf(SyncedStart.longPress((android.view.ViewGroup) claim.findViewById(R.id.claim_photo_grid), 1)).clickOnItem(0);
        assertEquals(2, claim.claimPhotoFragment._photoAdapter.getCount());

        // A tap on the first opens the photo viewer on the claim's photos.
        android.widget.AdapterView<?> strip = (android.widget.AdapterView<?>) claim.findViewById(R.id.claim_photo_grid);
        // A plain tap on position 0 opens the viewer; the test reads the started intent.
        strip.performItemClick(null, 0, 0);
        android.content.Intent view = shadowOf(claim).getNextStartedActivity();
        com.velbetra.agent.forms.PhotoGallery.PhotoSwipeActivity viewer = Robolectric.buildActivity(
                com.velbetra.agent.forms.PhotoGallery.PhotoSwipeActivity.class, view).create().get();
        assertEquals("CL-18001", view.getStringExtra("PointId"));
        // One page for each of the 2 photos left on the strip.
        assertEquals(2, ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.view_pager)).getAdapter().getCount());

        rows(claim).setField("ResponseText", "Заменён термостат");
        rows(claim).setField("IsComplete", 1);
        // Saving finishes the claim. The outlet list is then given result code 1, as when the
        // claim returns to it.
        click(claim, "actionBar.lnkSave");
        assertTrue(claim.isFinishing());
        shadowOf(outlets).receiveResult(open, 1, null);
        EquipOrdersTest.idle();
        // Concatenating the two columns checks the response text and the completion flag with a
        // single query.
        assertEquals("Заменён термостат/1", scalar("SELECT ResponseText || '/' || IsComplete FROM ClientAddressTask WHERE PointId = 'CL-18001'"));
        // The camera's photo and the gallery's one that is left go to the stand-in through the send queue, which runs by itself.
        java.io.File index = new java.io.File(onlineData, "photos/index.tsv");
        // Polls for up to 300 × 100 ms, about 30 seconds, until the index file exists and has at
        // least three lines.
        for (int i = 0; i < 300 && (!index.exists() || new String(java.nio.file.Files.readAllBytes(index.toPath())).split("\n").length < 3); i++) {
            EquipOrdersTest.idle();
            Thread.sleep(100);
        }
        String sent = new String(java.nio.file.Files.readAllBytes(index.toPath()));
        // The remaining gallery picture must appear and the deleted "door" must not, with exactly
        // three lines in the index.
        assertTrue(sent, sent.contains("fllshelf.jpg") && !sent.contains("door") && sent.split("\n").length == 3);
        // Every queued upload has been sent.
        assertEquals(0, new com.velbetra.agent.forms.OnSyncService.PersistentQueue().getItemsCountForUpload());

        // After the answer is saved, the same link opens the next claim, CL-18002.
        rowLink(outlets, "dataGrid.lnkClaim", 1);
        assertEquals("CL-18002", rows(started(outlets, ComplainDescribe.class)).getField("PointId"));
    }

    /** The device's media provider, as the platform's camera intent asks it to scan the target file;
     *  its gallery's pictures, named by the last part of their address, are the files of the Pictures folder. */
    public static class MediaScanner extends android.content.ContentProvider {
        /**
         * Creates the public Pictures folder if it is missing, so pictures can be written into it.
         */
        static java.io.File pictures() {
            java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            return dir;
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the projection, selection and order, and returns one row whose DATA column
            // is the Pictures file named by the URI's last segment; ".../media/shelf.jpg" gives
            // Pictures/shelf.jpg.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{new java.io.File(pictures(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        /**
         * The remaining provider operations do nothing and return null or 0.
         */
        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
