/*
 * A ViewPager that sends all page-change events through one internal listener, set in both
 * constructors. That listener passes each event on to the listeners added through
 * addOnPageChangeListener and then to the single listener stored by setOnPageChangeListener. An
 * optional rule check can reject a newly selected page; the listeners still hear of that page, and
 * the pager then jumps back to the last accepted page without animation. Paging can be turned off,
 * which stops all touch handling, and canScroll lets some child views keep horizontal drags.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MnViewPager extends ViewPager {
    public MnViewPager(Context context) {
        super(context);
        // This calls the superclass setter, because the overridden setOnPageChangeListener only
        // stores the user listener. The field initializer for myPageChangeListener has already run
        // by this point, since initializers run as soon as super returns.
        super.setOnPageChangeListener(myPageChangeListener);
    }

    public MnViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPageChangeListener(myPageChangeListener);
    }

    /**
     * When false, both touch handlers return false without calling the superclass.
     */
    private boolean enabled = true;

    public void setRulesBeforeChangePage(ICheckRulesBeforeChangePage checkRulesBeforeChangePage) {
        _checkRulesBeforeChangePage = checkRulesBeforeChangePage;
    }
    private ICheckRulesBeforeChangePage _checkRulesBeforeChangePage;
    private OnPageChangeListener userListener;

    /**
     * This is the last page the rules accepted, starting at 0, and the page the pager returns to
     * after a rejection.
     */
    private int numberReturnPage;
    private ArrayList<OnPageChangeListener> arrayListeners;

    /**
     * The list is created lazily. Listeners are appended in order, so a listener added twice is
     * called twice, and null entries are skipped when events are sent.
     */
    public void addOnPageChangeListener(OnPageChangeListener listener) {

        if (arrayListeners == null) {
            arrayListeners = new ArrayList<OnPageChangeListener>();
        }

        arrayListeners.add(listener);
    }

    /**
     * The result is the adapter's getItem for the current index, or null when the adapter is of
     * another type or there is no adapter.
     */
    public Fragment getCurrentFragment() {

        if (getAdapter() instanceof FragmentPagerAdapter) {
            return ((FragmentPagerAdapter) getAdapter()).getItem(getCurrentItem());
        } else if (getAdapter() instanceof FragmentStatePagerAdapter) {
            return ((FragmentStatePagerAdapter) getAdapter()).getItem(getCurrentItem());
        } else {
            return null;
        }

    }

    private OnPageChangeListener myPageChangeListener = new SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int widgetID) {

            boolean isReturnPage = false;

            // Example: the accepted page is 2 and the user reaches 3, and onCheckRules returns
            // false, so 2 is kept. The later setCurrentItem(2) fires onPageSelected(2) again; that
            // matches numberReturnPage, so the rules are not checked a second time.
            if (_checkRulesBeforeChangePage != null && numberReturnPage != widgetID
                    && !_checkRulesBeforeChangePage.onCheckRules()) {
                isReturnPage = true;
            } else {
                numberReturnPage = widgetID;
            }

            if (arrayListeners != null && arrayListeners.size() != 0) {
                for (OnPageChangeListener listener : arrayListeners) {
                    if (listener != null) {
                        listener.onPageSelected(widgetID);
                    }
                }
            }

            if (userListener != null) {
                userListener.onPageSelected(widgetID);
            }

            // The jump back comes after notification, so listeners first see the rejected page and
            // then the return page.
            if (isReturnPage) {
                setCurrentItem(numberReturnPage, false);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            if (arrayListeners != null && arrayListeners.size() != 0) {
                for (OnPageChangeListener listener : arrayListeners) {
                    if (listener != null) {
                        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                }
            }

            if (userListener != null) {
                userListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            if (arrayListeners != null && arrayListeners.size() != 0) {
                for (OnPageChangeListener listener : arrayListeners) {
                    if (listener != null) {
                        listener.onPageScrollStateChanged(state);
                    }
                }
            }

            if (userListener != null) {
                userListener.onPageScrollStateChanged(state);
            }

        }
    };

    /**
     * This fills one slot for the user listener and leaves the internal listener in place; null
     * clears the slot.
     */
    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        userListener = listener;
    }

    public interface IOnPageSelectedListener {
        void onSelectedFinish(int widgetID);
    }

    public interface ICheckRulesBeforeChangePage {
        /**
         * Return true to allow the selected page to stay.
         */
        public boolean onCheckRules();
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Reporting true makes the pager leave horizontal drags that start over this layout to the
        // layout.
        if (v instanceof MapHoldingRelativeLayout) {
            return true;
        }else if (v instanceof MnImageView) {
            // dx is negated to match the direction convention ViewPager uses for its own child
            // scroll checks.
            return ((MnImageView) v).canScrollHorizontallyFroyo(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is disabled, the pager neither takes touches from its children nor uses them
        // itself, so swipes do nothing.
        if (this.enabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.enabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.enabled = b;
    }
}
