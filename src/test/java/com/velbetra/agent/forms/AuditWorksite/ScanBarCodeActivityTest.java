/*
 * Checks that the audit scan form looks a scanned barcode up in the Ware table through a stored
 * query, and hands back the matching row or nothing. scanAndSelect reuses the capture helpers: it
 * feeds the form one camera frame, presses the first result button, and reads what the form left
 * in the application context. The table, its row and the stored query must exist before the
 * storage is initialized.
 */
package com.velbetra.agent.forms.AuditWorksite;

import static com.velbetra.agent.forms.BarCodeScan.CaptureActivityTest.exec;
import static com.velbetra.agent.forms.BarCodeScan.CaptureActivityTest.initApplication;
import static com.velbetra.agent.forms.BarCodeScan.CaptureActivityTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.ViewGroup;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanBarCodeActivityTest {

    /**
     * Each call builds a fresh activity, so the two scans in the test share nothing but the
     * database and the context entry "OutputFormParams", which is read only after the click.
     */
    private static DataKey scanAndSelect(String code) throws Exception {
        ScanBarCodeActivity activity = Robolectric.buildActivity(ScanBarCodeActivity.class).setup().get();
        scan(activity, code);
        ((ViewGroup) activity.findViewById(R.id.result_button_view)).getChildAt(0).performClick();
        return (DataKey) VelbetraApplication.Current().getContext().get("OutputFormParams");
    }

    @Test
    public void scannedWareIsHandedBackAndAnUnknownCodeHandsBackNone() throws Exception {
        initApplication();
        exec("create table Ware (WareId text, WareName text, BarCode text)");
        exec("insert into Ware (WareId, WareName, BarCode) values (?, ?, ?)", "W-1", "Juice 1L", "4600000000017");
        // The stored query filters on #BarCode#; the test expects the scanned text to fill it.
        exec("insert into SQLQuery (SelectId, SelectStmt) values (?, ?)", "CRMJobScheduleWareQAFindBuff.WareByBarCode",
                "select WareId, WareName from Ware where BarCode = #BarCode#");
        // Runs only after the table and the SQLQuery row are in place.
        VelbetraApplication.Current().getStorage().initialize();

        DataKey ware = (DataKey) scanAndSelect("4600000000017").getValue("WareRowFromBarCodeForm");
        assertEquals("Juice 1L", ware.getValue("WareName"));

        // A code with no Ware row still yields an output key, but its ware field is null.
        assertNull(scanAndSelect("4600000000099").getValue("WareRowFromBarCodeForm"));
    }
}
