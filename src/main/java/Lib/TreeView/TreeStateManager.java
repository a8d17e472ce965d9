package Lib.TreeView;

import java.util.List;

/**
 * Holds a tree of node ids and which of them are shown. A node is shown when it is visible and so
 * are all its ancestors; expanding a node shows its direct children, collapsing hides everything
 * below it.
 */
public interface TreeStateManager<T> {
	/**
	 * State of the node; throws IllegalArgumentException for an unknown id.
	 */
	TreeNodeInfo<T> getNodeInfo(T id);

	/**
	 * Ids of the children of the node, in order; null gives the top-level nodes.
	 */
	List<T> getChildren(T id);

	/**
	 * Appends a node as the last child of parent (null: as the last top-level node).
	 */
	void addAfterChild(T parent, T newChild);

	/**
	 * Ids of the shown nodes in display order (depth first).
	 */
	List<T> getVisibleList();

	int getVisibleCount();

	void expandDirectChildren(T id);

	void collapseChildren(T id);
}
