/*
 * MnImageView and MnViewPager are checked inside an activity. A 400 by 400 bitmap fills a 400 by
 * 400 page and is pinched with synthetic two-finger events. canScrollHorizontallyFroyo then
 * reports whether a horizontal drag belongs to the photo or to the pager, and resetZoom restores
 * the fitted state. A pager with two pages and a before-change rule that refuses shows that a page
 * change is undone.
 */
package com.velbetra.agent.Controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A photo page of the preview pager: pinch zoom, and the pager asks it before turning the page. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class MnImageViewTest {

    /**
     * Builds a two-finger event centred at (200, 200), with the fingers spread horizontally on
     * each side. At spread 50 they sit at x 150 and 250, and ids 0 and 1 let the gesture track
     * each finger across events.
     */
    private static MotionEvent pinch(long down, long time, int action, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + (i == 0 ? -spread : spread);
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state are zero, precision is 1 on both axes, and device id, edge flags,
        // source and flags are zero.
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aZoomedPhotoKeepsHorizontalDragsUntilTheZoomIsReset() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MnImageView page = new MnImageView(activity);
        page.setImageBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        // MATRIX scale type lets the view apply its own matrix for zooming.
        page.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
        activity.setContentView(page);
        page.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 400, 400);
        // The photo fits the view exactly, so there is nothing to pan and a drag goes to the
        // pager.
        assertFalse("fitted photo: the pager turns", page.canScrollHorizontallyFroyo(-1));

        long down = SystemClock.uptimeMillis();
        // The first finger goes down at x 150, matching finger 0 of the pinch at spread 50.
        MotionEvent first = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 200, 0);
        page.dispatchTouchEvent(first);
        // POINTER_DOWN with index 1 in the pointer-index bits marks the second finger joining.
        page.dispatchTouchEvent(pinch(down, down + 10,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        // The spread grows from 65 to 200 in steps of 15, so the finger gap widens from 100 to 400
        // pixels, fourfold, which zooms the photo in.
        for (int step = 1; step <= 10; step++)
            page.dispatchTouchEvent(pinch(down, down + 10 + step * 20, MotionEvent.ACTION_MOVE, 50 + step * 15));
        // The second finger lifts at the final spread of 200.
        page.dispatchTouchEvent(pinch(down, down + 250,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));

        // Zoomed in, the photo reaches past both edges, so drags in either direction pan it.
        assertTrue("zoomed photo: the drag pans it", page.canScrollHorizontallyFroyo(-1));
        assertTrue(page.canScrollHorizontallyFroyo(1));
        page.resetZoom();
        // After the reset the photo fits again and the pager gets the drag.
        assertFalse(page.canScrollHorizontallyFroyo(1));
    }

    @Test
    public void aPageChangeThatTheRulesRefuseReturnsToTheLastAcceptedPage() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MnViewPager pager = new MnViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() { return 2; }
            @Override
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        });
        activity.setContentView(pager);
        // The rule returns false, refusing every page change.
        pager.setRulesBeforeChangePage(() -> false);
        pager.setCurrentItem(1, false);
        // The move to page 1 was refused, so the pager is back on page 0.
        assertEquals(0, pager.getCurrentItem());
    }
}
