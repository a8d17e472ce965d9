package Lib.TreeView;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * List adapter over the shown nodes of a TreeStateManager. Each row is the subclass's view for
 * the node inside a frame indented by the node's level; clicking a node with children expands or
 * collapses it.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
	private static final int INDENT_DP = 20;

	protected final TreeViewList treeViewList;
	private final TreeStateManager<T> treeStateManager;
	private final int numberOfLevels;
	private final int indentWidth;

	/**
	 * @param numberOfLevels how many levels the tree has at most (1 for a flat list)
	 */
	public AbstractTreeViewAdapter(TreeViewList treeViewList, TreeStateManager<T> treeStateManager, int numberOfLevels) {
		this.treeViewList = treeViewList;
		this.treeStateManager = treeStateManager;
		this.numberOfLevels = Math.max(1, numberOfLevels);
		this.indentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDENT_DP,
				treeViewList.getContext().getResources().getDisplayMetrics());
	}

	public TreeStateManager<T> getManager() {
		return treeStateManager;
	}

	/**
	 * View for a node shown for the first time.
	 */
	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	/**
	 * Rebinds a view made by getNewChildView to another node and returns the view to show.
	 */
	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	@Override
	public int getCount() {
		return treeStateManager.getVisibleCount();
	}

	@Override
	public Object getItem(int position) {
		return getTreeId(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Id of the node shown at the list position.
	 */
	public T getTreeId(int position) {
		return treeStateManager.getVisibleList().get(position);
	}

	/**
	 * List position of the node, or -1 when it is not shown.
	 */
	public int getPosition(T id) {
		return treeStateManager.getVisibleList().indexOf(id);
	}

	@Override
	public int getViewTypeCount() {
		return numberOfLevels;
	}

	@Override
	public int getItemViewType(int position) {
		return Math.min(treeStateManager.getNodeInfo(getTreeId(position)).getLevel(), numberOfLevels - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> nodeInfo = treeStateManager.getNodeInfo(getTreeId(position));
		FrameLayout frame;
		if (convertView instanceof FrameLayout && ((FrameLayout) convertView).getChildCount() == 1) {
			frame = (FrameLayout) convertView;
			View oldChild = frame.getChildAt(0);
			View child = updateView(oldChild, nodeInfo);
			if (child != oldChild) {
				frame.removeAllViews();
				frame.addView(child);
			}
		} else {
			frame = new FrameLayout(treeViewList.getContext());
			// Focusable row content (buttons) would otherwise stop list item clicks.
			frame.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			frame.addView(getNewChildView(nodeInfo));
		}
		frame.setPadding(indentWidth * nodeInfo.getLevel(), 0, 0, 0);
		frame.setTag(nodeInfo.getId());
		return frame;
	}

	/**
	 * Expands a collapsed node with children or collapses an expanded one; other nodes are left as
	 * they are.
	 */
	@SuppressWarnings("unchecked")
	public void handleItemClick(View view, Object id) {
		T treeId = (T) id;
		TreeNodeInfo<T> info = treeStateManager.getNodeInfo(treeId);
		if (!info.isWithChildren())
			return;
		if (info.isExpanded())
			treeStateManager.collapseChildren(treeId);
		else
			treeStateManager.expandDirectChildren(treeId);
		notifyDataSetChanged();
	}
}
