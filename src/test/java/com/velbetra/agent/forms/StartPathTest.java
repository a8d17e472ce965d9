/*
 * Follows the launch path: the password-check launcher must start StartForm, whose buttons are
 * then checked before any sync. With no data, Reports shows a dialog and starts nothing, while the
 * sync button starts Synchronization. A second test builds StartForm with the close-app extra and
 * passes if setup completes without throwing.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.velbetra.agent.Helpers.VelbetraApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartPathTest {

    @Test
    public void launcherReachesStartFormWhoseSyncButtonOpensSynchronization() {
        // The host application records any exception thrown while it starts, so a failed start
        // shows up here before any activity is built.
        assertNull(VelbetraApplication.getInitException());
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        // Robolectric records started intents instead of running them. setup() has already run
        // create, start and resume, so the launcher has forwarded by now.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StartForm.class.getName(), next.getComponent().getClassName());

        // The start screen is built from the recorded intent, so it receives whatever extras the
        // launcher put in.
        StartForm start = Robolectric.buildActivity(StartForm.class, next).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_route_list).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.btn_spare_parts).getVisibility());
        assertEquals("Синхронизация", ((android.widget.Button) start.findViewById(R.id.btn_syncform)).getText().toString());

        start.findViewById(R.id.btn_reports).performClick();
        // Without sync data, Reports only shows this message. The null that follows proves no
        // activity was started.
        assertEquals("Нет данных. Выполните синхронизацию.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(start).getNextStartedActivity());

        start.findViewById(R.id.btn_syncform).performClick();
        // getNextStartedActivity takes intents off a queue. Reports queued none, so the next
        // intent is the sync screen's.
        assertEquals(Synchronization.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitRequestThatReachesTheStartScreenLeavesItWithoutACrash() {
        // The drawer menu's Выход sends the start screen MN_CLOSE_APP; the screen still resumes.
        Intent close = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), StartForm.class).putExtra("MN_CLOSE_APP", true);
        // setup() runs create through resume with the extra. The test only needs this to finish
        // without an exception.
        StartForm start = Robolectric.buildActivity(StartForm.class, close).setup().get();
        assertNotNull(start);
    }
}
