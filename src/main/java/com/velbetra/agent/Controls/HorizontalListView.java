/*
 * Shows adapter items side by side and scrolls them horizontally, keeping as child views only the
 * items that overlap the visible width. Touch events reach a gesture detector, which moves the
 * target offset nextX directly on drag or drives a Scroller on fling, and each change requests a
 * layout. onLayout does the real work: it clamps the target to 0..maxX, drops children that would
 * leave the view, fills gaps at both ends from the adapter, then shifts every child by the
 * difference between the old and new offsets. Dropped views are queued and handed back to the
 * adapter as convert views, and data-set changes arrive through a registered observer that flags
 * or resets the state for the next layout.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Horizontally scrolling list of adapter views (the photo strip of ClaimPhotoFragment). Items
 * are laid out left to right at their measured width and the full height of the list; the strip
 * scrolls by drag and fling. A tap calls the item click listener, a long press remembers the
 * item (getSelectedViewId) and calls the item long click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /** Adapter position of the first child view. */
    private int firstPosition = 0;
    /** Scroll offset of the strip, in pixels from its start. */
    private int currentX = 0;
    /**
     * Target scroll offset for the next layout; gestures and the Scroller write it, and onLayout
     * clamps it and copies it into currentX.
     */
    private int nextX = 0;
    /**
     * Largest scroll offset; it stays unbounded until the last adapter item has been added as a
     * child.
     */
    private int maxX = Integer.MAX_VALUE;
    /** Left edge of the first child, relative to the view. */
    private int displayOffset = 0;
    /**
     * Set by a long press or setSelection; -1 means none.
     */
    private int selectedViewId = -1;
    private boolean dataChanged = false;

    /**
     * Views taken out of the layout, reused as convert views for the next items the adapter
     * builds.
     */
    private final LinkedList<View> removedViews = new LinkedList<View>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only flags the change, so that onLayout can rebuild the children while keeping the
            // scroll position.
            dataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // The data is no longer valid, so the list starts over from the first item with no
            // scroll.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // Moving the observer keeps notifications from the old adapter away from this list.
        if (adapter != null)
            adapter.unregisterDataSetObserver(dataObserver);
        adapter = newAdapter;
        if (adapter != null)
            adapter.registerDataSetObserver(dataObserver);
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // Turns the adapter position into a child index; when the item is not among the current
        // children the index is out of range and getChildAt gives null.
        return selectedViewId < 0 ? null : getChildAt(selectedViewId - firstPosition);
    }

    @Override
    public void setSelection(int position) {
        selectedViewId = position;
    }

    /** Adapter position of the item last long-pressed, or -1. */
    public int getSelectedViewId() {
        return selectedViewId;
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    /**
     * Shared by setAdapter, the invalidation callback and a data-changed layout; besides the
     * scroll state it stops any fling and discards the recycled views, since they were built for
     * the old data.
     */
    private synchronized void reset() {
        firstPosition = 0;
        currentX = 0;
        nextX = 0;
        displayOffset = 0;
        maxX = Integer.MAX_VALUE;
        scroller.forceFinished(true);
        removeAllViewsInLayout();
        removedViews.clear();
    }

    private void addAndMeasureChild(View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null)
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The child is added before it is measured; position -1 appends it and 0 prepends it.
        addViewInLayout(child, viewPos, params, true);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A positive fixed width is used exactly; otherwise the child is measured unconstrained
        // and keeps its natural width. Height is always exactly the inner height, floored at 0
        // before the first layout.
        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null)
            return;

        // Rebuilds from position 0, then treats the old offset as a pending scroll: with currentX
        // 0 and nextX the old value, dx below is minus that value, so the children are shifted
        // back to where they were.
        if (dataChanged) {
            int oldX = currentX;
            reset();
            nextX = oldX;
            dataChanged = false;
        }

        if (scroller.computeScrollOffset())
            nextX = scroller.getCurrX();
        // Reaching either end stops a fling there.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }

        // dx is negative when scrolling towards later items: with currentX 100 and nextX 140 it is
        // -40, and every child moves 40 pixels left. Removal and filling test each edge at its
        // position after this shift, so the order remove, fill, position matters.
        int dx = currentX - nextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        currentX = nextX;

        // Each layout posts the next one until the Scroller finishes, so a fling advances frame by
        // frame.
        if (!scroller.isFinished())
            post(requestLayoutRunnable);
    }

    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    private void fillList(int dx) {
        // With no children both fills start at edge 0. The right side is filled first, so the left
        // fill measures from the first child it produced.
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null)
            edge = child.getRight();
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null)
            edge = child.getLeft();
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        int position = firstPosition + getChildCount();
        while (rightEdge + dx < getWidth() && position < adapter.getCount()) {
            View child = adapter.getView(position, removedViews.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            // The last item's right edge gives the largest offset: with currentX 0, three
            // 150-pixel items and a 300-pixel view, rightEdge is 450 and maxX becomes 150. Content
            // narrower than the view gives 0.
            if (position == adapter.getCount() - 1)
                maxX = Math.max(currentX + rightEdge - getWidth(), 0);
            position++;
        }
        if (adapter.getCount() == 0)
            maxX = 0;
    }

    private void fillListLeft(int leftEdge, int dx) {
        // Prepends earlier items while a gap shows at the left; displayOffset moves left by each
        // width, so positionItems places the new first child before the old one.
        while (leftEdge + dx > 0 && firstPosition > 0) {
            firstPosition--;
            View child = adapter.getView(firstPosition, removedViews.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A first child whose right edge would be at or left of 0 after the shift is dropped, for
        // example right edge 30 with dx -40. Its width moves into displayOffset so the remaining
        // children keep their places.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            removedViews.offer(child);
            removeViewInLayout(child);
            firstPosition++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        while (child != null && child.getLeft() + dx >= getWidth()) {
            removedViews.offer(child);
            removeViewInLayout(child);
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() == 0)
            return;
        // Children are laid out back to back, starting at displayOffset plus this frame's shift.
        displayOffset += dx;
        int left = displayOffset;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(left, top, left + width, top + child.getMeasuredHeight());
            left += width;
        }
    }

    public synchronized void scrollTo(int x) {
        // Animates from the current target to x; onLayout then follows the Scroller and clamps the
        // result to 0..maxX.
        scroller.startScroll(nextX, 0, x - nextX, 0);
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, even one a child consumed, so a drag that starts on an
        // item still scrolls the strip.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }

    /**
     * Taps and long presses are the gesture detector's; the view's own long-click handling would
     * open a registered context menu on every long press, whatever the item listener decides.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /** Index of the child under the point, or -1. */
    private int childIndexAt(float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) x, (int) y))
                return i;
        }
        return -1;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling; returning true lets the detector receive the rest of
            // the gesture.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (HorizontalListView.this) {
                // The velocity is negated because a leftward fling, with negative velocity, must
                // raise the offset towards later items; 0..maxX bounds the fling.
                scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (HorizontalListView.this) {
                // distanceX is positive when the finger moves left, which scrolls towards later
                // items.
                nextX += (int) distanceX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int index = childIndexAt(e.getX(), e.getY());
            if (index >= 0) {
                int position = firstPosition + index;
                OnItemClickListener listener = getOnItemClickListener();
                if (listener != null)
                    listener.onItemClick(HorizontalListView.this, getChildAt(index), position, adapter.getItemId(position));
                OnItemSelectedListener selectedListener = getOnItemSelectedListener();
                // The tap also counts as a selection for an item-selected listener.
                if (selectedListener != null)
                    selectedListener.onItemSelected(HorizontalListView.this, getChildAt(index), position, adapter.getItemId(position));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int index = childIndexAt(e.getX(), e.getY());
            if (index >= 0) {
                int position = firstPosition + index;
                // Stored before the listener runs, so that getSelectedViewId already returns this
                // item inside the listener.
                selectedViewId = position;
                OnItemLongClickListener listener = getOnItemLongClickListener();
                if (listener != null)
                    listener.onItemLongClick(HorizontalListView.this, getChildAt(index), position, adapter.getItemId(position));
            }
        }
    };
}
