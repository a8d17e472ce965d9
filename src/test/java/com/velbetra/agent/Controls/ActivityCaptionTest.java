/*
 * ActivityCaption's filter drawer is driven by tapping its handle with synthetic touch events, and
 * the caption is laid out again at 480 wide after each step. A tap opens the drawer only while at
 * least one filter is visible, and opening it makes the caption taller. hideFilterPanel closes the
 * drawer and restores the original height. setUp installs KeyResources as the string source before
 * the caption is built.
 */
package com.velbetra.agent.Controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velbetra.agent.forms.R;

import SyncClient.MnGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The form caption's filter drawer (ActivityCaption on MultiDirectionSlidingDrawer). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ActivityCaptionTest {

    private Activity activity;
    private ActivityCaption caption;
    private MultiDirectionSlidingDrawer drawer;

    @Before
    public void setUp() {
        // The string source is installed before the caption is created, so any text the caption
        // looks up resolves to its key.
        MnGlobals.createInstance(new KeyResources());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        caption = new ActivityCaption(activity);
        activity.setContentView(caption);
        drawer = (MultiDirectionSlidingDrawer) caption.findViewById(R.id.drawer);
        layout();
    }

    /**
     * Runs main-looper work due within one second, then measures at exactly 480 wide and at most
     * 800 high and lays out at the measured height. The height checks read the result of this
     * call.
     */
    private void layout() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        caption.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        caption.layout(0, 0, 480, caption.getMeasuredHeight());
    }

    /**
     * A down and an up 50 ms apart at the handle's centre make a tap rather than a drag; layout
     * then updates the measured height.
     */
    private void tapHandle() {
        View handle = drawer.getHandle();
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        layout();
    }

    @Test
    public void handleTapOpensTheFilterRowsOnlyWhenAFilterIsVisible() {
        // Height with the drawer closed, the baseline for the later height checks.
        int closedHeight = caption.getMeasuredHeight();
        tapHandle();
        assertFalse("locked without filters", caption.isFilterPanelOpened());

        caption.addFilter("filter.name", "Name", new EditText(activity));
        tapHandle();
        assertTrue(caption.isFilterPanelOpened());
        assertEquals(View.VISIBLE, drawer.getContent().getVisibility());
        assertTrue("the rows push the form down", caption.getMeasuredHeight() > closedHeight);
        // The open rows lie above the handle.
        assertTrue(drawer.getContent().getBottom() <= drawer.getHandle().getTop());

        // Hiding the only filter locks the handle again, but a tap does not close a drawer that is
        // already open; only hideFilterPanel closes it.
        caption.setFilterVisibility("filter.name", false);
        tapHandle();
        assertTrue("locked again, stays open", caption.isFilterPanelOpened());
        caption.hideFilterPanel();
        layout();
        assertFalse(caption.isFilterPanelOpened());
        assertEquals(View.GONE, drawer.getContent().getVisibility());
        assertEquals(closedHeight, caption.getMeasuredHeight());
    }
}
