/*
 * HorizontalListView is filled with eight items 100 pixels wide inside a 300 by 40 frame, dragged
 * left, and then long-pressed. Touch events are dispatched directly, with the main looper advanced
 * between them so time-based gesture handling sees real gaps. After the drag the first visible
 * position is 2, and a long press at x 150 then hits item 3 and marks it selected.
 */
package com.velbetra.agent.Controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The photo strip: items side by side, dragging scrolls, a long press marks the item. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class HorizontalListViewTest {

    /**
     * Shared by the touch and layout helpers; set at the start of the test.
     */
    private HorizontalListView list;

    /**
     * Every event is at y 20, the middle of the 40-pixel strip. The shared downTime ties the moves
     * and the up to one gesture, and the event time is the current clock.
     */
    private void touch(int action, long downTime, float x) {
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 20, 0));
    }

    /**
     * Runs pending main-looper work before measuring and laying out at 300 by 40, so the children
     * reflect the current scroll offset.
     */
    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 40);
    }

    @Test
    public void dragScrollsAndLongPressMarksTheItemUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < 8; i++)
            photos.add("photo" + i);
        list = new HorizontalListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView == null ? new TextView(getContext()) : (TextView) convertView;
                // A fixed 100-pixel width per item means three items fill the 300-pixel strip.
                view.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setText(getItem(position));
                return view;
            }
        });
        final int[] longPressed = {-1};
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            longPressed[0] = position;
            return false;
        });
        activity.setContentView(list);
        layout();
        assertEquals(0, list.getFirstVisiblePosition());
        // Child 1 spans x 100 to 199.
        assertEquals("photo1", ((TextView) list.getChildAt(1)).getText());

        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, 250);
        // Ten moves from 230 down to 50, 10 ms apart, carry the finger 200 pixels left of the down
        // at 250.
        for (int x = 230; x >= 50; x -= 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(MotionEvent.ACTION_MOVE, down, x);
        }
        // The finger rests before it lifts, so the strip does not fling on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(MotionEvent.ACTION_MOVE, down, 50);
        touch(MotionEvent.ACTION_UP, down, 50);
        layout();
        // Scrolling 200 pixels over 100-pixel items puts item 2 at the left edge.
        assertEquals(2, list.getFirstVisiblePosition());

        down = SystemClock.uptimeMillis();
        // With item 2 at 0 to 99 after the scroll, x 150 lands on item 3.
        touch(MotionEvent.ACTION_DOWN, down, 150);
        // Holding past the long-press timeout fires the long click before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_UP, down, 150);
        // The listener returns false, yet the item is still marked as selected.
        assertEquals(3, longPressed[0]);
        assertEquals(3, list.getSelectedViewId());
        assertEquals("photo" + longPressed[0], ((TextView) list.getSelectedView()).getText());
    }
}
