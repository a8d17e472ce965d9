package Lib.TreeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TreeStateManager that keeps the whole tree in memory. Top-level nodes are children of a hidden
 * root; new top-level nodes start visible, new children start visible only under an expanded
 * parent.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {
	private final InMemoryTreeNode<T> root = new InMemoryTreeNode<T>(null, null, -1, true);
	private final Map<T, InMemoryTreeNode<T>> allNodes = new HashMap<T, InMemoryTreeNode<T>>();

	public InMemoryTreeStateManager() {
	}

	/**
	 * The node stored under the id; throws IllegalArgumentException for an unknown id.
	 */
	public InMemoryTreeNode<T> getNode(T id) {
		if (id == null)
			return root;
		InMemoryTreeNode<T> node = allNodes.get(id);
		if (node == null)
			throw new IllegalArgumentException("The tree has no node " + id);
		return node;
	}

	@Override
	public TreeNodeInfo<T> getNodeInfo(T id) {
		InMemoryTreeNode<T> node = getNode(id);
		return new TreeNodeInfo<T>(id, node.getLevel(), node.getChildrenListSize() > 0,
				node.isVisible(), isExpanded(node));
	}

	private boolean isExpanded(InMemoryTreeNode<T> node) {
		return node.getChildrenListSize() > 0 && node.getChildren().get(0).isVisible();
	}

	@Override
	public List<T> getChildren(T id) {
		return getNode(id).getChildIdList();
	}

	@Override
	public void addAfterChild(T parent, T newChild) {
		if (allNodes.containsKey(newChild))
			throw new IllegalArgumentException("The tree already has node " + newChild);
		InMemoryTreeNode<T> parentNode = getNode(parent);
		boolean visible = parent == null || isExpanded(parentNode);
		InMemoryTreeNode<T> node = new InMemoryTreeNode<T>(newChild, parent, parentNode.getLevel() + 1, visible);
		parentNode.add(node);
		allNodes.put(newChild, node);
	}

	/**
	 * Deepest level in the tree (0 when there are only top-level nodes), -1 for an empty tree.
	 */
	public int getMaxLevel() {
		int max = -1;
		for (InMemoryTreeNode<T> node : allNodes.values())
			max = Math.max(max, node.getLevel());
		return max;
	}

	@Override
	public List<T> getVisibleList() {
		List<T> list = new ArrayList<T>();
		collectVisible(root, list);
		return list;
	}

	private void collectVisible(InMemoryTreeNode<T> node, List<T> list) {
		for (InMemoryTreeNode<T> child : node.getChildren()) {
			if (child.isVisible()) {
				list.add(child.getId());
				collectVisible(child, list);
			}
		}
	}

	@Override
	public int getVisibleCount() {
		return getVisibleList().size();
	}

	@Override
	public void expandDirectChildren(T id) {
		for (InMemoryTreeNode<T> child : getNode(id).getChildren())
			child.setVisible(true);
	}

	@Override
	public void collapseChildren(T id) {
		for (InMemoryTreeNode<T> child : getNode(id).getChildren()) {
			child.setVisible(false);
			collapseChildren(child.getId());
		}
	}

	public void clear() {
		root.getChildren().clear();
		allNodes.clear();
	}
}
