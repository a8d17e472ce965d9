package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.SyncedStart.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import SyncClient.Common.SqlHelper;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.SyncServer;

/** After a Full sync from the shipped data, the start screen's route button shows the day's visits and opens a visit's card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class RouteFormFromStartTest {
    private SyncServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    @Test
    public void routeButtonShowsTheDaysVisitsAndOpensAVisitCard() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        server = SyncedStart.serve(SyncedStart.copyOfSyncData());

        // From the launcher to the start screen, and one Full sync on the sync screen.
        StartForm start = SyncedStart.launch();
        SyncedStart.fullSync(SyncedStart.openSync(start));

        // The shipped parameters keep the old route forms: the route button opens RouteList.
        start.findViewById(R.id.btn_route_list).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(RouteList.class.getName(), next.getComponent().getClassName());
        RouteList routes = Robolectric.buildActivity(RouteList.class, next).setup().get();
        idle();

        // The date list holds both route days; the latest one not after today is chosen, with its two visits.
        assertEquals(2, ((ComboBox) routes.findViewById(R.id.date_filter)).getDataItem().getRowsCount());
        Grid visits = (Grid) routes.findViewById(R.id.grid);
        assertEquals(2, visits.dataItem.getRowsCount());
        assertEquals("Магазин «Берёзка»", visits.dataItem.getDataRow(0).getByName("ClientAddressName"));
        assertEquals("Запланирован", visits.dataItem.getDataRow(1).getByName("StatusName"));

        // A visit's link opens its card with the visit's data.
        FormElementActionLinkGrid describe = (FormElementActionLinkGrid) routes.getFormManager().getElementByName("dataGrid.lnkDescribe");
        describe.setRowKey(visits.dataItem.getRowAsKey(0));
        describe.onClick(null);
        next = shadowOf(routes).getNextStartedActivity();
        assertEquals(RouteDescribe.class.getName(), next.getComponent().getClassName());
        RouteDescribe card = Robolectric.buildActivity(RouteDescribe.class, next).setup().get();
        idle();
        Grid visit = (Grid) card.findViewById(R.id.grid);
        assertEquals(1, visit.dataItem.getRowsCount());
        assertEquals("ул. Садовая, 12", visit.dataItem.getField("Location"));
        assertEquals("Выполнен", visit.dataItem.getField("DisplayName"));
        assertEquals("Магазин «Берёзка»", card.getFormManager().getContext().get("ClientAddressName"));

        // With UseOldRouteForms 0 the same button opens the map route form on the same visits.
        SqlHelper.ExecuteNonQuery("UPDATE Pars SET UseOldRouteForms = 0", false);
        start.findViewById(R.id.btn_route_list).performClick();
        next = shadowOf(start).getNextStartedActivity();
        assertEquals(RouteListMap.class.getName(), next.getComponent().getClassName());
        RouteListMap map = Robolectric.buildActivity(RouteListMap.class, next).setup().visible().get();
        idle();
        assertEquals(2, map.linesGrid.getDataItem().getRowsCount());
        assertEquals("Кафе «Пристань»", map.linesGrid.getDataItem().getField("ClientAddressName", 1));
    }
}
