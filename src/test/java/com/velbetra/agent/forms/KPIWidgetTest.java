/*
 * Runs a full sync with OnlineServerUrl pointing at a local OnSync server, then acts as the home
 * screen. It creates a two-KPI widget, checks that the provider info names KPIWidgetConfig as its
 * configure activity, opens that activity and waits for the KPI list. It ticks both KPIs and
 * saves. After alarms fire, it checks the widget's titles and fact-over-plan text, then taps the
 * first KPI and checks the details activity and the recalculated values. tearDown stops both
 * servers and clears the static KpiParametersList and the queue database, so no state carries into
 * the next test.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetra.agent.forms.KpiWidget.KPIDetailsInfo;
import com.velbetra.agent.forms.KpiWidget.KPIWidgetConfig;
import com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater;
import com.velbetra.agent.forms.KpiWidget.Widgets.KPIWidgetX2;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.server.OnSyncServer;
import stubs.server.SyncServer;

/** A KPI widget on the home screen after a Full sync, with the KPIs of the OnSync stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class KPIWidgetTest {
    private SyncServer server;
    private OnSyncServer online;

    @After
    public void tearDown() throws Exception {
        server.stop();
        online.stop();
        KpiWidgetUpdater.KpiParametersList = null;
        LongTaskServiceTest.forgetQueueDatabase();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The configure activity that the provider's info names, as the home screen reads it. */
    private static String configureActivity(Application app, int providerInfo) throws Exception {
        // Advances the parser to the first start tag, the provider info's root element, and reads
        // its android:configure attribute. The loop has an empty body.
        XmlResourceParser xml = app.getResources().getXml(providerInfo);
        while (xml.next() != XmlResourceParser.START_TAG) ;
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
    }

    @Test
    public void aConfiguredWidgetShowsTheChosenKPIsAndATapShowsOnesDetails() throws Exception {
        // The queue database is forgotten before the servers start, so the run begins without a
        // queue left by an earlier test.
        LongTaskServiceTest.forgetQueueDatabase();
        online = new OnSyncServer(0, SyncedStart.copyOfOnlineData());
        online.start();
        server = new SyncServer(0, SyncedStart.copyOfSyncData());
        server.start();
        // Configures the sync with the MANAGER profile, plus an extra key that points
        // OnlineServerUrl at the local OnSync server.
        SyncedStart.configure(server.getUrl(), SyncedStart.MANAGER, "<key name=\"OnlineServerUrl\" value=\"" + online.getUrl() + "\"/>");
        SyncedStart.fullSync(SyncedStart.openSync(SyncedStart.launch()));
        Application app = RuntimeEnvironment.getApplication();

        // The home screen adds the two-KPI widget and opens the configure activity its provider names.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(KPIWidgetX2.class, R.layout.kpi_widget_x2);
        assertEquals(KPIWidgetConfig.class.getName(), configureActivity(app, R.xml.kpi_widget_x2_info));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, KPIWidgetConfig.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        KPIWidgetConfig config = Robolectric.buildActivity(KPIWidgetConfig.class, configure).setup().visible().get();
        ListView list = (ListView) config.findViewById(R.id.lvCheckBox);
        // Polls up to 200 times, 50 ms apart (about 10 s), and finds the list view again on each
        // pass, until its adapter holds rows.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            SyncedStart.idle();
            Thread.sleep(50);
            list = (ListView) config.findViewById(R.id.lvCheckBox);
        }

        // The agent's two KPIs from the stand-in are offered; both are ticked and saved.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // getView with no view to reuse builds a fresh row for position i. Its checkbox is
            // ticked before saving.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(i == 0 ? "Визиты за день" : "Заказы за день", text(row, R.id.list_element_text));
            ((CheckBox) row.findViewById(R.id.list_element_checkbox)).setChecked(true);
        }
        config.findViewById(R.id.btn_save_widget_config).performClick();
        assertTrue(config.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());
        // Firing the app's scheduled alarms runs the widget update that fills the views checked
        // below.
        SyncedStart.fireAlarms(app);

        // The widget shows both KPIs with the stand-in's fact over plan.
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Визиты", text(widget, R.id.title_kpi_1));
        // Fact and plan are formatted with %.2f in the default locale and joined by a newline, so
        // 3.0 and 5.0 read as "3.00\n5.00" where the decimal separator is a dot.
        assertEquals(String.format("%.2f\n%.2f", 3.0, 5.0), text(widget, R.id.info_kpi_1));
        assertEquals("Заказы", text(widget, R.id.title_kpi_2));

        // A tap on the first KPI recalculates it from the synced day (one of two visits done) and
        // opens its details.
        widget.findViewById(R.id.rl_kpi_1).performClick();
        SyncedStart.idle();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(KPIDetailsInfo.class.getName(), details.getComponent().getClassName());
        // A second round of alarms redraws the widget after the tap. The first KPI then shows 1.00
        // over 2.00.
        SyncedStart.fireAlarms(app);
        assertEquals(String.format("%.2f\n%.2f", 1.0, 2.0), text(widgets.getViewFor(widgetId), R.id.info_kpi_1));
        KPIDetailsInfo info = Robolectric.buildActivity(KPIDetailsInfo.class, details).setup().get();
        assertTrue(text(info.getWindow().getDecorView(), R.id.kpi_details_info).contains("Визиты за день"));
    }
}
