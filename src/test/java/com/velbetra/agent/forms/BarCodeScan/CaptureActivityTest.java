/*
 * Tests the barcode capture screen and provides static helpers that other form tests import.
 * frameWithQrCode draws a QR code into a raw camera frame. scan hands the activity its preview
 * surface, pushes that frame through the shadow camera's preview callback, and polls until the
 * result view shows. exec and initApplication set up the application and a bare database holding
 * the stored-query tables. One test checks that a decoded code is shown and that scanning resumes.
 * The other checks that choosing a code stores it once per outlet and returns it.
 */
package com.velbetra.agent.forms.BarCodeScan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Common.CmnUtil;

import SyncClient.Common.SqlHelper;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import jsqlite.Stmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureActivityTest {

    /** A 640x480 NV21 preview frame (the camera's size) with the QR code of text in its middle. */
    private static byte[] frameWithQrCode(String text) throws Exception {
        // The frame must match the preview size that the camera callback expects.
        int width = 640, height = 480;
        // The matrix is asked for at 200 by 200 pixels; its real size is read back from the matrix
        // below.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter resolution,
        // so 640 × 480 = 307200 luma bytes plus 153600 chroma bytes gives 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 0xFF paints the whole picture white.
        Arrays.fill(frame, (byte) 0xFF);
        // Chroma 0x80 is neutral, which keeps the frame grey-scale.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // This centres the code: with a 200-wide matrix, left = (640 − 200) / 2 = 220 and top =
        // (480 − 200) / 2 = 140.
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
        return frame;
    }

    /** Plays the device: gives the scanner its surface and one camera frame, waits for the result. */
    public static void scan(BaseCaptureActivity activity, String text) throws Exception {
        // Calls the surface callback directly with the preview view's holder; cameraOf reads the
        // camera only after this.
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
        // Delivers the frame to whatever preview callback the activity has registered on the
        // shadow camera.
        shadowOf(cameraOf(activity)).invokePreviewCallback(frameWithQrCode(text));
        // The result view can show later than the callback returns, so waitFor keeps running the
        // main looper until it turns visible.
        waitFor(activity.findViewById(R.id.result_view), View.VISIBLE);
    }

    /**
     * Positions are bound from 1 and only as strings. The statement is stepped once, so this
     * helper suits DDL and single inserts or updates, not reading rows.
     */
    public static void exec(String sql, String... values) throws Exception {
        Stmt stmt = SqlHelper.CreateStatement(sql);
        for (int i = 0; i < values.length; i++) stmt.bind(i + 1, values[i]);
        stmt.step();
        stmt.close();
    }

    /** The application with an empty database holding only the stored-method tables. */
    public static void initApplication() throws Exception {
        // Both tables start empty. Tests insert their own SQLQuery rows before calling initialize
        // on the storage.
        VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
        SqlHelper.Init();
        exec("create table SQLQuery (SelectId text, SelectStmt text)");
        exec("create table SQLQueryColumn (SelectId text)");
    }

    private static Camera cameraOf(BaseCaptureActivity activity) throws Exception {
        // getDeclaredField looks only at fields declared on the manager's own runtime class, so it
        // throws NoSuchFieldException if "camera" is not declared there.
        Field field = activity.getCameraManager().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity.getCameraManager());
    }

    private static void waitFor(View view, int visibility) throws Exception {
        // Gives the result view up to 10 seconds to reach the wanted visibility.
        long end = System.currentTimeMillis() + 10000;
        while (view.getVisibility() != visibility && System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main looper. The sleep leaves time for any other
            // thread to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the deadline passed before the visibility changed.
        assertEquals(visibility, view.getVisibility());
    }

    @Test
    public void previewFrameWithQrCodeIsDecodedAndShownThenScanningResumes() throws Exception {
        initApplication();

        // setup runs create, start and resume, after which the result view is still hidden.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        View resultView = activity.findViewById(R.id.result_view);
        assertEquals(View.GONE, resultView.getVisibility());

        scan(activity, "EQ-000042");

        assertEquals("EQ-000042", ((TextView) activity.findViewById(R.id.contents_text_view)).getText().toString());
        assertEquals("QR_CODE", ((TextView) activity.findViewById(R.id.format_text_view)).getText().toString());
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.result_button_view);
        // The select button comes first; ScanBarCodeActivityTest clicks child 0 for the same
        // reason.
        assertEquals("scan_select", ((TextView) buttons.getChildAt(0)).getText().toString());

        // The second button dismisses the result; the test then expects the camera to take frames
        // again.
        buttons.getChildAt(1).performClick();
        waitFor(resultView, View.GONE);
        // Scanning goes on: the next frame is asked for again.
        shadowOf(cameraOf(activity)).invokePreviewCallback(frameWithQrCode("EQ-000043"));
        waitFor(resultView, View.VISIBLE);
        assertEquals("EQ-000043", ((TextView) activity.findViewById(R.id.contents_text_view)).getText().toString());
    }

    /**
     * The parameters reach the activity through the application context, under the key derived
     * from CaptureActivity's class. The intent only carries the flag "ParametersPassed" = 1.
     */
    private static CaptureActivity startWithAction(int action) throws Exception {
        DataKey params = new DataKey();
        params.set("action", action);
        params.set("ClientAddressId", "CA-7");
        VelbetraApplication.Current().getContext().set(CmnUtil.getInputFormParamsFieldName(CaptureActivity.class), params);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("ParametersPassed", 1);
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    private static Object rowCount() throws Exception {
        // Reads column N of the first and only row of the count.
        return SqlHelper.ExecuteMnQuery("select count(*) as N from WorkReportBarCode", false).Rows().get(0).getByName("N");
    }

    @Test
    public void selectedCodeIsStoredOnceForTheOutletAndReturned() throws Exception {
        initApplication();
        exec("create table WorkReportBarCode (ClientAddressId text, BarCode text)");
        // Both an update and an insert statement are registered. The loop below requires that
        // scanning the same code twice for outlet CA-7 leaves one row.
        exec("insert into SQLQuery (SelectId, SelectStmt) values (?, ?)", "WorkReportBarCode.Update",
                "update WorkReportBarCode set BarCode = #BarCode# where ClientAddressId = #ClientAddressId# and BarCode = #BarCode#");
        exec("insert into SQLQuery (SelectId, SelectStmt) values (?, ?)", "WorkReportBarCode.Insert",
                "insert into WorkReportBarCode (ClientAddressId, BarCode) values (#ClientAddressId#, #BarCode#)");
        VelbetraApplication.Current().getStorage().initialize();

        // Pass 0 stores the code and pass 1 repeats it, so a count of "1" after each pass shows
        // that the second selection adds no row.
        for (int pass = 0; pass < 2; pass++) {
            CaptureActivity activity = startWithAction(0);
            scan(activity, "EQ-000042");
            ((ViewGroup) activity.findViewById(R.id.result_button_view)).getChildAt(0).performClick();

            // Selecting finishes the activity with result code 1 and leaves the code in the
            // context's output key.
            assertTrue(activity.isFinishing());
            assertEquals(1, shadowOf(activity).getResultCode());
            DataKey output = (DataKey) VelbetraApplication.Current().getContext().get("OutputFormParams");
            assertEquals("EQ-000042", output.getValue("BarCode"));
            // The count is compared as text, whatever numeric type the query returns.
            assertEquals("1", String.valueOf(rowCount()));
        }
    }
}
