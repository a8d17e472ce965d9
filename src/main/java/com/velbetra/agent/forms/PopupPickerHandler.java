/*
 * Builds, once per instance, a popup with two tappable frames for choosing an image source,
 * gallery or camera, and shows it next to an anchor view. Each tap dismisses the popup and reports
 * PICK_GALLERY or PICK_TAKE_PHOTO to the registered OnSelectPickSource, while a touch outside only
 * dismisses it. The content size is measured when the popup is built and is used to place the
 * popup above the anchor.
 */
package com.velbetra.agent.forms;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class PopupPickerHandler
{
    public static final int NOT_PICK = 0;
    public static final int PICK_GALLERY = 1;
    public static final int PICK_TAKE_PHOTO = 2;

    private final PopupWindow popupWindow;
    private final LayoutInflater layoutInflater;
    private int height;
    private int width;
    /**
     * Default no-op handler, so taps before setOnSelectPickSource is called do nothing instead of
     * failing.
     */
    private OnSelectPickSource selectPickSourceHandler = new OnSelectPickSource()
    {
        @Override
        public void onSelect(int pickSource)
        {
        }
    };

    public PopupPickerHandler(Context ctx)
    {
        layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup is built and measured in the constructor, so height is set before any
        // showPopupAt call.
        popupWindow = createPopupWindow();
    }

    public void setOnSelectPickSource(OnSelectPickSource selectPickSourceHandler)
    {
        this.selectPickSourceHandler = selectPickSourceHandler;
    }

    private PopupWindow createPopupWindow()
    {
        View pickChooserView = layoutInflater.inflate(R.layout.photo_selector, null);
        FrameLayout pickGallery = (FrameLayout) pickChooserView.findViewById(R.id.frame_pick_gallery);
        pickGallery.setClickable(true);
        FrameLayout pickPhoto = (FrameLayout) pickChooserView.findViewById(R.id.frame_pick_takephoto);
        pickPhoto.setClickable(true);

        final PopupWindow pw = new PopupWindow(pickChooserView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pw.setFocusable(true);
        // Focusable and outside-touchable let the popup receive the outside touch that the
        // interceptor below uses to dismiss it.
        pw.setOutsideTouchable(true);
        pw.setTouchable(true);

        pickPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pw.dismiss();
                selectPickSourceHandler.onSelect(PICK_TAKE_PHOTO);
            }
        });

        pickGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pw.dismiss();
                selectPickSourceHandler.onSelect(PICK_GALLERY);
            }
        });

        pw.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A touch outside the popup dismisses it and is consumed; all other touches go on
                // to the popup's views.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Measuring with UNSPECIFIED specs gives the content's natural size before it is shown,
        // since a WRAP_CONTENT view has no size until laid out.
        pickChooserView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = pickChooserView.getMeasuredHeight();
        width = pickChooserView.getMeasuredWidth();
        pw.setBackgroundDrawable(new BitmapDrawable());
        return pw;
    }

    public void showPopupAt(View parentView, View anchorView, boolean onTop)
    {
        // The anchor position is taken in window coordinates, matching the NO_GRAVITY offsets
        // passed to showAtLocation.
        int[] pos = new int[2];
        anchorView.getLocationInWindow(pos);
        int x = pos[0];
        int y = pos[1];

        if (onTop)
        {
            // Puts the popup's bottom at the anchor's top: for an anchor at y 800 and a 200 px
            // popup, the popup appears at y 600. Otherwise its top sits at the anchor's bottom
            // edge.
            popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, x, y - height);
        }
        else
        {
            popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, x, y + anchorView.getHeight());
        }
    }

    public interface OnSelectPickSource
    {
        void onSelect(int pickSource);
    }

}
