package Lib.TreeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a TreeStateManager from nodes given in depth-first order with their levels: a node of
 * level n becomes the last child of the nearest earlier node of level n-1.
 */
public class TreeBuilder<T> {
	private final TreeStateManager<T> manager;
	/** The last node added at each level, up to the level of the last node added. */
	private final List<T> lastAtLevel = new ArrayList<T>();

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	/**
	 * Adds the next node of a depth-first walk. The level may be at most one deeper than the level
	 * of the node added before; level 0 starts a new top-level node.
	 */
	public void sequentiallyAddNextNode(T id, int level) {
		if (level < 0 || level > lastAtLevel.size())
			throw new IllegalArgumentException("Node " + id + " at level " + level
					+ " cannot follow a node at level " + (lastAtLevel.size() - 1));
		T parent = level == 0 ? null : lastAtLevel.get(level - 1);
		manager.addAfterChild(parent, id);
		while (lastAtLevel.size() > level)
			lastAtLevel.remove(lastAtLevel.size() - 1);
		lastAtLevel.add(id);
	}
}
