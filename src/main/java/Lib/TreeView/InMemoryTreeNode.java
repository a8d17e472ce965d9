package Lib.TreeView;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an in-memory tree: its id, parent id, level (0 for top-level nodes), visibility, a
 * caption and its child nodes in order.
 */
public class InMemoryTreeNode<T> {
	private final T id;
	private final T parent;
	private int level;
	private boolean visible;
	private String caption;
	private final List<InMemoryTreeNode<T>> children = new ArrayList<InMemoryTreeNode<T>>();

	public InMemoryTreeNode(T id, T parent, int level, boolean visible) {
		this.id = id;
		this.parent = parent;
		this.level = level;
		this.visible = visible;
	}

	public T getId() {
		return id;
	}

	public T getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Appends a child node.
	 */
	public void add(InMemoryTreeNode<T> child) {
		children.add(child);
	}

	public List<InMemoryTreeNode<T>> getChildren() {
		return children;
	}

	public int getChildrenListSize() {
		return children.size();
	}

	public List<T> getChildIdList() {
		List<T> ids = new ArrayList<T>(children.size());
		for (InMemoryTreeNode<T> child : children)
			ids.add(child.getId());
		return ids;
	}
}
