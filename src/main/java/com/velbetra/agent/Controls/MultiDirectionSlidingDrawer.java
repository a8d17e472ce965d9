/*
 * Slides a content view out from behind a handle, or back behind it, and moves both by openAmount,
 * which runs from 0 to the content's measured length along the sliding axis. Dragging, tapping and
 * the open and close methods only change openAmount, expanded and the content's visibility, then
 * request a layout. onMeasure clamps openAmount and sizes the drawer, and onLayout places the
 * handle and content from it. Animations drive openAmount through a ValueAnimator and end in
 * finishAt, which hides the content once it is fully closed. Only touches that go down on the
 * handle are intercepted; all others go to the children.
 */
package com.velbetra.agent.Controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.velbetra.agent.forms.R;

/**
 * Drawer of two children, a handle and a content view (named by the handle and content
 * attributes), that slides the content out of the handle's side in one of four directions:
 * topToBottom and leftToRight open towards the end of the drawer, bottomToTop and rightToLeft
 * towards its start. Dragging or tapping the handle (allowSingleTap) opens and closes it unless it
 * is locked.
 *
 * With an exact size the drawer lays its children out inside that size. With wrap_content along
 * the sliding axis it is as large as the handle plus the part of the content that is out, so it
 * pushes the views that follow it in a LinearLayout.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

    /**
     * Values of the direction attribute.
     */
    public static final int ORIENTATION_RTL = 0;
    public static final int ORIENTATION_BTT = 1;
    public static final int ORIENTATION_LTR = 2;
    public static final int ORIENTATION_TTB = 3;

    private static final int ANIMATION_DURATION = 250;

    private final int handleId;
    private final int contentId;
    private final int direction;
    /**
     * BTT and TTB slide along the height, the other two along the width. TTB and LTR put the
     * content before the handle, so opening moves the handle towards the end.
     */
    private final boolean vertical;
    private final boolean towardsEnd;
    /**
     * Extra distance that a fully closed handle is moved past the edge it rests on.
     */
    private final int bottomOffset;
    /**
     * Space kept free at the far end when onMeasure gives the content its room.
     */
    private final int topOffset;
    private final boolean allowSingleTap;
    private final boolean animateOnClick;
    private final int touchSlop;

    private View handle;
    private View content;

    /** How far the content is out, in pixels, 0 (closed) to contentExtent (opened). */
    private int openAmount = 0;
    /**
     * Content length along the sliding axis from its last measurement; it stays 0 until the
     * content has been measured while visible.
     */
    private int contentExtent = 0;
    private boolean expanded = false;
    private boolean locked = false;
    private boolean tracking = false;
    /**
     * Set once a tracked touch moves past the touch slop; until then, releasing counts as a tap.
     */
    private boolean dragged = false;
    /**
     * Raw coordinate and open amount at the down event; each move is measured from them.
     */
    private float downCoord;
    private int downOpenAmount;
    private ValueAnimator animator;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer, defStyle, 0);
        direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, ORIENTATION_BTT);
        bottomOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0f);
        topOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0f);
        allowSingleTap = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_allowSingleTap, true);
        animateOnClick = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_animateOnClick, true);
        handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
        contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
        a.recycle();
        if (handleId == 0)
            throw new IllegalArgumentException("The handle attribute is required and must refer to a valid child.");
        if (contentId == 0)
            throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
        vertical = direction == ORIENTATION_BTT || direction == ORIENTATION_TTB;
        towardsEnd = direction == ORIENTATION_TTB || direction == ORIENTATION_LTR;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setAlwaysDrawnWithCacheEnabled(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handleId);
        if (handle == null)
            throw new IllegalArgumentException("The handle attribute must refer to an existing child.");
        content = findViewById(contentId);
        if (content == null)
            throw new IllegalArgumentException("The content attribute must refer to an existing child.");
        // The drawer starts closed, and content that is GONE is neither measured nor laid out.
        content.setVisibility(View.GONE);
    }

    public View getHandle() {
        return handle;
    }

    public View getContent() {
        return content;
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean isOpened() {
        return expanded;
    }

    public boolean isMoving() {
        return tracking || (animator != null && animator.isRunning());
    }

    /** Opens at once, without animation. */
    public void open() {
        stopAnimation();
        content.setVisibility(View.VISIBLE);
        expanded = true;
        // Larger than any extent; onMeasure cuts it down to contentExtent, so opening works before
        // the content has ever been measured.
        openAmount = Integer.MAX_VALUE;
        requestLayout();
        invalidate();
    }

    /** Closes at once, without animation. */
    public void close() {
        stopAnimation();
        expanded = false;
        openAmount = 0;
        content.setVisibility(View.GONE);
        requestLayout();
        invalidate();
    }

    public void toggle() {
        if (expanded)
            close();
        else
            open();
    }

    public void animateToggle() {
        if (expanded)
            animateClose();
        else
            animateOpen();
    }

    public void animateOpen() {
        content.setVisibility(View.VISIBLE);
        expanded = true;
        if (contentExtent == 0) {
            // Not measured yet: nothing to animate.
            openAmount = Integer.MAX_VALUE;
            requestLayout();
            return;
        }
        animateTo(contentExtent);
    }

    public void animateClose() {
        expanded = false;
        animateTo(0);
    }

    private void stopAnimation() {
        if (animator != null) {
            // Listeners are removed first because cancelling a ValueAnimator also reports its end,
            // which would run finishAt with the old target.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    private void animateTo(final int target) {
        stopAnimation();
        // openAmount may still hold the oversize value set by open(), so the start value is cut to
        // the extent.
        int from = Math.min(openAmount, contentExtent);
        if (from == target) {
            finishAt(target);
            return;
        }
        animator = ValueAnimator.ofInt(from, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame only changes the amount; onMeasure and onLayout then place the views.
                openAmount = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before finishAt, so isMoving is false in the layout that finishAt
                // requests and onMeasure snaps an opened drawer to its full length.
                animator = null;
                finishAt(target);
            }
        });
        animator.start();
    }

    private void finishAt(int target) {
        openAmount = target;
        // Hidden only when fully closed, so the content stays drawn throughout a closing
        // animation.
        if (target == 0)
            content.setVisibility(View.GONE);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int axisMode = vertical ? heightMode : widthMode;
        int axisSize = vertical ? heightSize : widthSize;
        int crossSpec = vertical ? widthMeasureSpec : heightMeasureSpec;

        // The handle gets the drawer's own specs, and its length along the axis is subtracted from
        // the room left for the content.
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        int handleExtent = vertical ? handle.getMeasuredHeight() : handle.getMeasuredWidth();
        int handleCross = vertical ? handle.getMeasuredWidth() : handle.getMeasuredHeight();

        // Example: an exact height of 600, a handle of 50 and a topOffset of 20 leave 530 for the
        // content, given exactly with an exact height and as a limit with wrap_content. An
        // unspecified height leaves the content free.
        int room = axisMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 2
                : Math.max(axisSize - handleExtent - topOffset, 0);
        int contentCross = 0;
        if (content.getVisibility() != View.GONE) {
            int axisSpec = axisMode == MeasureSpec.EXACTLY
                    ? MeasureSpec.makeMeasureSpec(room, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(room, axisMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
            // The cross-axis size follows the content's own layout params, with no padding.
            int crossChildSpec = getChildMeasureSpec(crossSpec, 0,
                    vertical ? content.getLayoutParams().width : content.getLayoutParams().height);
            if (vertical)
                content.measure(crossChildSpec, axisSpec);
            else
                content.measure(axisSpec, crossChildSpec);
            contentExtent = vertical ? content.getMeasuredHeight() : content.getMeasuredWidth();
            contentCross = vertical ? content.getMeasuredWidth() : content.getMeasuredHeight();
        }
        // Keeps openAmount within 0..contentExtent, and keeps an opened drawer fully out while it
        // is neither dragged nor animated, even after the content changes size.
        if (openAmount > contentExtent || (expanded && !isMoving()))
            openAmount = contentExtent;
        if (openAmount < 0)
            openAmount = 0;

        // With an exact size the drawer keeps it. Otherwise it is the handle plus the part that is
        // out: a handle of 50 with the content out by 100 gives 150.
        int axis = axisMode == MeasureSpec.EXACTLY ? axisSize : handleExtent + openAmount;
        // Across the axis it is as large as the larger child, within the parent's spec.
        int cross = resolveSize(Math.max(handleCross, contentCross), crossSpec);
        if (vertical)
            setMeasuredDimension(cross, axis);
        else
            setMeasuredDimension(axis, cross);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = vertical ? b - t : r - l;
        int handleExtent = vertical ? handle.getMeasuredHeight() : handle.getMeasuredWidth();
        int handleStart, contentStart;
        if (towardsEnd) {
            // Towards the end, the content sits right before the handle: with contentExtent 200
            // and openAmount 80, the handle starts at 80 and the content spans -120..80, showing
            // its last 80 pixels. bottomOffset moves only a fully closed handle.
            int closedStart = expanded || openAmount > 0 ? 0 : -bottomOffset;
            handleStart = closedStart + openAmount;
            contentStart = handleStart - contentExtent;
        } else {
            // Otherwise the handle is pulled back from the far end by openAmount and the content
            // follows it: size 600, handle 50 and openAmount 200 put the handle at 350 and the
            // content at 400..600.
            handleStart = size - handleExtent - openAmount + (openAmount == 0 ? bottomOffset : 0);
            contentStart = handleStart + handleExtent;
        }
        layoutAlong(handle, handleStart);
        if (content.getVisibility() != View.GONE)
            layoutAlong(content, contentStart);
    }

    private void layoutAlong(View child, int start) {
        // Children start at 0 across the axis; padding is not applied.
        if (vertical)
            child.layout(0, start, child.getMeasuredWidth(), start + child.getMeasuredHeight());
        else
            child.layout(start, 0, start + child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    private boolean isOnHandle(MotionEvent event) {
        // Event coordinates are relative to this view, as are the handle's bounds.
        return event.getX() >= handle.getLeft() && event.getX() < handle.getRight()
                && event.getY() >= handle.getTop() && event.getY() < handle.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (locked)
            return false;
        // Only a down on the handle is taken. Returning true sends the rest of that gesture to
        // onTouchEvent, and all other touches reach the children.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isOnHandle(event)) {
            stopAnimation();
            tracking = true;
            dragged = false;
            downCoord = vertical ? event.getRawY() : event.getRawX();
            // Cut to the extent in case openAmount still holds the oversize value set by open().
            downOpenAmount = Math.min(openAmount, contentExtent);
            // Made visible so that the next measure gives the content a length and the drag can
            // pull it out.
            content.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked || !tracking)
            return false;
        // Raw screen coordinates stay steady while the drawer itself moves or changes size during
        // the drag, which view coordinates would not.
        float coord = vertical ? event.getRawY() : event.getRawX();
        float delta = coord - downCoord;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(delta) > touchSlop)
                    dragged = true;
                if (dragged) {
                    // The sign depends on which way opens. For bottom-to-top, a finger moving up
                    // 120 pixels from a closed drawer gives delta -120 and amount 120, clamped to
                    // the extent.
                    int amount = downOpenAmount + (int) (towardsEnd ? delta : -delta);
                    openAmount = Math.max(0, Math.min(amount, contentExtent));
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                // With no drag, a released tap toggles when taps are allowed. A cancelled or
                // disallowed tap on a closed drawer hides the content again, since the down made
                // it visible.
                if (!dragged) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && allowSingleTap) {
                        playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        if (animateOnClick)
                            animateToggle();
                        else
                            toggle();
                    } else if (!expanded) {
                        finishAt(0);
                    }
                } else if (openAmount * 2 > contentExtent)
                    animateOpen();
                else
                    animateClose();
                return true;
        }
        // Other actions of a tracked gesture are consumed as well.
        return true;
    }
}
