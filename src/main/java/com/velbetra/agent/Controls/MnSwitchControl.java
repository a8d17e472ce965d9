/*
 * Builds a two-sided toggle from one inflated layout that holds a left and a right panel, each
 * with a caption, and flips between them on every touch-down. onTouch picks the direction from
 * _onSwitch, and onSwipeAction reports it to the listener. When _isBlockSwitch is true,
 * onSwipeAction also animates one panel open and the other shut and stores the new side.
 * setDisplayedChild is routed through the same action, so adding the content view during
 * construction already runs one switch. Child views never see touches, because the control
 * intercepts all of them.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velbetra.agent.forms.R;

public class MnSwitchControl extends ViewFlipper implements View.OnTouchListener
{
    private RelativeLayout left;
    private RelativeLayout right;
    /**
     * Direction codes for onSwipeAction; MOVE_NEXT also serves as child index 0, the only child
     * the flipper ever holds.
     */
    private final int MOVE_NEXT = 0;
    private final int MOVE_PREV = 1;
    /**
     * When true, a switch animates the panels, updates _onSwitch and calls afterSwitching. When
     * false, only the listener's onSwitch is called and nothing else changes. Create sets it to
     * true.
     */
    private boolean _isBlockSwitch;

    private TextView leftTextView;
    private TextView rightTextView;
    /**
     * Current side: true after a MOVE_PREV action, false after MOVE_NEXT. The initial true is
     * overwritten during construction, because Create ends with a MOVE_NEXT switch that leaves it
     * false.
     */
    private boolean _onSwitch = true;

    private OnSwitchListener onSwitchListener;

    public void setOnSwitchListener(OnSwitchListener onSwitchListener)
    {
        this.onSwitchListener = onSwitchListener;
    }
    /**
     * onSwitch fires first on every action with the target mode; afterSwitching fires only once
     * the switch has actually been applied.
     */
    public interface OnSwitchListener
    {
        void onSwitch(boolean mode);
        void afterSwitching(boolean mode);
    }

    public MnSwitchControl(Context context)
    {
        super(context);
        Create(context);
        this.setOnTouchListener(this);
    }

    public MnSwitchControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Create(context);
        this.setOnTouchListener(this);
    }

    /**
     * The flag is set before anything else so that the switch triggered by addViewInSwitch is
     * applied. The panel fields are looked up before that call, so the animation step finds them
     * non-null. No listener exists yet, so no callback fires during construction.
     */
    private void Create(Context context)
    {
        _isBlockSwitch = true;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View topLayout = inflater.inflate(R.layout.switch_order_demand, null, false);

        right = (RelativeLayout) topLayout.findViewById(R.id.switch_value_right_layout);
        left = (RelativeLayout) topLayout.findViewById(R.id.switch_value_left_layout);
        leftTextView = (TextView)topLayout.findViewById(R.id.switch_value_left);
        rightTextView = (TextView)topLayout.findViewById(R.id.switch_value_right);

        this.addViewInSwitch(topLayout);
    }

    public void setSwitchText(String left, String right)
    {
        setLeftText(left);
        setRightText(right);
    }

    public void setLeftText(String left)
    {
        this.leftTextView.setText(left);
    }

    public void setRightText(String right)
    {
        this.rightTextView.setText(right);
    }

    /**
     * Replaces any content with the given view; the setDisplayedChild call then runs a MOVE_NEXT
     * switch through the override below.
     */
    public void addViewInSwitch(View view)
    {
        this.removeAllViews();
        this.addView(view);
        this.setDisplayedChild(MOVE_NEXT);
    }

    public boolean getOnSwitch()
    {
        return (_onSwitch);
    }

    public void setBlockSwitch(boolean block)
    {
        _isBlockSwitch = block;
    }

    public boolean getBlockSwitch()
    {
        return (_isBlockSwitch);
    }

    /**
     * Each branch reports the target mode, then, if switching is allowed, cancels running
     * animations on both panels so the new pair starts cleanly, expands one and collapses the
     * other. MOVE_NEXT shows the left panel and sets the mode to false; MOVE_PREV shows the right
     * panel and sets it to true.
     */
    private void onSwipeAction(int way)
    {
        switch (way)
        {
            case MOVE_NEXT:
                if (onSwitchListener != null)
                    onSwitchListener.onSwitch(false);

                if (_isBlockSwitch)
                {
                    if (left != null && right != null)
                    {
                        left.clearAnimation();
                        right.clearAnimation();

                        expandView(left);
                        collapseView(right);
                    }

                    _onSwitch = false;

                    if (onSwitchListener != null)
                        onSwitchListener.afterSwitching(false);
                }
                break;
            case MOVE_PREV:
                if (onSwitchListener != null)
                    onSwitchListener.onSwitch(true);

                if (_isBlockSwitch)
                {
                    if (left != null && right != null)
                    {
                        left.clearAnimation();
                        right.clearAnimation();

                        expandView(right);
                        collapseView(left);
                    }

                    _onSwitch = true;

                    if (onSwitchListener != null)
                        onSwitchListener.afterSwitching(true);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Every touch-down flips the side: from false it runs MOVE_PREV and ends at true, and the next
     * tap runs MOVE_NEXT and ends at false. Other actions are ignored, and the ACTION_DOWN block
     * falls through to default, which only breaks. Returning true consumes each event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (_onSwitch)
                    onSwipeAction(MOVE_NEXT);
                else
                    onSwipeAction(MOVE_PREV);
            }

            default:
                break;
        }

        return true;
    }

    /**
     * Any index other than 0 counts as MOVE_PREV, for example 1 or 5. The superclass is always
     * asked for child 0, the one view addViewInSwitch keeps.
     */
    @Override
    public void setDisplayedChild(int whichChild)
    {
        onSwipeAction(whichChild == MOVE_NEXT ? MOVE_NEXT : MOVE_PREV);
        super.setDisplayedChild(MOVE_NEXT);
    }

    /**
     * Claims every touch, so the inner panels never receive any and all input reaches onTouch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return true;
    }

    /**
     * Measures the view with no size limit and grows its width from 0 to a tenth of that measured
     * width. On the last frame it sets WRAP_CONTENT so layout settles to the natural size. The
     * duration is ten times the target in density-independent units: a 300 px measured width at
     * density 2 gives a 30 px target and 10 * 15 = 150 ms.
     */
    public void expandView(final View v)
    {
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetWidth = v.getMeasuredWidth() / 10;

        v.getLayoutParams().width = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                v.getLayoutParams().width = (interpolatedTime == 1)
                                           ? ViewGroup.LayoutParams.WRAP_CONTENT
                                           : (int)(targetWidth * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        a.setDuration(10 * ( (int)(targetWidth / v.getContext().getResources().getDisplayMetrics().density) ));
        v.startAnimation(a);
    }

    public void collapseView(final View v)
    {
        // Starts from a tenth of the width of the last measure pass, not a fresh measurement, and
        // shrinks linearly to zero. On the final frame the view is set GONE instead of resized.
        // Duration follows the same rule as expandView, so a 30 px start at density 2 lasts 150
        // ms.
        final int initialWidth = v.getMeasuredWidth() / 10;
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if (interpolatedTime == 1)
                    v.setVisibility(View.GONE);
                else
                {
                    v.getLayoutParams().width = initialWidth - (int) (initialWidth * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        a.setDuration(10 * ((int)(initialWidth / v.getContext().getResources().getDisplayMetrics().density)));
        v.startAnimation(a);
    }
}
