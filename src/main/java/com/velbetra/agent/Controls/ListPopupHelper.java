/*
 * Shows a BaseAdapter's items in a modal ListPopupWindow under an anchor view, and passes item
 * clicks, dismissal and the menu key back to the caller. Each tryShow builds a fresh popup and
 * sizes it from the widest measured row or from the anchor's width. It also registers for global
 * layout, so onGlobalLayout can follow the anchor or close the popup when the anchor disappears.
 * onDismiss notifies the caller, drops the popup and unregisters from the view tree, so show and
 * dismiss can be repeated.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.ListPopupWindow;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.forms.R;

public class ListPopupHelper implements AdapterView.OnItemClickListener, View.OnKeyListener,
        ViewTreeObserver.OnGlobalLayoutListener, PopupWindow.OnDismissListener {

    private BaseAdapter _adapter; // изначальный набор данных или адаптер

    private ListPopupWindow mPopupList;
    private AdapterView.OnItemClickListener _onItemClickListener;
    private PopupWindow.OnDismissListener _onDismissListener;
    private boolean _onDismiss; // закрыть ли меню после клика
    private ViewTreeObserver mTreeObserver; // задан, пока меню показано
    private Context mContext;
    private View mAnchorView;

    private int mPopupMaxWidth;

    private ViewGroup mMeasureParent; // вьюшка, чисто для измерения вью
    private boolean _isUseAnchorViewWidth; // если в true, то общая ширина popup-меню = ширина anchor-вью

    public boolean hasAnchorView() {
        return mAnchorView != null;
    }

    public ListPopupHelper(Context ctx, BaseAdapter adapter) {
        this(ctx, adapter, null);
    }

    public ListPopupHelper(Context ctx, BaseAdapter adapter, View anchorView) {
        this(ctx, adapter, anchorView, null);
    }

    public ListPopupHelper(Context ctx, BaseAdapter adapter, View anchorView, AdapterView.OnItemClickListener onItemClickListener) {
        mContext = ctx;
        _adapter = adapter;

        Resources res = ctx.getResources();
        mPopupMaxWidth = res.getDisplayMetrics().widthPixels;

        mAnchorView = anchorView;

        _onItemClickListener = onItemClickListener;

        _onDismiss = true;
    }

    /**
     * The popup adapter serves both as the data source and as the item-click listener.
     */
    public void setAdapter(FormManager.ActionBarOperationsPopupAdapter adapter)
    {
        setAdapter(adapter, adapter);
    }

    public void setAdapter(BaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener)
    {
        this._adapter = adapter;
        this._onItemClickListener = onItemClickListener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        _onDismissListener = onDismissListener;
    }

    public View getAnchorView() {
        return mAnchorView;
    }

    public void setAnchorView(View anchorView) {
        mAnchorView = anchorView;
    }

    public void setDismissAfterItemClick(boolean dismiss) {
        _onDismiss = dismiss;
    }

    public void show() {
        show(false);
    }

    public void show(boolean isUseAnchorViewWidth) {
        // show requires an anchor, while tryShow lets callers check the result instead.
        if (!tryShow(isUseAnchorViewWidth)) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }

    public boolean tryShow(boolean isUseAnchorViewWidth) {
        boolean isHasAnchor = false;
        _isUseAnchorViewWidth = isUseAnchorViewWidth;

        // A new window is created on every call; the previous one is not reused.
        mPopupList = new ListPopupWindow(mContext, null,
                R.attr.popupMenuStyle);
        mPopupList.setOnDismissListener(this);

        mPopupList.setOnItemClickListener(this);
        mPopupList.setAdapter(_adapter);
        mPopupList.setModal(true);

        final View anchor = mAnchorView;
        if (anchor != null) {
            isHasAnchor = true;
            // The layout listener is added only once while an observer is held; onDismiss clears
            // the observer, so the next show adds the listener again.
            boolean addGlobalListener = mTreeObserver == null;
            mTreeObserver = anchor.getViewTreeObserver(); // Refresh to latest
            if (addGlobalListener) {
                mTreeObserver.addOnGlobalLayoutListener(this);
            }

            mPopupList.setAnchorView(anchor);
            // The popup is as wide as its widest row but no wider than the screen; for example,
            // rows measuring 900 px on a 720 px screen give 720.
            mPopupList.setContentWidth(Math.min(measureContentWidth(_adapter), mPopupMaxWidth));

            if (_isUseAnchorViewWidth && mAnchorView != null) {
                // In anchor-width mode the measured width is replaced by the anchor's width minus
                // 20 px, so a 400 px anchor gives a 380 px popup.
                mPopupList.setContentWidth(mAnchorView.getWidth() - 20);
            }
            mPopupList.setInputMethodMode(2);
            mPopupList.show();
            // The list view exists only after show(), so the key listener is attached afterwards.
            mPopupList.getListView().setOnKeyListener(this);
        }
        // Without an anchor nothing is shown and false is returned.
        return isHasAnchor;
    }

    public void dismiss() {
        if (isShowing()) {
            mPopupList.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        if (_onDismissListener != null) {
            _onDismissListener.onDismiss();
        }

        mPopupList = null;
        if (mTreeObserver != null) {
            // An observer that is no longer alive cannot remove listeners, so the anchor's current
            // observer is fetched first.
            if (!mTreeObserver.isAlive()) {
                mTreeObserver = mAnchorView.getViewTreeObserver();
            }
            mTreeObserver.removeGlobalOnLayoutListener(this);
            mTreeObserver = null;
        }
    }

    public boolean isShowing() {
        return mPopupList != null && mPopupList.isShowing();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (_onItemClickListener != null) {
            _onItemClickListener.onItemClick(parent, view, position, id);
        }

        // Dismissal follows the callback, so the listener sees the click while the popup is still
        // open.
        if (_onDismiss) {
            dismiss();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of the menu key closes the popup and consumes the event; every other
        // key passes through.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss();
            return true;
        }
        return false;
    }

    private int measureContentWidth(ListAdapter adapter) {
        int width = 0;
        View itemView = null;
        int itemType = 0;
        // Unspecified specs let each row report its natural width.
        final int widthMeasureSpec = View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A convertView is reused only while rows share a view type; a new type starts again
            // from null, so the adapter inflates the matching layout.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            // A throwaway parent, created once, lets getView build rows with proper layout params
            // without attaching them anywhere.
            if (mMeasureParent == null) {
                mMeasureParent = (ViewGroup) new FrameLayout(mContext);
            }
            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, itemView.getMeasuredWidth());
        }
        return width;
    }

    @Override
    public void onGlobalLayout() {
        if (isShowing()) {
            final View anchor = mAnchorView;
            // A removed or hidden anchor closes the popup. Otherwise show() is called again on the
            // open popup so that it moves and resizes with the anchor after a layout pass.
            if (anchor == null || !anchor.isShown()) {
                dismiss();
            } else if (isShowing()) {
                if (_isUseAnchorViewWidth) {
                    mPopupList.setContentWidth(mAnchorView.getWidth() - 20);
                }
                mPopupList.show();
            }
        }
    }
}
