package com.velbetra.agent.FormEngine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.velbetra.agent.DataItem.DataItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A form built from FormElementSettings.List rows binds its elements and runs their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class FormManagerTest {

    private static final String FORM = "RegionOutletsForm";

    @Before
    public void setUp() throws Exception {
        FormDatabase.create(RuntimeEnvironment.getApplication());
        FormDatabase.method("FormElementSettings.List",
                "select ElementId, ApplicationVersion, ElementType, MethodName, DisplayField, Rules,"
                        + " DependentElements, ExtendedData, ValueField, LinkedFormId, LineOrder"
                        + " from FormElement where FormId = #FormId# order by LineOrder");
        FormDatabase.method("Region.List", "select RegionId, Name from Region order by RegionId");
        FormDatabase.method("Outlet.List",
                "select OutletId, Name, Sales from Outlet where RegionId = #RegionId# order by OutletId");
        FormDatabase.column("Region.List", "RegionId", null, 1, 1, 1, 0, null);
        FormDatabase.column("Region.List", "Name", null, 1, 0, 0, 1, null);
        FormDatabase.column("Outlet.List", "OutletId", null, 1, 1, 1, 0, null);
        FormDatabase.column("Outlet.List", "Name", null, 1, 0, 0, 1, "AllowSort");
        FormDatabase.column("Outlet.List", "Sales", null, 0, 0, 0, 2, "AllowSort");

        FormDatabase.element(FORM, "regionCombo", "ComboBox", "Region.List", null, "RegionId=RegionId", null, 1);
        FormDatabase.element(FORM, "outletGrid", "Grid", "Outlet.List", null, null, "regionCombo", 2);
        FormDatabase.element(FORM, "toolbar.lnkSouth", "ActionLink", null, "South", "RegionId=$2", null, 3);

        FormDatabase.insert("Region", "RegionId, Name", 1, "North");
        FormDatabase.insert("Region", "RegionId, Name", 2, "South");
        FormDatabase.insert("Outlet", "OutletId, RegionId, Name, Sales", 10, 1, "Kiosk", 30);
        FormDatabase.insert("Outlet", "OutletId, RegionId, Name, Sales", 11, 1, "Bakery", 70);
        FormDatabase.insert("Outlet", "OutletId, RegionId, Name, Sales", 20, 2, "Market", 50);
        FormDatabase.load();
    }

    private static String names(DataItem item) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < item.getRowsCount(); i++)
            s.append(i == 0 ? "" : ",").append(item.getField("Name", i));
        return s.toString();
    }

    @Test
    public void elementsBindToTheFormFieldsAndFillFromTheirMethods() {
        RegionOutletsForm form = Robolectric.buildActivity(RegionOutletsForm.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("North,South", names(form.regionCombo.getDataItem()));
        assertEquals(0, form.regionCombo.getSelectedIndex());
        assertEquals("Kiosk,Bakery", names(form.outletGrid.getDataItem()));
        assertEquals(1, form.toolbar.getChildCount());
    }
}
