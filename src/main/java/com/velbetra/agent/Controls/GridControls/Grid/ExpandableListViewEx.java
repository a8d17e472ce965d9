/*
 * ExpandableListView that calls back once each child layout pass has ended, so a holder can act on
 * the freshly placed child views.
 */
package com.velbetra.agent.Controls.GridControls.Grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class ExpandableListViewEx extends ExpandableListView {

	public interface OnLayoutChildrenCompleted {
		public void onLayoutChildrenCompleted(ExpandableListViewEx list);
	}

	/**
	 * Only one listener is held; setting another replaces it, and null disables the callback.
	 */
	private OnLayoutChildrenCompleted onLayoutChildrenCompletedListener;
	
	public ExpandableListViewEx(Context context) {
		super(context);
	}

	public ExpandableListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnLayoutChildrenCompletedListener(OnLayoutChildrenCompleted listener) {
		onLayoutChildrenCompletedListener = listener;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Invoked after super, so the child views are already positioned when the listener runs.
		if (onLayoutChildrenCompletedListener != null) {
			onLayoutChildrenCompletedListener.onLayoutChildrenCompleted(this);
		}
	};
	
}
