/*
 * Checks that Robolectric loads the app's resources under a plain Application instead of the host
 * application: the ok string reads "OK" and app_name keeps a fixed generated id.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmokeTest {
    @Test
    public void resources() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        assertEquals("OK", r.getString(R.string.ok));
        assertEquals(0x7f0c000d, R.string.app_name);
    }
}
