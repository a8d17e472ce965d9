package com.velbetra.agent.forms.BarCodeScan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import SyncClient.Interfaces.IResourceAccessor;
import SyncClient.MnGlobals;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velbetra.agent.forms.R;

import java.lang.reflect.Field;
import java.util.Arrays;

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
        int width = 640, height = 480;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
        return frame;
    }

    private static Camera cameraOf(BaseCaptureActivity activity) throws Exception {
        Field field = activity.getCameraManager().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity.getCameraManager());
    }

    private static void waitFor(View view, int visibility) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (view.getVisibility() != visibility && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(visibility, view.getVisibility());
    }

    @Test
    public void previewFrameWithQrCodeIsDecodedAndShownThenScanningResumes() throws Exception {
        MnGlobals.createInstance(new IResourceAccessor() {
            public String get(String key) { return key; }
            public String getCurrentLocaleId() { return "ru"; }
            public void setCurentLocale(String localeId) { }
        });
        MnGlobals.getInstance().Pars.InitGlobalData(RuntimeEnvironment.getApplication());

        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
        activity.surfaceCreated(preview.getHolder());
        View resultView = activity.findViewById(R.id.result_view);
        assertEquals(View.GONE, resultView.getVisibility());

        shadowOf(cameraOf(activity)).invokePreviewCallback(frameWithQrCode("EQ-000042"));
        waitFor(resultView, View.VISIBLE);

        assertEquals("EQ-000042", ((TextView) activity.findViewById(R.id.contents_text_view)).getText().toString());
        assertEquals("QR_CODE", ((TextView) activity.findViewById(R.id.format_text_view)).getText().toString());
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.result_button_view);
        assertEquals("scan_select", ((TextView) buttons.getChildAt(0)).getText().toString());

        buttons.getChildAt(1).performClick();
        waitFor(resultView, View.GONE);
        // Scanning goes on: the next frame is asked for again.
        shadowOf(cameraOf(activity)).invokePreviewCallback(frameWithQrCode("EQ-000043"));
        waitFor(resultView, View.VISIBLE);
        assertEquals("EQ-000043", ((TextView) activity.findViewById(R.id.contents_text_view)).getText().toString());
    }
}
