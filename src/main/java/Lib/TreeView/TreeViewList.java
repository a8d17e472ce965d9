/*
 * Connects row clicks to a tree adapter: when the adapter set is an AbstractTreeViewAdapter, each
 * click turns the row position into that row's node id through getTreeId and passes the clicked
 * view and that id to handleItemClick.
 */
package Lib.TreeView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for an AbstractTreeViewAdapter: a click on a row goes to the adapter's
 * handleItemClick with the row's node id.
 */
public class TreeViewList extends ListView {

	public TreeViewList(Context context) {
		super(context);
	}

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any other adapter gets no click listener from here, and a listener set earlier stays in
		// place.
		if (adapter instanceof AbstractTreeViewAdapter) {
			final AbstractTreeViewAdapter<?> treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
			setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					treeAdapter.handleItemClick(view, treeAdapter.getTreeId(position));
				}
			});
		}
	}
}
