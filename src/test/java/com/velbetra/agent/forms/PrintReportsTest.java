/*
 * Drives the report list of a synced start screen to the print form and checks the bytes that
 * reach a Bluetooth printer's socket. receive gives each print a fresh socket whose output is
 * piped to a reader thread. That thread collects the bytes and sets the printed flag once the
 * app's end closes. print types the copies, presses Print and polls until a new message dialog
 * appears or that flag is set. The expected bytes are the page files the app writes, which pages
 * concatenates; rasterRows and contains look inside them. Two small tests cover a data source with
 * no rows and a PclWriter that is run twice.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import SyncClient.MnGlobals;

import com.velbetra.agent.forms.PhotoGallery.PreviewPrintPhotoSwipeActivity;
import com.velbetra.mobile.printing.PrinterOutput.PclWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reports printed on the Bluetooth printer chosen in the search screen; the socket's bytes are the print. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PrintReportsTest {
    /**
     * The MAC address that receive and the search screen both use, so the socket the app opens is
     * the one being read.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private ReportList list;

    @Before
    public void setUp() throws Exception {
        // Grants the Bluetooth permissions and enables the adapter before the reports button is
        // pressed, so the print form finds Bluetooth usable.
        StartForm start = SyncedStart.syncedStart(SyncedStart.copyOfSyncData());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start.findViewById(R.id.btn_reports).performClick();
        // Builds the report list from the intent that the button click started.
        list = Robolectric.buildActivity(ReportList.class, shadowOf(start).getNextStartedActivity()).setup().get();
        SyncedStart.idle();
    }

    @After
    public void tearDown() throws Exception {
        SyncedStart.stopSynced();
    }

    /**
     * Linear search of the list's grid for the row whose ReportId matches. An unknown id fails the
     * test with that id as its message.
     */
    private int row(String reportId) {
        for (int i = 0; i < ReportsTest.grid(list).getRowsCount(); i++)
            if (reportId.equals(ReportsTest.grid(list).getDataRow(i).getByName("ReportId"))) return i;
        throw new AssertionError(reportId);
    }

    /** Presses Print and waits until the report is built and the press has had its answer. */
    private static AlertDialog print(PrintReports form, String copies) throws InterruptedException {
        // Waits up to 200 rounds of idle plus 50 ms, about ten seconds. It stops early when a new
        // non-progress dialog appears or the reader thread has seen the socket close.
        SyncedStart.reach((EditText) form.findViewById(R.id.etCopyQuantity)).setText(copies);
        // The dialog shown before the press is remembered, so an older message is not taken for
        // this press's answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        SyncedStart.reach(form.findViewById(R.id.btnPrintingStartPortrait)).performClick();
        for (int i = 0; i < 200 && !answered(before) && !printed; i++) {
            SyncedStart.idle();
            Thread.sleep(50);
        }
        // Returns null when the wait ended without a new message, for example because printing
        // went through.
        return answered(before) ? ShadowAlertDialog.getLatestAlertDialog() : null;
    }

    /** A message other than the progress of the build or the connection. */
    private static boolean answered(AlertDialog before) {
        AlertDialog now = ShadowAlertDialog.getLatestAlertDialog();
        // Identity comparison with the earlier dialog. ProgressDialog is a subclass of
        // AlertDialog, so it is excluded by type.
        return now != before && !(now instanceof android.app.ProgressDialog);
    }

    /**
     * Written by the reader thread and read by the polling loop in print, hence volatile.
     */
    private static volatile boolean printed;

    /** What the printer receives on its socket, read while the app writes. */
    private static Thread receive(ByteArrayOutputStream into) throws Exception {
        // Each connection gets a new socket, as from a real device.
        org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket", null);
        // The UUID must match the one the app asks for, so that this socket's shadow is the one
        // carrying the pipe.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // A 64 KiB (1 << 16) pipe buffer lets the app write a whole page before the reader drains
        // it.
        java.io.PipedInputStream sink = new java.io.PipedInputStream(1 << 16);
        shadowOf(socket).setOutputStream(new java.io.PipedOutputStream(sink));
        printed = false;
        Thread reader = new Thread(() -> {
            byte[] b = new byte[8192];
            try {
                // Copies until read returns -1 when the app closes its end, or until the pipe
                // throws. In both cases printed is set afterwards.
                for (int n; (n = sink.read(b)) >= 0; ) into.write(b, 0, n);
            } catch (Exception e) {
                // the app closed its end
            }
            printed = true;
        });
        reader.start();
        return reader;
    }

    private static byte[] pages(String extension) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The app's page files sit in the !pcl folder of external storage. They are sorted by path
        // name so the pages join in name order.
        File[] files = new File(Environment.getExternalStorageDirectory(), "!pcl").listFiles((d, n) -> n.endsWith(extension));
        java.util.Arrays.sort(files);
        for (File f : files) all.write(Files.readAllBytes(f.toPath()));
        return all.toByteArray();
    }

    /** Raster rows of a PCL job: each ESC*b<n>W carries n bytes of one row. */
    private static int rasterRows(byte[] pcl) {
        String text = new String(pcl, StandardCharsets.ISO_8859_1);
        int rows = 0;
        // Scanning starts at ESC*r1A. Each ESC*b<n>W counts one row, and the n data bytes after it
        // are skipped so binary row data is never read as a command. For example, ESC*b2W followed
        // by 2 bytes moves at to just past those 2 bytes. ESC*rC, where group 1 is null, or the
        // end of the text returns the count.
        for (int at = text.indexOf("\u001B*r1A"); ; rows++) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\u001B\\*b(\\d+)W|\u001B\\*rC").matcher(text);
            // find(at) resets the matcher and searches from index at onward.
            if (!m.find(at) || m.group(1) == null) return rows;
            at = m.end() + Integer.parseInt(m.group(1));
        }
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    @Test
    public void reportIsRenderedPreviewedAndPrintedOnTheChosenPrinter() throws Exception {
        // A printed report's row offers Print, not Open; other rows the other way round.
        com.velbetra.agent.FormEngine.FormElementActionLinkGrid open = (com.velbetra.agent.FormEngine.FormElementActionLinkGrid) list.getFormManager().getElementByName("dataGrid.lnkOpen");
        com.velbetra.agent.FormEngine.FormElementActionLinkGrid printLink = (com.velbetra.agent.FormEngine.FormElementActionLinkGrid) list.getFormManager().getElementByName("dataGrid.lnkPrint");
        // A row's key is given to both links, then each link's visibility is compared with the
        // expected kind of that row.
        for (String id : new String[]{"Debts", "BalancePrint"}) {
            open.setRowKey(ReportsTest.grid(list).getRowAsKey(row(id)));
            printLink.setRowKey(ReportsTest.grid(list).getRowAsKey(row(id)));
            assertEquals(id.equals("Debts"), !open.isNotVisible());
            assertEquals(id.equals("BalancePrint"), !printLink.isNotVisible());
        }
        // Opens the print form through the Print link of the BalancePrint row.
        PrintReports form = ReportsTest.link(list, "dataGrid.lnkPrint", row("BalancePrint"), PrintReports.class);

        // The phone shows one set of buttons and names the kind of report.
        assertEquals(false, form.findViewById(R.id.btnPrintingStartLandscape).isShown());
        // shown joins the texts the spinner shows, each followed by a bar.
        assertEquals("Задолженность (принтер PCL)|", SyncedStart.shown(SyncedStart.reach(form.findViewById(R.id.cbReportType))));

        // No printer chosen yet: the report is built, and printing is refused.
        assertEquals(MnGlobals.str("dbr_print_errorPrinterNotFound"), SyncedStart.message(print(form, "1")));

        // The preview shows the rendered pages.
        form.findViewById(R.id.btnPreviewPortrait).performClick();
        // Preview starts the photo swipe activity with the list of rendered page files; here that
        // is one non-empty file.
        Intent preview = shadowOf(form).getNextStartedActivity();
        assertEquals(PreviewPrintPhotoSwipeActivity.class.getName(), preview.getComponent().getClassName());
        ArrayList<String> shown = preview.getStringArrayListExtra("ListPaths");
        assertEquals(1, shown.size());
        assertTrue(new File(shown.get(0)).length() > 0);
        PreviewPrintPhotoSwipeActivity pages = Robolectric.buildActivity(PreviewPrintPhotoSwipeActivity.class, preview).setup().get();
        assertEquals("1", ((android.widget.TextView) pages.findViewById(R.id.lblCountPages)).getText().toString());

        // The search screen lists a found printer; choosing it makes it the printer.
        SyncedStart.reach(form.findViewById(R.id.btnPrinterSearchPortrait)).performClick();
        SearchBluetoothDevicesActivity search = Robolectric.buildActivity(SearchBluetoothDevicesActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
        shadowOf(found).setName("Office PCL");
        android.os.Parcel printerClass = android.os.Parcel.obtain();
        // The device class is written into a Parcel and read back, because BluetoothClass is
        // created here from a parcel.
        printerClass.writeInt(android.bluetooth.BluetoothClass.Device.Major.IMAGING | 0x80);
        printerClass.setDataPosition(0);
        shadowOf(found).setBluetoothClass(android.bluetooth.BluetoothClass.CREATOR.createFromParcel(printerClass));
        // Marking the device as bonded is what lets its row read as paired.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(found));
        // The found broadcast is sent to the search activity, which adds the device to its list.
        search.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        SyncedStart.idle();
        ListView devices = (ListView) search.findViewById(R.id.devicesList);
        // Its row names it, shows a printer's image and marks it paired.
        assertEquals("Office PCL|" + PRINTER + "|сопряжено|", SyncedStart.shown(devices.getChildAt(0)));
        assertTrue(devices.getChildAt(0).findViewById(R.id.device_type_image).isShown());
        devices.performItemClick(null, 0, 0);
        // Choosing the row asks for confirmation, and the positive button stores the device as the
        // printer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        assertEquals(PRINTER, MnGlobals.parameters().getPrinterMacAddress());

        // Back on the print form, Print sends the PCL of the rendered page to the printer's socket, as many times as the copies typed.
        form.onResume();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The socket is set up before Print, so the app's connection gets the piped stream.
        Thread reader = receive(received);
        print(form, "2");
        // Waits up to ten seconds for the reader thread to finish, meaning the app closed the
        // socket.
        reader.join(10000);
        byte[] pcl = received.toByteArray();
        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        twice.write(pages(".pcl"));
        twice.write(pages(".pcl"));
        // Two copies are two sends of the same page files, so the socket holds the PCL bytes twice
        // over.
        assertArrayEquals(twice.toByteArray(), pcl);
        // Reads the first 60 bytes as ASCII to check that the job opens with the PJL header.
        String head = new String(pcl, 0, 60, StandardCharsets.US_ASCII);
        assertTrue(head, head.startsWith("\u001B%-12345X@PJL JOB"));
        // rasterRows counts ESC*b<n>W transfers from the first ESC*r1A until ESC*rC.
        assertEquals(800, rasterRows(pcl));
        // The raster end, the printer reset and the job exit must follow each other directly.
        assertTrue(contains(pcl, "\u001B*rC\u001BE\u001B%-12345X".getBytes(StandardCharsets.US_ASCII)));

        // The text report goes to the same printer as Epson FX text in code page 866.
        PrintReports text = ReportsTest.link(list, "dataGrid.lnkPrintText", row("BalancePrintFx"), PrintReports.class);
        received = new ByteArrayOutputStream();
        reader = receive(received);
        AlertDialog textAnswer = print(text, "1");
        // A successful text print shows no message, so any dialog that appears becomes the failure
        // text.
        if (textAnswer != null) throw new AssertionError(SyncedStart.message(textAnswer));
        reader.join(10000);
        byte[] fx = received.toByteArray();
        assertArrayEquals(pages(".txt"), fx);
        // The job must begin with ESC @, bytes 27 and 64.
        assertArrayEquals(new byte[]{27, 64}, java.util.Arrays.copyOf(fx, 2));
        // The Cyrillic texts are searched for in their Cp866 encoding, the code page of the text
        // printout.
        assertTrue(contains(fx, "Задолженность точек".getBytes("Cp866")));
        assertTrue(contains(fx, "Магазин".getBytes("Cp866")));
        // The last byte must be 12, the ASCII form feed.
        assertEquals(12, fx[fx.length - 1]);
    }

    @Test
    public void aStaticFieldOfAnEmptyDataSourceIsBlank() {
        // No message has this id, so the data source has no rows.
        com.velbetra.agent.Helpers.MADataContext context = new com.velbetra.agent.Helpers.MADataContext();
        // No message has id -1, so the provider's Message.Describe source is built over no rows.
        context.set("MessageId", -1);
        Common.PrintReportDataProvider data = new Common.PrintReportDataProvider(list, context, null);
        assertEquals(0, data.getRowCount("Message.Describe"));
        // Asking for field Subject of row 0 of the empty source gives null rather than failing.
        assertEquals(null, data.getFieldValue("Message.Describe", 0, "Subject"));
    }

    @Test
    public void aPageEncodedAgainGivesTheSamePcl() throws Exception {
        // A 16 x 2 all-black page is enough to exercise PclWriter's encoding.
        Bitmap page = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLACK);
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        new PclWriter(300).create(first, page);
        new PclWriter(300).create(second, page);
        // Two writers at 300 given the same bitmap must produce identical bytes, so the output
        // depends only on its input.
        assertArrayEquals(first.toByteArray(), second.toByteArray());
    }
}
