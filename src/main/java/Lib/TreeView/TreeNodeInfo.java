/*
 * Immutable value set once by the constructor and only read afterwards;
 * InMemoryTreeStateManager.getNodeInfo builds a new one per call, so later expand, collapse or add
 * calls don't change an instance already handed out.
 */
package Lib.TreeView;

/**
 * Snapshot of one node's state as the tree list shows it.
 */
public class TreeNodeInfo<T> {
	private final T id;
	private final int level;
	/**
	 * True when the node has at least one child.
	 */
	private final boolean withChildren;
	private final boolean visible;
	/**
	 * True when the node's first child is visible, as InMemoryTreeStateManager computes it; a node
	 * without children is never expanded.
	 */
	private final boolean expanded;

	public TreeNodeInfo(T id, int level, boolean withChildren, boolean visible, boolean expanded) {
		this.id = id;
		this.level = level;
		this.withChildren = withChildren;
		this.visible = visible;
		this.expanded = expanded;
	}

	public T getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public boolean isWithChildren() {
		return withChildren;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public String toString() {
		return "TreeNodeInfo[id=" + id + ", level=" + level + ", withChildren=" + withChildren
				+ ", visible=" + visible + ", expanded=" + expanded + "]";
	}
}
